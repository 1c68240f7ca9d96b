package org.elrobex.gui.app;

import javax.swing.JScrollPane;

import org.elrobex.gui.xform.XForm;
import org.w3c.dom.Element;

/**
 * Puts the form for the pad's document on screen, bound to the document element, as the base
 * layer of the pad's ZoomMaster. Every edit through the form rewrites the source area.
 */
class XPadFormLoader implements Runnable {
  final XPad pad;
  
  
  /**
   * A document whose root tag has no form shows no layer.
   */
  public void run() {
    
      Element root = pad.document.getDocumentElement();
      XForm form = (root != null) ? XForm.forElement(root) : null;
      if (form == null) {
        pad.zoomer.removeAllLayers();
        pad.zoomer.repaint();
        return;
      }
      form.clear();
      form.addDataNode(root);
      form.addXComponentListener(new XPadNodeEditedListener(this));
      pad.zoomer.setBaseLayer(form.getCaption(), new JScrollPane(form));
  }
  
  
  XPadFormLoader(XPad pad) {
    this.pad = pad;
  }
}
