/*
 * Each time a form component reports an edited node, renders the pad's whole document as pretty
 * XML into the shared XML text area, so the raw view follows form edits.
 */
package org.elrobex.gui.app;

import org.elrobex.gui.xform.XComponent;
import org.elrobex.gui.xform.XComponentListener;
import org.w3c.dom.Node;

class XPadNodeEditedListener implements XComponentListener {
  private final XPadFormLoader parent;
  private final XPad pad;
  
  
  public void nodeEdited(XComponent xcomp, Node node) {
    
      XPad.xmlArea.setText(XPad.xmlDriver.toPrettyXmlString(pad.document));
  }
  
  
  XPadNodeEditedListener(XPadFormLoader parent) {
    this.parent = parent;
    pad = this.parent.pad;
  }
}
