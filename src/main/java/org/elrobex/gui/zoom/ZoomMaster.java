/*
 * Stacks ZoomLayerPanel layers in a null-layout panel, and only the last layer pushed is active.
 * The views vector keeps stack order, with index 0 as the base layer. addLayer, popTopLayer,
 * removeAllLayers and the mouse listener that drops every layer above a clicked one all edit views
 * and notify ZoomListeners. All except removeAllLayers then call setBounds, which positions the
 * layers and activates the top one. Before a layer is covered, the window's focus owner is saved
 * per layer; FocusUpdater, queued after adds and clicks, restores it or moves focus into the top
 * layer.
 */
package org.elrobex.gui.zoom;

/*
 * Container that stacks zoom layers; only the top layer is active.
 */
public class ZoomMaster extends javax.swing.JPanel {

  private static Class layerBorderClass = null;

   /**
    * Taken from the panel's default background while the object is built.
    */
   private java.awt.Color activeColor = getBackground();

   private java.awt.Color passiveColor = new java.awt.Color((float)0.6,(float)0.6,(float)0.6);

   private java.util.Vector views = new java.util.Vector();

   private java.util.Hashtable nodeViewsByTable = new java.util.Hashtable();

   private java.util.Hashtable viewsByKey = new java.util.Hashtable();

   private java.util.Hashtable focusedComponentsByLayer = new java.util.Hashtable();

   private ViewListener viewListener;

   private java.awt.event.AWTEventListener windowRepainter;

   /**
    * Each listener is its own key, so adding the same listener twice registers it once; Hashtable
    * enumeration order does not follow registration order.
    */
   private java.util.Hashtable listeners;


   public java.awt.Color getActiveColor() { return(activeColor); };

   public java.awt.Color getPassiveColor() { return(passiveColor); };


    public void addZoomListener( ZoomListener zl ) {
        // Hashtable rejects null, so a null listener throws NullPointerException.
        listeners.put(zl, zl);
    }

    public void removeZoomListener( ZoomListener zl ) {
        listeners.remove(zl);
    }

    public void setActiveColor(java.awt.Color c) {
        activeColor = c;
        // Existing layers get the new color here; layers added later get it in addLayer.
        for (int i=0;i<views.size();i++) {
            ((ZoomLayerPanel)views.elementAt(i)).setActiveColor(c);
        }
    }

    public void setPassiveColor(java.awt.Color c) {
        passiveColor = c;
        for (int i=0;i<views.size();i++) {
            ((ZoomLayerPanel)views.elementAt(i)).setPassiveColor(c);
        }
    }


    public void setBounds(java.awt.Rectangle r) {
        setBounds(r.x,r.y,r.width,r.height);
    }

    public void setBounds(int x, int y, int w, int h) {
        // Each layer sits 15 pixels right of the one below it.
        int indent = 15;
        super.setBounds(x,y,w,h);

        int n = views.size();
        ZoomLayerPanel view = null;
        int ey = 0;
        if (getBorder() != null) {
            x = getBorder().getBorderInsets(this).left;
            w = w - (x + getBorder().getBorderInsets(this).right);

            y = getBorder().getBorderInsets(this).top;
            h = h - (y + getBorder().getBorderInsets(this).bottom);
        } else {
            x = 0;
            y = 0;
        }
        int py = y;
        // Each layer is indented and shifted down below the header of the previous one
        for (int i=0; i<n;i++) {
            view = (ZoomLayerPanel)views.elementAt(i);
            // setActive(false) takes the view out of a covered layer, so only the top layer shows
            // its content.
            view.setActive(i==n-1);
            // Example with no border, w=400, h=300, three layers and 23-pixel headers: each step
            // ey is 15+23-10=28. The layers get (0,0,370,270), (15,28,370,257) and
            // (30,56,370,244), so each higher layer reaches 15 pixels further right and down. The
            // header height used is its current size, not its preferred size.
            view.setBounds(indent*i+x,py,w-(n-1)*indent,h-(n-i-1)*indent - py + y);
            ey = indent+ (view.getHeader()==null?0:view.getHeader().getSize().height);
            ey = ey - 10;
            py += ey;
        }
        if (view != null && view.isVisible()) {
            // ZoomLayerPanel.requestFocus passes focus on with transferFocus rather than taking
            // it.
            view.requestFocus();
        }
        
        revalidate();
    }

    public boolean isOpaque() {
      return(false);
    }

    public int getLayerNumber(ZoomLayerPanel zlp) {
      // Gives -1 for a panel that is not one of the layers.
      if (views.contains(zlp)) {
        return(views.indexOf(zlp));
      }
      return(-1);
    }

    public ZoomLayerPanel getLayerAt(int i) {
      if (i < 0 || i >= views.size()) {
        return(null);
      }
      else {
        return((ZoomLayerPanel)views.elementAt(i));
      }
    }

    public ZoomLayerPanel getTopLayer() {
      if (views.size()>0) {
        return((ZoomLayerPanel)views.lastElement());
      }
      return(null);
    }

    public int getLayerCount() {
      return(views.size());
    }

    private void eventRemoved(ZoomLayerPanel zp) {
        for(java.util.Enumeration en = listeners.elements() ; en.hasMoreElements() ;) {
          ZoomListener zl = (ZoomListener)en.nextElement();
          zl.zoomLayerRemoved(this, zp);
      }
    }

    private void eventAdded(ZoomLayerPanel zp) {
        for(java.util.Enumeration en = listeners.elements() ; en.hasMoreElements() ;) {
          ZoomListener zl = (ZoomListener)en.nextElement();
          zl.zoomLayerAdded(this, zp);
      }
      // Deferred so the focus change runs after the current event and the pending layout finish.
      javax.swing.SwingUtilities.invokeLater(new FocusUpdater());
    }

    private void eventExposed(ZoomLayerPanel zp) {
        for(java.util.Enumeration en = listeners.elements() ; en.hasMoreElements() ;) {
          ZoomListener zl = (ZoomListener)en.nextElement();
          zl.zoomLayerExposed(this, zp);
      }
      javax.swing.SwingUtilities.invokeLater(new FocusUpdater());
    }

    public void popTopLayer() {
        int i = views.size() -1;
        if (i < 0) return;
        ZoomLayerPanel zp = (ZoomLayerPanel)views.elementAt(i);
        // Drops the saved focus so the table no longer holds the removed layer.
        if (focusedComponentsByLayer.containsKey(zp)) {
          focusedComponentsByLayer.remove(zp);
        }
        remove(zp);
        zp.setActive(false);
        // Removed from views before listeners are told, so they already see the smaller stack;
        // setBounds then activates the new top layer.
        views.removeElementAt(i);
        eventRemoved(zp);
        setBounds(getBounds());
        if (getParent() != null) getParent().repaint();
    }

    /**
     * Does not lay out again; setBaseLayer follows it with addLayer, which calls setBounds.
     */
    public void removeAllLayers() {
        ZoomLayerPanel zp;
        for (int i=views.size()-1;i>=0;i--) {
          zp=(ZoomLayerPanel)views.elementAt(i);
          if (focusedComponentsByLayer.containsKey(zp)) {
            focusedComponentsByLayer.remove(zp);
          }
          remove(zp);
          zp.setActive(false);
          views.removeElementAt(i);
         eventRemoved(zp);
       }
    }

    public ZoomLayerPanel setBaseLayer(javax.swing.JComponent view) {
      return(setBaseLayer((String)null, view));
    }

    public ZoomLayerPanel setBaseLayer(javax.swing.JComponent header, javax.swing.JComponent view) {
      // If the only layer already wraps this view, it is returned unchanged and the header
      // argument is ignored.
      if (views.size()==1 && ((ZoomLayerPanel)views.elementAt(0)).getView()==view) {
        return((ZoomLayerPanel)views.elementAt(0));
      }
      removeAllLayers();
      return(this.addLayer(header, view));
    }

    public ZoomLayerPanel setBaseLayer(String title, javax.swing.JComponent view) {
      if (views.size()==1 && ((ZoomLayerPanel)views.elementAt(0)).getView()==view) {
        return((ZoomLayerPanel)views.elementAt(0));
      }
      removeAllLayers();
      return(this.addLayer(title, view));
    }

    public ZoomLayerPanel addLayer(javax.swing.JComponent view) {
      return(addLayer( (javax.swing.JComponent)null, view));
    }

    public ZoomLayerPanel addLayer(String title, javax.swing.JComponent view) {
        // The view is detached from any old parent before the new layer wraps it.
        if (view.getParent() != null) {
          view.getParent().remove(view);
        }
        ZoomLayerPanel zp = new ZoomLayerPanel(title, view);
        // The layer works out its header line colors from these colors.
        zp.setActiveColor(activeColor);
        zp.setPassiveColor(passiveColor);

        return(addLayer(zp));
    }

    public ZoomLayerPanel addLayer(javax.swing.JComponent header, javax.swing.JComponent view) {
        ZoomLayerPanel zp = new ZoomLayerPanel(header, view);
        zp.setActiveColor(activeColor);
        zp.setPassiveColor(passiveColor);

        return(addLayer(zp));
    }

    public ZoomLayerPanel addLayer(ZoomLayerPanel zp) {

      java.awt.Window parentWin = javax.swing.SwingUtilities.windowForComponent(this);
      // The current focus owner belongs to the layer about to be covered.
      java.awt.Component focused = parentWin != null ? parentWin.getFocusOwner() : null;
      // Remember the focus of the current top layer so it can be restored later
      if (focused != null && getTopLayer() != null) {
        focusedComponentsByLayer.put(getTopLayer(),focused);
      }
      zp.addMouseListener(viewListener);
      if (zp.getHeader() != null) zp.getHeader().addMouseListener(viewListener);

      // Index 0 puts the new layer first in child order, so Swing paints it above the earlier
      // layers.
      add(zp,0);
      views.addElement(zp);

      // Passing the current bounds back in lays out every layer again and makes the new one
      // active.
      setBounds(getBounds());
      if (getParent() != null) {
        getParent().repaint();
      }

      eventAdded(zp);

      return(zp);
    }


  public static void setDefaultLayerBorderClass(Class  borderClass) {
    org.elrobex.gui.zoom.ZoomMaster.layerBorderClass = borderClass;
  }

  private static Class zoomLayerBorderClassCache;

  public static Class getDefaultLayerBorderClass() {
    // An explicitly set class wins; otherwise ZoomLayerBorder is loaded by reflection once and
    // cached.
    if (layerBorderClass != null) {
      return(layerBorderClass);
    }
    if (zoomLayerBorderClassCache != null) {
      return(zoomLayerBorderClassCache);
    }
    zoomLayerBorderClassCache = org.elrobex.gui.zoom.ZoomMaster.classForName("org.elrobex.gui.zoom.ZoomLayerBorder");
    return(zoomLayerBorderClassCache);
  }

 static ZoomLayerBorder getNewLayerBorder() {
   if (layerBorderClass != null) {
     try {
      // Needs a public no-argument constructor; any exception, including a class that is not a
      // ZoomLayerBorder, falls back to the default border.
      return((ZoomLayerBorder)layerBorderClass.newInstance());
     } catch (Exception e) {}
   }
   return(new org.elrobex.gui.zoom.ZoomLayerBorder() );
 }


static Class classForName(String className) {
  try {
    return Class.forName(className);
  }
  catch (ClassNotFoundException e) {
    // Turns the checked exception into an Error so callers need no catch block.
    throw new NoClassDefFoundError(e.getMessage());
  }
}

    public void addNotify() {
        super.addNotify();
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(windowRepainter,
            java.awt.AWTEvent.WINDOW_EVENT_MASK);
    }

    public void removeNotify() {
        java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(windowRepainter);
        super.removeNotify();
    }

    public ZoomMaster() {
        super();
        viewListener = new ViewListener(this);
        listeners = new java.util.Hashtable();

        // Every window event triggers a repaint, so the borders reflect the active window. The
        // listener is registered only while this panel is displayable, so a dropped panel is freed.
        windowRepainter = new java.awt.event.AWTEventListener() {
            public void eventDispatched(java.awt.AWTEvent e) {
                if (e.getID() == java.awt.event.WindowEvent.WINDOW_ACTIVATED || 
                    e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED) {
                    repaint();
                }
                else {
                  repaint();
                }
            }
         };

        // With no layout manager, layer positions come only from setBounds.
        setLayout(null);
        setRequestFocusEnabled(false);
    }

  private static class ViewListener extends java.awt.event.MouseAdapter {

    private final ZoomMaster owner;

    /**
     * The source may be the layer itself or its header, so the loop walks up the parents.
     */
    public void mousePressed(java.awt.event.MouseEvent evt) {
      java.awt.Component c = (java.awt.Component) evt.getSource();
      // Find the enclosing ZoomLayerPanel:
      while (c != null && !(c instanceof ZoomLayerPanel)) {
        c = c.getParent();
      }
      if (!(c instanceof ZoomLayerPanel)) {
        return;
      }
// Example with four layers: a click on layer 1 removes index 2 twice, because later layers shift
// down, so layers 2 and 3 go one at a time and each fires eventRemoved.
int i = owner.views.indexOf(c);

// Remove all layers above the clicked one
while (owner.views.size() > i + 1) {
c = (java.awt.Component)owner.views.elementAt(i+1);
if (owner.focusedComponentsByLayer.containsKey(c)) {
owner.focusedComponentsByLayer.remove(c);
}
owner.remove(c);
((ZoomLayerPanel)c).setActive(false);
owner.views.removeElementAt(i+1);
owner.eventRemoved((ZoomLayerPanel)c);
}

        // Laying out again makes the clicked layer the active top.
        owner.setBounds(owner.getBounds());
        owner.revalidate();
c = owner.getTopLayer();

if (owner.getParent() != null) {
owner.getParent().repaint();
}

// Queued before the exposed event fires, but it runs only after the listeners have returned.
javax.swing.SwingUtilities.invokeLater(owner.new FocusUpdater());

          owner.eventExposed((ZoomLayerPanel)c);
    }

    /**
     * this Listener can be shared between all zoom nodes
     */

    ViewListener(ZoomMaster owner) {
      this.owner = owner;
    }
  }

  /*
   * Restores the focus of the top layer, or moves it into that layer.
   */

  private class FocusUpdater implements Runnable {
      public void run() {
          // Uses the focus saved when the top layer was covered; a layer that was never covered
          // has no entry, so focus moves to the next component after it.
          java.awt.Component f =
(java.awt.Component)
focusedComponentsByLayer.get(getTopLayer());
          if (f != null) {
              f.requestFocus();
          }
          else {
              javax.swing.FocusManager fm =
javax.swing.FocusManager.getCurrentManager();
              fm.focusNextComponent(getTopLayer());
          }
      }
  }

}
