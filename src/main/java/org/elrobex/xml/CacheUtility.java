package org.elrobex.xml;

import org.elrobex.util.Cache;

public class CacheUtility extends ParserUtility {
  /**
   * MODEL
   *
   *       <elrobex:cache 
   *           target="log"  <-- The target tag for caching
   *               key="{currencypair}{date}" <-- The key in the cache to
   *                                              use for the reference
   *               name="requests"    <-- Name of the cache to store it in
   *               [ echo="on" or [off] 
   *               >
   */

  private String cacheName, targetTag;
  private String key;
  private boolean echo;

  /**
   * The cache manager will catch all elements of the specified
   * tag name and cache an indexed reference to them.  This way,
   * other parts of the XML file can make reference to them,
   * and individual elements can be changed through the ``cache``
   * of XML.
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
   * Puts the element into the named cache under its dereferenced key.
   *
   * @param element The element to be applied.
   */
  void apply(XMLElement element) {
    String qual = element.getNamespacePrefix();
    qual = (qual != null ? qual + ":" : "") + element.getTagName();
    if (!targetTag.equals(qual))
      return;
    String s = ExpressionUtilities.dereferencePhrase(key, element);
    Cache.put(cacheName, s, element);
    if (echo)
      System.out.println("Cached: " + cacheName + ":" + s + " = " + element.getClass().getName() );
  }

  /**
   * Configures this cacher
   *
   * @param configElement The XMLElement from the appMap
   */
  void configure(XMLElement configElement) {
    targetTag = XMLUtil.getAttribute(configElement, "target");
    key = XMLUtil.getAttribute(configElement, "key");
    cacheName = XMLUtil.getAttribute(configElement, "name");
    if (targetTag == null) {
      System.err.println("Error: cache info without tag (name="+cacheName+")");
      return;
    }
    if (key == null) {
      System.err.println("Error: cache info without key (name="+cacheName+")");
      return;
    }
    if (cacheName == null) {
      System.err.println("Error: cache info without name (tag="+targetTag+")");
      return;
    }
    echo = false;
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if (echoStr != null && echoStr.equalsIgnoreCase("on"))
      echo = true;
  }
}
