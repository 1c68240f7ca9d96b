package org.elrobex.xml;

/**
 * XMLDriver class ElementClassMap  -- The class of mapping
 * elements to the appropriate objects to be constructed
 * during parsing.
 */
public class ElementClassMap {
  private String nsURI = null;
  private String tag = null;
  private String className = null;
  private Class targetClass = null;

  /** Returns the tag name */
  public String getTagName() { return tag; }

  /** Returns the namespace URI name */
  public String getNamespaceURIName() { return nsURI; }

  /** Returns the full mapping name, nsURI:tag,
   *  if a namespace URI is present.  Otherwise
   *  it's just the tag name.
   */
  public String getMappingName() {
    return (nsURI != null ? nsURI + ":" : "") + tag;
  }

  /** Returns the name of the target class */
  public String getTargetClassName() { return className; }

  /** Returns the Class type of the target class */
  public Class getTargetClass() throws ClassNotFoundException {
    if (targetClass == null)
      targetClass = Class.forName(className);
    return targetClass;
  }

  /** Creates a map based on the tag name */
  public ElementClassMap(String tag, String className) {
    this.tag = tag;
    this.className = className;
  }

  /** Creates a map based on the namespace URI and the tag */
  public ElementClassMap(String nsURI, String tag, String className) {
    this.nsURI = nsURI;
    this.tag = tag;
    this.className = className;
  }

  /** Creates a map based on the namespace URI and the tag,
   *  setting the map name to the classes fully qualified name.
   */
  public ElementClassMap(String nsURI, String tag, Class cls) {
    this.nsURI = nsURI;
    this.tag = tag;
    this.targetClass = cls;
    this.className = cls.getName();
  }

  /** Creates a map based on the tag name, setting the map name to the classes
   *  fully qualified name.
   */
  public ElementClassMap(String tag, Class cls) {
    this.tag = tag;
    this.targetClass = cls;
    this.className = cls.getName();
  }
}
