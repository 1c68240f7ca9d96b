package org.elrobex.xml;

import org.w3c.dom.Node;

/**
 * Maps elements to their corresponding class,
 * i.e. 'component' goes to DfComponent.
 */

public class MappingUtility extends ParserUtility {
  /**
   * MODEL
   *
   *       <elrobex:map 
   *           target="log"    <-- The target tag
   *           class="Namespace.ClassName" <-- The class to construct
   *           [ echo="on" ]
   *           [scope="document" or another scope name]
   *           >
   *   
   *       The scope will default to document.
   *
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
   * Maps an element to a class by registering an ElementClassMap.
   * With document scope the mapping is removed when parsing finishes.
   *
   * @param configElement The XMLElement from the appMap
   */
  void configure(XMLElement configElement) {
    if (super.getScope() == ParserUtility.SCOPE_EMPTY)
      return;
    String targetTag = XMLUtil.getAttribute(configElement, "target");
    String cname = XMLUtil.getAttribute(configElement, "class");
    if (targetTag == null) {
      System.err.println("Warning: element info without target tag...");
      return;
    }
    String prefix = null;
    if (targetTag.indexOf(':') > -1) {
      prefix = targetTag.substring(0, targetTag.indexOf(':'));
      prefix = configElement.getNamespaceURIFor(prefix);
      targetTag = targetTag.substring(targetTag.indexOf(':')+1);
    }
    XMLDocument doc = (XMLDocument) configElement.getOwnerDocument();
    if (cname == null) {
      System.out.println("No class specified for map: "+targetTag);
      return;
    }
    ElementClassMap map;
    if (prefix != null) {
      map = new ElementClassMap(prefix, targetTag, cname);
    } else {
      map = new ElementClassMap(targetTag, cname);
    }
    XMLDocument.addMapping(map);

    if (super.getScope() == ParserUtility.SCOPE_DOCUMENT) {
      ((XMLElement) doc.getDocumentElement())
          .addParsingFinishedListener(new ParsingFinishedListener(){
        public void parsingFinished(Node node) {
          XMLDocument.removeMapping(map);
        }
      });
    }

    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if (echoStr != null && echoStr.equalsIgnoreCase("on"))
      System.out.println("Mapped element type: " + targetTag + " ---> " + cname +
                         "   (Scope: " + SCOPE_NAMES[super.getScope()] + ")");
  }
}
