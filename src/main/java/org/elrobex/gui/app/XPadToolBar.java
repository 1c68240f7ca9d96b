package org.elrobex.gui.app;

import javax.swing.JToolBar;

/**
 * A tool bar that reports itself as not focus-traversable, so keyboard traversal skips it.
 */
class XPadToolBar extends JToolBar {
  private final XPad pad;
  
  
  public boolean isFocusTraversable() {
    
      return false;
  }
  
  
  XPadToolBar(XPad pad) {
    this.pad = pad;
  }
}
