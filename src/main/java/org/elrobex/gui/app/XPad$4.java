package org.elrobex.gui.app;

import javax.swing.JScrollPane;

import org.elrobex.gui.xform.XForm;
import org.w3c.dom.Element;

/**
 * Puts the form for the pad's document on screen, bound to the document element, as the base
 * layer of the pad's ZoomMaster. Every edit through the form rewrites the source area.
 */
class XPad$4 implements Runnable {
  final XPad this$0;
  
  
  /**
   * A document whose root tag has no form shows no layer.
   */
  public void run() {
    
      Element root = this$0.document.getDocumentElement();
      XForm form = (root != null) ? XForm.forElement(root) : null;
      if (form == null) {
        this$0.zoomer.removeAllLayers();
        this$0.zoomer.repaint();
        return;
      }
      form.clear();
      form.addDataNode(root);
      form.addXComponentListener(new XPadNodeEditedListener(this));
      this$0.zoomer.setBaseLayer(form.getCaption(), new JScrollPane(form));
  }
  
  
  XPad$4(XPad pad) {
    this$0 = pad;
  }
}
