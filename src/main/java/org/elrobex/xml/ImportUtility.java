package org.elrobex.xml;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ImportUtility extends ParserUtility {
  /**
   * MODEL
   *
   *       <elrobex:import 
   *           file="myFile.xml"
   *           [ echo="on" ]
   *           >
   *       This class will import a elrobex Appmap and
   *       replace the element it finds itself with the
   *       XML itself.  This is a special class,
   *       a class of its own that extends ParserUtility,
   *       and we call it directly instead of allowing
   *       XMLDocument to maintain its list of ParsingUtilities.
   */

  int getScope() {
    return ParserUtility.SCOPE_EMPTY;
  }

  boolean isMatch(XMLElement element) {
    System.err.println("don't see me!!!");
    return false;
  }

  void apply(XMLElement element) {
  }

  /**
   * Configures and imports the file specified.
   *
   * @param configElement The XMLElement from the appMap
   */
  void configure(XMLElement configElement) {
    String fname = XMLUtil.getAttribute(configElement, "file");
    if (fname == null)
    {
      System.err.println("Warning: import element without file name...");
      return;
    }
    fname = fname.trim();
    if (fname.startsWith("$RESOURCE/")) {
      String s = fname.substring(fname.lastIndexOf('/')+1);
      Document doc = null;
      try { doc = XMLDriver.getDefaultDriver().parseResource("/resources/" + s); }
      // A resource that cannot be read is reported and its import element stays; the program
      // goes on.
      catch(Exception ex) { ex.printStackTrace(); return; }
      XMLDocument configDoc = (XMLDocument)configElement.getOwnerDocument();
      configDoc.disableParserUtilities();
      Node node = configDoc.importNode(doc.getDocumentElement(), true);
      configElement.getParentNode().appendChild(node);
      configDoc.enableParserUtilities();
    } else {
      if (!(new File(fname)).isFile()) {
        // Resolve relative to the directory of the file being parsed
        String s = ((XMLDocument)configElement.getOwnerDocument()).ourDriver.parsingFile;
        if (s.indexOf(File.separator) > -1)
          s = s.substring(0, s.lastIndexOf(File.separator));
        fname = s + File.separator + fname;
      }
      if (!(new File(fname)).isFile()) {
        System.out.println("File not found: " + (new File(fname)).getAbsolutePath());
      } else {

        try {
          Document doc = XMLDriver.getDefaultDriver().parseFile(fname);
          XMLDocument configDoc = (XMLDocument)configElement.getOwnerDocument();
          configDoc.disableParserUtilities();
          Node node = configDoc.importNode(doc.getDocumentElement(), true);
          configElement.getParentNode().appendChild(node);
          configDoc.enableParserUtilities();
        } catch(Exception ex) {
          // The import element stays, so the reference to the file is not lost.
          ex.printStackTrace();
          return;
        }
      }
    }
    configElement.getParentNode().removeChild(configElement);
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if (echoStr != null && echoStr.equalsIgnoreCase("on")) {
      System.out.println("Imported: " + fname);
    }
  }
}
