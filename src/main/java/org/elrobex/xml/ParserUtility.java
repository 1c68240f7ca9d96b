package org.elrobex.xml;

/**
 * A ParseUtility defines custom XML parser functionality,
 * to either be carried out during the loading, assembly
 * or defining of in-memory data, or literally <i>act</i>
 * on data in the XML one way or another.
 *
 * The scope is read from the <code>scope</code> attribute of
 * the element which defines the utility, and can be
 * <i>empty</i>, <i>this</i>, <i>parent</i>, <i>level</i>,
 * <i>document</i> or <i>app</i>.  Without a valid value
 * the scope is <i>document</i>.
 */

abstract class ParserUtility 
{

  static final String[] SCOPE_NAMES =
      {"empty", "this", "parent", "level", "document", "app"};
  static final int SCOPE_EMPTY = 0;
  static final int SCOPE_THIS = 1;
  static final int SCOPE_PARENT = 2;
  static final int SCOPE_LEVEL = 3;
  static final int SCOPE_DOCUMENT = 4;
  static final int SCOPE_APP = 5;
  static final int SCOPE_DEFAULT = SCOPE_DOCUMENT;

  private int scope = -2;
  private XMLElement utilityElement = null;

  /**
   * Configures itself according to the given XMLElement
   * which is defined in the appMap.
   *
   * @param configElement The XMLElement from the appMap
   */
  abstract void configure(XMLElement configElement);

  /**
   * Returns true if the properties of the given element are
   * a "match"--a directive to the distributor that this
   * utility will handle this element.
   *
   * @param element The element to check.
   * @return <code>true</code> if it should be applied.
   * @see #apply
   */
  abstract boolean isMatch(XMLElement element);

  /**
   * Performs a distributing action on an XMLElement.
   * This may, for instance, construct an object
   * and put it in the cache to be used by a higher level
   * object.
   *
   * @param element The element to check.
   * @see #isMatch
   */
  abstract void apply(XMLElement element);

  /**
   * Returns the scope this object represents, copying
   * a value from the object's XMLElement attribute
   * <code>scope</code>. 
   *
   * @return The scope of this ParserUtility.
   */
  int getScope() {
    if (utilityElement == null)
      return ParserUtility.SCOPE_DEFAULT;
    if (scope < -1) {
      String s = "" + utilityElement.getAttribute("scope");
      s = s.toLowerCase();
      if (s == null || s.trim().length() < 1)
        scope = ParserUtility.SCOPE_DEFAULT;
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_APP])) {
        scope = ParserUtility.SCOPE_APP;
      }
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_DOCUMENT]))
        scope = ParserUtility.SCOPE_DOCUMENT;
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_PARENT]))
        scope = ParserUtility.SCOPE_PARENT;
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_LEVEL]))
        scope = ParserUtility.SCOPE_LEVEL;
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_THIS]))
        scope = ParserUtility.SCOPE_THIS;
      else if (s.equals(ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_EMPTY]))
        scope = ParserUtility.SCOPE_EMPTY;
      else {
        System.err.println("Unknown scope '" + s + "', using '" +
                           ParserUtility.SCOPE_NAMES[ParserUtility.SCOPE_DEFAULT] +
                           "'");
        return ParserUtility.SCOPE_DEFAULT;
      }
    }
    return scope;
  }

  /**
   * Sets the XMLElement which defines this ParserUtility.
   * This is mainly used for accessing information stored
   * in the XMLElement by way of its attributes and
   * internal structure.
   *
   * @param element The defining XMLElement.
   */
  void setUtilityElement(final XMLElement element) {
    this.utilityElement = element;
  }

  /**
   * Returns the XMLElement which was set with
   * <code>setUtilityElement()</code>
   *
   * @return The XMLElement which defined this parser utility.
   * @see #setUtilityElement
   */
  XMLElement getUtilityElement() {
    return this.utilityElement;
  }

  public ParserUtility() {
  }

}
