/*
 * When the checkbox menu item is clicked, turns form help on or off for all XComponents to match
 * the item's checked state.
 */
package org.elrobex.gui.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import org.elrobex.gui.xform.XComponent;

class XPadHelpToggleListener implements ActionListener {
  private final XPad pad;
  private final JCheckBoxMenuItem menuItem;
  
  
  public void actionPerformed(ActionEvent evt) {
    
      XComponent.setHelpEnabled(menuItem.isSelected());
  }
  
  
  XPadHelpToggleListener(XPad pad, JCheckBoxMenuItem menuItem) {
    this.menuItem = menuItem;
    this.pad = pad;
  }
}
