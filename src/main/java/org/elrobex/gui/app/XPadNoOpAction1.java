/*
 * An action whose handler does nothing, kept with the XPad it was built for.
 */
package org.elrobex.gui.app;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class XPadNoOpAction1 extends AbstractAction {
  private final XPad pad;
  
  
  public void actionPerformed(ActionEvent e) {
    
  }
  
  
  XPadNoOpAction1(XPad pad) {
    this.pad = pad;
  }
}
