package org.elrobex.xml;

import java.util.StringTokenizer;

import org.elrobex.util.Cache;
import org.elrobex.util.Configurable;

public class ConstructionUtility extends ParserUtility {
  /**
   * MODEL
   *
   *       <class 
   *           target="log"    <-- The target tag
   *           class="org.sample.gui.Grid" <-- The class to construct
   *           [cache="cacheProperties:{tag1}{table_name}"]
   *                           Cache the completely constructed object in
   *                           'cacheProperties', in a position reflecting
   *                           the tag and table property.
   *           [ echo="on" ]
   *           >
   *         A "class" attribute on the target element itself overrides
   *         the configured class.
   *         If the class doesn't support the Configurable interface, then
   *          the class will be constructed but not configured.
   */

  private String cacheKey, constructClassName, targetTag;
  private boolean echo = false;

 /**
   * Checks whether the element has the tag name this utility
   * constructs objects for.
   *
   * @param element The element to check.
   * @return <code>true</code> if the tag name is the same as we were registered
   *         to receive, <code>false</code> otherwise.
   */
  boolean isMatch(XMLElement element) {
    String qual = element.getNamespacePrefix();
    qual = (qual != null ? qual + ":" : "") + element.getTagName();
    return targetTag.equals(qual);
  }

  /**
   * Constructs the target class for the element, configures it if it is
   * Configurable and caches it if a cache key was given.
   *
   * @param element The element to be applied.
   */
  void apply(XMLElement element) {
    String qual = element.getNamespacePrefix();
    qual = (qual != null ? qual + ":" : "") + element.getTagName();
    if (!targetTag.equals(qual))
      return;
    Class cls = null;
    Object obj = null;
    String clsName = XMLUtil.getAttribute(element, "class");
    if (clsName == null)
      clsName = constructClassName;
    if (clsName != null) {
      try {
        cls = Class.forName(clsName);
      } catch(NoClassDefFoundError ex) {
        System.err.print("Can't find class to construct: '");
        System.err.println(clsName+"'");
        return;
      } catch(Exception ex) {
        System.err.print("Can't find class to construct: '");
        System.err.println(clsName + "'");
        return;
      }
    }
    if (cls == null) {
      System.err.print("Warning: no class to construct for tag:");
      System.err.println(targetTag);
      return;
    }
    try {
      obj = cls.newInstance();
      if (obj instanceof Configurable) {
        try {
          ((Configurable)obj).configure(element);
          if (echo)
            System.out.println("Constructed and configured " + obj.getClass().getName());
        } catch(Exception ex) {
          System.err.print("Error: could not configure '" + targetTag + "'");
          String s = element.getAttribute("name");
          if (s != null && s.length()>0)
            System.out.println(" (" + s + ")");
          else
            System.out.println();
          
          return;
        }
      } else {
        if (echo)
          System.out.println("Constructed " + obj.getClass().getName());
      }
      if (cacheKey != null) {
        try {
          // Split before the references are filled in, so a value with a colon stays whole.
          StringTokenizer stok = new StringTokenizer(cacheKey, ":");
          String cacheName = ExpressionUtilities.dereferencePhrase(stok.nextToken(), element);
          String keyPiece = stok.nextToken();
          keyPiece = ExpressionUtilities.dereferencePhrase(keyPiece, element);
          Cache.put(cacheName, keyPiece, obj);
          if (echo)
            System.out.println("Cached: " + cacheName + ":" + keyPiece +
                                 " ---> " + obj.getClass().getName() );
        } catch(Exception ex) {
          System.out.println("Invalid cache key: " + cacheKey);
          System.out.println("Should be in the form: <cache>:<key>");
        }
      }
    } catch(InstantiationException ex) {
      System.out.println("Unable to instantiate class " + clsName);
    } catch(IllegalAccessException ex) {
      System.out.println("Unable to instantiate class " + clsName);
    }
  }

  /**
   * Configures this construction utility
   *
   * @param configElement The XMLElement from the appMap
   */
  void configure(XMLElement configElement) {
    targetTag = XMLUtil.getAttribute(configElement, "target");
    constructClassName = XMLUtil.getAttribute(configElement, "class");
    cacheKey = XMLUtil.getAttribute(configElement, "cache");
    if (targetTag == null) {
      System.err.println("Error: construction info without target tag.");
      return;
    }
    echo = false;
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if (echoStr != null && echoStr.equalsIgnoreCase("on"))
      echo = true;
  }
}
