package org.elrobex.gui.app;

import org.elrobex.gui.xform.XComponent;
import org.elrobex.gui.xform.XComponentListener;
import org.w3c.dom.Node;

class XPadNodeEditedListener implements XComponentListener {
  private final XPad$4 parent;
  private final XPad pad;
  
  
  /**
   * Any edit rewrites the whole document as pretty XML into the text area, replacing all of its
   * text.
   */
  public void nodeEdited(XComponent xcomp, Node node) {
    
      String s = XPad.xmlDriver.toPrettyXmlString(pad.document);
      XPad.xmlArea.setText(s);
  }
  
  
  XPadNodeEditedListener(XPad$4 parent) {
    this.parent = parent;
    pad = this.parent.this$0;
  }
}
