/*
 * Base for editor frames whose content is a DOM document handled by a shared default XMLDriver.
 * read parses a stream, write pretty-prints to one, and create builds a new document from a type
 * configuration. Each of these hands the document to the subclass through setDocument, except
 * write. The edited flag lives on the document itself through XMLDriver, so the frame has no
 * edited state without a document.
 */
package org.elrobex.gui.app;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XMLEditorFrame extends BasicFrame implements Editor {


    private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
    private static Hashtable actionsByElement = new Hashtable();
    private static Hashtable pathsByFileName = new Hashtable();
    private static Hashtable lastFilesByEditor = new Hashtable();
    private Document document;

    abstract public void setDocument(Document document);

    public Document getDocument() {
  return document;
    }

    public void read(InputStream input) throws IOException {
        try {
            // The field is assigned only when parsing succeeds, so a failed read keeps the old
            // document.
            document = xmlDriver.parse(input);
            setDocument(document);
        }
        catch (IOException ex) {
      // I/O failures and parse errors reach the caller. The previous document stays, and so does
      // its edited flag.
      throw ex;
        }
  catch (Exception ex) {
      ex.printStackTrace();
      // Any other parse failure is printed and rethrown as an IOException that wraps the cause.
      throw new IOException("the file holds no readable XML", ex);
  }
        setEdited(false);
    }

    public abstract void read(InputStream input, Element config) throws IOException;
    public abstract void configure(Element config);

    public void write(OutputStream output) throws IOException {
  // With no document nothing is written and the stream is left open.
  if (document == null)
      return;
  String xml = xmlDriver.toPrettyXmlString(document);
  BufferedWriter br = new BufferedWriter(new OutputStreamWriter(output));
  br.write(xml, 0, xml.length());
  // Closing the writer also closes the given output stream.
  br.close();
        setEdited(false);
    }

    public void setEdited(boolean edited) {
        if (document == null) return;
  // The flag is written only when it changes.
  if (edited != isEdited())
      XMLDriver.setDocumentEdited(document, edited);

    }

    public boolean isEdited() {
        if (document == null) return false;
  return XMLDriver.isDocumentEdited(document);
    }

    public void create(Element typeConfig) {
        document = xmlDriver.getNewDocument();
  Element e = (Element) XMLUtil.dereference(typeConfig, "template");
  String tag = typeConfig.getAttribute("tag");
  if (e != null)
      e = XMLUtil.selectFirstElement(e);
  if (e != null)
      e = (Element) document.importNode(e, true);
  else
      e = document.createElement(tag);
  
  document.appendChild(e);
  xmlDriver.toXmlString(document);
        setDocument(document);
    }
}
