/*
 * Element creation and change history are built into the document. createElement and
 * createElementNS both go through newElement, which strips any prefix and checks the static
 * mapping tables. It then builds the mapped XMLElement subclass through its
 * (XMLDocument,String,String) constructor, or falls back to newDefaultElement. Edits reach history
 * through addModification, which routes them into the innermost open compound group or onto
 * modStack. undo and redo shift entries between modStack and undoneStack with tracking switched
 * off, so replayed edits are not recorded again. The mapping tables are static and so shared by
 * every document, while histories belong to each instance.
 */
package org.elrobex.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DOM document that creates elrobex node types and maps tag names to element classes. It also keeps
 * a bounded undo/redo history.
 */
public class XMLDocument extends DocumentImpl {

    /**
     * Entries are searched from the end, so a later mapping with the same mapping name overrides
     * an earlier one; mappedTags holds bare local names and only serves as a quick pre-check in
     * newElement.
     */
    private static Vector classMaps = new Vector();
    private static Hashtable mappedTags = new Hashtable();

    // our driver...
    transient XMLDriver ourDriver = null;

    // default element class...
    private Class defaultElementClass = null;

    // modifications...
    private boolean isTrackingModifications = false;
    /**
     * When a push makes modStack exceed this cap, the oldest entry at index 0 is dropped; since
     * undoneStack is only fed from modStack and cleared on new edits, the two stacks together
     * never exceed it.
     */
    private int maxMods = 50;
    /**
     * The last element of modStack is the next change to undo; the last element of undoneStack is
     * the next to redo.
     */
    private Vector modStack = new Vector();
    private Vector undoneStack = new Vector();

    // is document being parsed...
    private boolean parserUtilitiesEnabled = true;

    // modification listeners
    private Hashtable modificationListeners = new Hashtable();

    /**
     * Keyed by the listener itself, so adding the same listener twice keeps one entry; listeners
     * hear only top-level additions, not modifications folded into an open compound group.
     */
    public void addModificationListener(ModificationListener ml) {
        modificationListeners.put(ml,ml);
    }
    public void removeModificationListener(ModificationListener ml) {
        modificationListeners.remove(ml);
    }

    void disableParserUtilities() {
        parserUtilitiesEnabled = false;
    }
    void enableParserUtilities() {
        parserUtilitiesEnabled = true;
    }
    boolean parserUtilitiesEnabled() {
        return parserUtilitiesEnabled;
    }

    /**
     * Empties both history stacks but leaves any open compound groups and the listeners in place.
     */
    void clearModificationStacks() {
        modStack.removeAllElements();
        undoneStack.removeAllElements();
    }

    public boolean isTrackingModifications() {
        return isTrackingModifications;
    }
    /**
     * XMLAttributeNS.setValue turns this off around its DOM update so that its own recorded change
     * is not added a second time.
     */
    public void setTrackingModifications(boolean TM) {
        isTrackingModifications = TM;
    }

    public int getModificationStackSize() {
        return modStack.size();
    }
    public int getUndoneStackSize() {
        return undoneStack.size();
    }

    /**
     * Groups may nest; until the matching endCompoundModification, every modification added goes
     * into the innermost open group instead of modStack.
     */
    public void beginCompoundModification() {
        compoundModificationStack.addElement(new CompoundModification());
    }
    /**
     * Undo walks the children backwards so later edits revert first, e.g. a value changed A→B→C
     * undoes C→B then B→A; redo replays them forwards.
     */
    private class CompoundModification extends XMLModification {
        private Vector mods = new Vector();
        private void addModification(XMLModification mod) {
            mods.addElement(mod);
        }
        public void undo() {
            int n = mods.size();
            for(int i=n-1;i>=0;--i) {
                XMLModification m = (XMLModification)mods.elementAt(i);
                m.undo();
            }
        }
        public void redo() {
            int n = mods.size();
            for(int i=0;i<n;++i) {
                XMLModification m = (XMLModification)mods.elementAt(i);
                m.redo();
            }
        }
        public int getSize() {
            return mods.size();
        }
        public String toString() {
            return "CompoundModification ("+
                    mods.size()+" modifications)";
        }
        CompoundModification() {}
    }

    /**
     * Pops the innermost group and hands it to addModification, which nests it in an outer open
     * group or pushes it as one history step; returns its direct child count, or 0 when no group
     * is open.
     */
    public int endCompoundModification() {
        if (compoundModificationStack.size() > 0) {

            CompoundModification cmod = (CompoundModification) compoundModificationStack.lastElement();
            compoundModificationStack.remove(cmod);

            addModification(cmod);

            return cmod.getSize();
        }
        return 0;
    }
    private Vector compoundModificationStack = new Vector();

    void addModification(XMLModification modification) {
        if (!isTrackingModifications)
            return;

        // A new change invalidates the redo history, even when it only goes into an open compound
        // group.
        undoneStack.removeAllElements();

        if (compoundModificationStack.size() > 0) {
            CompoundModification cmod = (CompoundModification) compoundModificationStack.lastElement();
            cmod.addModification(modification);
        }
        else {
            // An empty group is dropped so that no undo step would do nothing.
            if (modification instanceof CompoundModification) {
                if (((CompoundModification)modification).getSize()<1)
                    return;
            }

            if (!XMLDriver.isParsing()) {
            }

            // With maxMods at 50, the 51st push removes the oldest entry so the size returns to
            // 50.
            modStack.addElement(modification);
            if (modStack.size() > maxMods) {
                modStack.removeElementAt(0);
            }

            // Notified only after the push; Hashtable enumeration gives no fixed order among
            // listeners.
            for(Enumeration e = modificationListeners.elements();e.hasMoreElements();) {
                ModificationListener ml = (ModificationListener) e.nextElement();
                ml.modificationAdded(modification);
            }

        }
    }

    /**
     * Extra calls beyond the stack size do nothing, so undo(10) with three entries undoes three.
     */
    public void undo(final int num) {
        for(int i=0;i<num;++i) {
            undo();
        }
    }

    /**
     * Tracking is off during the replay so the setValue calls made by m.undo() neither push new
     * entries nor clear undoneStack; the previous flag is restored at the end.
     */
    public void undo() {
        // don't record the undo itself as a modification...
        boolean IM = isTrackingModifications;
        isTrackingModifications = false;

        if (modStack.size() > 0) {
            try {
                XMLModification m = (XMLModification) modStack.lastElement();
                // If m.undo() throws, the entry stays on modStack and is not moved; the exception
                // is only printed.
                if (m!=null) {
                    m.undo();
                    modStack.removeElementAt(modStack.size()-1);
                    undoneStack.addElement(m);
                }
                else
                    System.out.println("WARNING! null modification.");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        isTrackingModifications = IM;
    }

    public void redo(final int num) {
        for(int i=0;i<num;++i) {
            redo();
        }
    }

    /**
     * Mirror of undo; because it pushes onto modStack, the maxMods cap is applied again here.
     */
    public void redo() {
        // don't record the redo itself as a modification...
        boolean IM = isTrackingModifications;
        isTrackingModifications = false;

        if (undoneStack.size() > 0) {
            try {
                XMLModification m = (XMLModification) undoneStack.lastElement();
                m.redo();
                undoneStack.removeElementAt(undoneStack.size()-1);
                modStack.addElement(m);
                if (modStack.size() > maxMods) {
                    modStack.removeElementAt(0);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        isTrackingModifications = IM;
    }


    /**
     * The map's own tag name is used for the pre-check table, and its mapping name is searched as
     * given.
     */
    public static ElementClassMap addMapping(ElementClassMap ECM) {
        mappedTags.put(ECM.getTagName(),ECM.getTagName());
        classMaps.addElement(ECM);
        return ECM;
    }
    /**
     * A plain tag becomes the wildcard "*:tag", which matches any namespace; e.g. ("item","a.B")
     * stores mapping name "*:item" and pre-check key "item". A tag already containing ':' is
     * stored unchanged with a warning.
     */
    public static ElementClassMap addMapping(String tagName,String className) {
        mappedTags.put(tagName,tagName);
        if (tagName.indexOf(':')<0) {
            tagName = "*:"+tagName;
        }
        else {
            System.out.println(tagName);
            System.out.print("WARNING: mapping with namespace imbedded ");
            System.out.println("into tag string.");
            System.out.print("  Use addMapping(String nsURI,String tagName,");
            System.out.println("String className)");
        }

        ElementClassMap ECM = new ElementClassMap(tagName,className);
        classMaps.addElement(ECM);
        return ECM;
    }
    /**
     * The key is nsURI + ":" + tagName; a null nsURI concatenates to "null:tag", which is also
     * what newElement looks up for elements without a namespace.
     */
    public static ElementClassMap addMapping(String nsURI,String tagName,String className) {
        mappedTags.put(tagName,tagName);
        ElementClassMap ECM = new ElementClassMap(nsURI + ":" + tagName,className);
        classMaps.addElement(ECM);
        return ECM;
    }
    public static ElementClassMap addMapping(String tagName,Class cls) {
        mappedTags.put(tagName,tagName);
        if (tagName.indexOf(':')<0) {
            tagName = "*:"+tagName;
        }
        else {
            System.out.print("WARNING: mapping with namespace imbedded ");
            System.out.println("into tag string.");
            System.out.print("  Use addMapping(String nsURI,String tagName,");
            System.out.println("Class cls)");
        }

        ElementClassMap ECM = new ElementClassMap(tagName,cls);
        classMaps.addElement(ECM);
        return ECM;
    }
    public static ElementClassMap addMapping(String nsURI,String tagName,Class cls) {
        mappedTags.put(tagName,tagName);
        ElementClassMap ECM = new ElementClassMap(nsURI + ":" + tagName,cls);
        classMaps.addElement(ECM);
        return ECM;
    }
    /**
     * Vector.remove drops only the first match, hence the loop to remove every copy.
     */
    public static void removeMapping(ElementClassMap ECM) {
        while (classMaps.contains(ECM))
            classMaps.remove(ECM);
    }
    public static void removeMapping(String nsURI,String tagName) {
        System.out.print("*****   WARNING!!! removeMapping");
        System.out.println("(String nsURI,String tagName) not done...");
        System.out.println("*****   " + tagName + " not removed...");
    }
    public static void removeMapping(String tagName) {
        System.out.print("*****   WARNING!!! removeMapping(String tagName) ");
        System.out.println("not done...");
        System.out.println("*****   " + tagName + " not removed...");
    }
    /**
     * Matches mapping names exactly, so a tag registered through the wildcard form must be asked
     * for as "*:tag".
     */
    public static boolean isMapped(String tagName) {
        return getMappingClassName(tagName)!=null;
    }
    public static boolean isMapped(String nsURI,String tagName) {
        return getMappingClassName(nsURI+":"+tagName)!=null;
    }
    public static String getMappingClassName(String nsURI,String tagName) {
        return getMappingClassName(nsURI+":"+tagName);
    }
    /**
     * Scans newest first and returns the target class name of the first exact match, or null.
     */
    public static String getMappingClassName(String tagName) {
        for(int i=classMaps.size()-1;i>=0;--i) {
            ElementClassMap ECM = (ElementClassMap) classMaps.elementAt(i);
            if (ECM.getMappingName().equals(tagName))
                return ECM.getTargetClassName();
        }
        return null;
    }

    public Element createElementNS(String namespaceURI,String qualifiedName) throws DOMException {
        return newElement(namespaceURI, qualifiedName);
    }
    /**
     * A plain createElement has no namespace, so lookups in newElement use the "null:" key and
     * then the bare tag.
     */
    public Element createElement(String tagName) throws DOMException {
        return newElement(null, tagName);
    }

    /**
     * With no default class, a plain XMLElement is returned; otherwise its public
     * (XMLDocument,String,String) constructor is called reflectively, and any failure or
     * non-XMLElement result is printed and falls back to a plain XMLElement.
     */
    private XMLElement newDefaultElement(String namespaceURI, String tagName) throws DOMException {
        if (defaultElementClass == null) {
            return new XMLElement(this, namespaceURI, tagName);
        }
        else {
            try {
                Class[] params = new Class[] {
                    (xmlDocumentClass!=null)?xmlDocumentClass: (xmlDocumentClass=loadClass("org.elrobex.xml.XMLDocument")),
                    (stringClass!=null)?stringClass: (stringClass=loadClass("java.lang.String")),
                    (stringClass!=null)?stringClass: (stringClass=loadClass("java.lang.String"))
                } ;
                Object[] args = new Object[] {this, namespaceURI, tagName};

                Constructor constructor = defaultElementClass.getConstructor(params);
                Object obj = constructor.newInstance(args);

                if (obj instanceof XMLElement)
                    return (XMLElement)obj;
                else {
                    System.out.println("Unable to create default element: "+defaultElementClass.getName());
                    System.out.println("Must be subclass of XMLElement...");
                }
            }
            catch (java.lang.InstantiationException ie) {
                System.out.println(ie);
                System.out.println("Unable to create default element: "+defaultElementClass.getName());
            }
            catch (java.lang.IllegalAccessException iae) {
                System.out.println(iae);
                System.out.println("Unable to create default element: "+defaultElementClass.getName());
                System.out.println("Make sure constructor is public...");
            }
            catch (InvocationTargetException ite) {
                System.out.println(ite);
                System.out.println("Unable to create default element: "+defaultElementClass.getName());
            }
            catch (java.lang.NoSuchMethodException nsme) {
                System.out.println(nsme);
                System.out.println("Unable to create default element: "+defaultElementClass.getName());
                System.out.println("Must implement <constructor>");
                System.out.println("(XMLDocument,String,String)...");
            }
        }
        return new XMLElement(this, namespaceURI, tagName);
    }

    /**
     * The prefix is stripped, e.g. "x:item" becomes "item", so mappings match on the local name;
     * unmapped names skip the lookups entirely.
     */
    private XMLElement newElement(String namespaceURI, String tagName) throws DOMException {
        // first strip any namespace prefix...
        if (tagName.indexOf(':')>-1)
            tagName = tagName.substring(tagName.indexOf(':')+1);

        // does the tag have a mapping...
        if (mappedTags.get(tagName)==null)
            return newDefaultElement(namespaceURI, tagName);

        // retrieve...
        Object obj = getMappingClassName(namespaceURI, tagName);
        // Lookup order: the exact namespace key, then the "*:" wildcard, then the bare tag only
        // when there is no namespace.
        if (obj==null)
            obj = getMappingClassName("*:"+tagName);
        if (obj==null && namespaceURI==null)
            obj = getMappingClassName(tagName);

        Class cls = null;
        if (obj instanceof String) {
            try {
                cls = Class.forName(obj.toString());
            }
            // the class does not exist
            catch (java.lang.ClassNotFoundException cnfe) {
                System.out.println(cnfe);
                cls = null;
            }
            // something else went wrong
            catch (java.lang.Exception e) {
                System.out.println(e);
                cls = null;
            }
        }
        else if (obj instanceof Class) {
            cls = (Class)obj;
        }

        // Only subclasses of XMLElement are built; a missing class, a wrong type or a failed
        // constructor all end in newDefaultElement.
        if (cls!=null)
            if ((xmlElementClass!=null?xmlElementClass:(xmlElementClass=loadClass("org.elrobex.xml.XMLElement"))).isAssignableFrom(cls)) {

                try {
                    Class[] params = new Class[] {
                        (xmlDocumentClass!=null)?xmlDocumentClass:(xmlDocumentClass=loadClass("org.elrobex.xml.XMLDocument")),
                        (stringClass!=null)?stringClass:(stringClass=loadClass("java.lang.String")),
                        (stringClass!=null)?stringClass:(stringClass=loadClass("java.lang.String"))
                    } ;
                    Object[] args = new Object[] {this, namespaceURI, tagName};

                    Constructor constructor = cls.getConstructor(params);
                    return (XMLElement)constructor.newInstance(args);
                }
                catch (java.lang.NoSuchMethodException nsme) {
                    System.out.println(cls.getName() + " does not have proper constructor.");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        return newDefaultElement(namespaceURI, tagName);
    }

    /**
     * These factory overrides make parsed and created text and attribute nodes the elrobex
     * subclasses; the attribute constructors cast their owner to XMLDocument.
     */
    public Text createTextNode(String data) {
        return new XMLText(this, data);
    }

    public Attr createAttribute(String name) throws DOMException {
        return new XMLAttribute(this, name);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new XMLAttributeNS(this, namespaceURI, qualifiedName);
    }




    /**
     * The superclass copies the node; explicitPrefix is then carried over by walking both trees in
     * parallel.
     */
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        Node n = super.importNode(importedNode, deep);
        updateImportedNode(importedNode, n, deep);
        return n;
    }

    private void updateImportedNode(Node oldNode, Node newNode, boolean deep) {
        if ((oldNode instanceof XMLElement) && (newNode instanceof XMLElement)) {
            ((XMLElement)newNode).explicitPrefix = ((XMLElement)oldNode).explicitPrefix;
        }
        if (deep) {
            NodeList oldList = oldNode.getChildNodes();
            NodeList newList = newNode.getChildNodes();
            // Children are paired by index, which is only meaningful when the counts match, so a
            // mismatched branch is left as is.
            if (oldList.getLength() != newList.getLength()) {
                return;
            }
            for(int i = 0; i< oldList.getLength(); i++) {
                updateImportedNode(oldList.item(i),newList.item(i), deep);
            }
        }
    }







    private static Class xmlDocumentClass;
    private static Class stringClass;
    private static Class xmlElementClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
     * called inside expressions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



    /**
     * Each constructor captures the current driver at construction; its default element class is
     * fixed from then on, and a null driver means plain XMLElement defaults.
     */
    public XMLDocument() {
        super();
        ourDriver = XMLDriver.getCurrentXMLDriver();
        defaultElementClass = (ourDriver != null) ? ourDriver.getDefaultElementClass() : null;
    }
    public XMLDocument(boolean grammarAccess) {
        super(grammarAccess);
        ourDriver = XMLDriver.getCurrentXMLDriver();
        defaultElementClass = (ourDriver != null) ? ourDriver.getDefaultElementClass() : null;
    }
    public XMLDocument(DocumentType doctype) {
        super(doctype);
        ourDriver = XMLDriver.getCurrentXMLDriver();
        defaultElementClass = (ourDriver != null) ? ourDriver.getDefaultElementClass() : null;
    }
    public XMLDocument(DocumentType doctype, boolean grammarAccess) {
        super(doctype,grammarAccess);
        ourDriver = XMLDriver.getCurrentXMLDriver();
        defaultElementClass = (ourDriver != null) ? ourDriver.getDefaultElementClass() : null;
    }


}
