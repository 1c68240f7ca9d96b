package org.elrobex.xml;

import java.util.Vector;

import org.w3c.dom.Node;

public class ExpressionUtilities {

  private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
  
  private final static String HOLDER_BACKSLASH = "HOLDER_BACKSLASH";
  private final static String HOLDER_OPEN_BRACKET = "HOLDER_OPEN_BRACKET";
  private final static String HOLDER_CLOSE_BRACKET = "HOLDER_CLOSE_BRACKET";


  /**
   * Substitutes the given value in for the given argument in
   * the given phrase.  This will replace every instance of
   *    '{' + varName + '}'
   * with the string-ized value.
   *
   * @param phrase The phrase.
   * @param varName The name of the variable.
   * @param value The value.
   * @return A new phrase with the <code>varName</code> arguments replaced
   *         with <code>value</code>'s string value.
   */
  public static String substituteReference(String phrase, String varName, String value) {
    phrase = normalizeReferences(phrase);
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);
    phrase = substitute(phrase, "{" + varName + "}", value);
    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "}");
    return phrase;
  }

  /**
   * Substitutes every instance of <code>oldStr</code> with
   * <code>newStr</code> in the given string.
   *
   * @param phrase The string to substitute.
   * @param oldStr The string to replace.
   * @param newStr The replacement.
   * @return A new String with the replacements made.
   */
  public static String substitute(String phrase, String oldStr, String newStr) {
    int i = 0;
    while( (i = phrase.indexOf(oldStr, i)) > -1) {
      phrase = phrase.substring(0, i) + newStr +
          phrase.substring(i + oldStr.length());
      i += newStr.length();
    }
    return phrase;
  }

  /**
   * Returns the given phrase with the contents of recognized
   * references trimmed of surrounding whitespace.
   */
  public static String normalizeReferences(String phrase) {
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);
    int begin = -1, end = -1;
    while ( (begin = phrase.indexOf('{',begin+1)) > -1) {
      end = phrase.indexOf('}',begin);
      if (begin < end) {
        String ref = phrase.substring(begin + 1, end);
        ref = ref.trim();
        phrase = phrase.substring(0, begin) + '{'
              + ref + phrase.substring(end);
      }
    }
    // The escapes are put back as escapes, for the caller to resolve.
    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "\\{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "\\}");
    return phrase;
  }

  /**
   * This will take a phrase of the form
   *   <code>a word phrase {variable} and I see {Size} and {Enough}</code>
   * and return the bracketed arguments filled in with values from the given node.
   * References for which the node yields no value are left as they are.
   *
   * @param phrase The phrase to parse for dereferencing.
   * @param baseNode The XML element off of which relative reference are
   *                 performed to obtain values for the dereferencing.
   * @return The phrase with dereferenced arguments from the given node.
   */
  public static String dereferencePhrase(String phrase, Node baseNode) {
    phrase = normalizeReferences(phrase);
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);
    String[] vars = getVariableReferenceKeys(phrase);
    for (int i=0; i<vars.length; i++) {
      String newValue = XMLUtil.getStringValue(baseNode, vars[i]);
      if (newValue != null)
        phrase = substitute(phrase,
                            "{" + vars[i] + '}',
                            newValue);
    }
    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "}");
    return phrase;
  }

  /**
   * Given a phrase of the form
   *    abc {def} ghi {jkl}...
   * this method will return them as an array of parsed
   * contents.  This parser understands '\' (backslash) to
   * be an escape character which means the next character
   * is not meant to be substituted.  It returns a list of
   * the expression strings which are meant for substitution.
   *
   * @param phrase A phrase.
   * @return A String[] of content bounded by curly braces in the phrase.
   */
  public static String[] getVariableReferenceKeys(String phrase) {
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);
    Vector v = new Vector();
    while (phrase != null) {
      if (phrase.indexOf('}') < phrase.indexOf('{')) {
      }
      if (phrase.indexOf('{') < 0 || phrase.indexOf('}', phrase.indexOf('{')) < 0) {
        break;
      }

      phrase = phrase.substring(phrase.indexOf('{'));
      if (phrase.startsWith("{}")) {
        phrase = phrase.length() > 2 ? phrase.substring(2) : null;
        continue;
      }

      String token = phrase.substring(1, phrase.indexOf('}'));
      token = token.trim();
      v.addElement(token);

      phrase = phrase.substring(phrase.indexOf('}'));
      if (phrase.length() < 2) {
        phrase = null;
        continue;
      }
      phrase = phrase.substring(1);
    }
    int n = v.size();
    String[] array = new String[n];
    for (int i=0; i<n; i++)
      array[i] = (String) v.elementAt(i);
    return array;
  }
}
