/*
 * Paints a rounded, gradient-filled frame with a header tab around a zoom layer, darkening it when
 * the layer is inactive or its window is not the active one. A static AWT listener, registered
 * once when the class loads, keeps the most recently activated or opened window in a shared field.
 * paintBorder compares that field with the component's window, then draws the tab, the body and
 * the highlight lines. For an active layer it also draws an inset bevel around the view, placed
 * using getBorderInsets.
 */
package org.elrobex.gui.zoom;

 /**
 *******************************************************************************
 * File :       ZoomLayerBorder.java
 * Type :       Class
 * Subsystem :  org.elrobex.gui
 * Dependency : ElroBex
 *******************************************************************************
 *  This class is for drawing the border for a zoom layer.  to do custom 
 * borders this class can be extended.
 *******************************************************************************
 */
public class ZoomLayerBorder extends javax.swing.border.AbstractBorder {

   /**
    * Shared by every border instance; the listener below writes it on the event dispatch thread
    * and painting reads it there.
    */
   protected static java.awt.Window activeWindow = null;
   private final java.awt.Color dark = new java.awt.Color(160,160,180),
                                light = new java.awt.Color(200,200,224);
   private java.awt.Color color = java.awt.Color.gray;
   static {
     // Register a listener that tracks window activation so we can tell from window to window
     // whether this component is in the active window:
     java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(
       new java.awt.event.AWTEventListener() {
         public void eventDispatched(java.awt.AWTEvent event) {
           if (event.getID() == java.awt.event.WindowEvent.WINDOW_ACTIVATED || 
               event.getID() == java.awt.event.WindowEvent.WINDOW_OPENED) {
             activeWindow = (java.awt.Window)event.getSource();
           }
           else if (event.getSource() == activeWindow) {
             // Any other window event from the recorded window, such as deactivation or closing,
             // clears it, so no window counts as active until the next activation.
             activeWindow = null;
           }
         }
    }, java.awt.AWTEvent.WINDOW_EVENT_MASK);
   }

   public ZoomLayerBorder() {
   }

   public void setColor(java.awt.Color color) {
     this.color = color;
   }

   public void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int w, int h) {
     java.awt.Color hiLightLine = java.awt.Color.white;
     java.awt.Graphics2D g2 = (java.awt.Graphics2D)g;
     // Both gradient stops use one color, so this is a flat fill: light unless the branch below
     // switches it to dark.
     java.awt.GradientPaint gp = new java.awt.GradientPaint(0,0,light,100,100,light);

     if (c instanceof ZoomLayerPanel) {
       ZoomLayerPanel zp = ((ZoomLayerPanel)c);

       if (!zp.isActive() || activeWindow != javax.swing.SwingUtilities.windowForComponent(c)) {
         gp = new java.awt.GradientPaint(0,0,dark,100,100,dark);

         // getLayerNumber gives 0 for the base layer and -1 for a panel outside the master, so
         // only covered layers above the base get the grey highlight line.
         if (zp.getZoomMaster() != null && zp.getZoomMaster().getLayerNumber(zp) > 0) {
           hiLightLine = new java.awt.Color(0.85f, 0.85f, 0.85f);
         }
       }
     }
     g2.setPaint(gp);
     // The header tab spans half the width and is 40 pixels high; for w=400 it covers x 0 to 200.
     g2.fillRoundRect(0,0,w/2,40,15,15);

     g2.setColor(hiLightLine);
     g2.drawRoundRect(0,0,w/2,40,15,15);

     g2.setPaint(gp);
     g2.fillRoundRect(5,5, w-6, h-6, 15, 15);
     g2.setColor(java.awt.Color.black);

     g2.drawRoundRect(5,5, w-6, h-6, 15, 15);

     g2.setPaint(gp);
     g2.fillRoundRect(3,3, w / 2 - 2, 38, 15, 15);
     g2.setColor(hiLightLine);
     g2.drawLine(w/2-1, 5, w - 10, 5);
     g2.drawLine(5, 40, 5, h-11);

    if (c instanceof ZoomLayerPanel) {
      ZoomLayerPanel zp = ((ZoomLayerPanel)c);

      if (zp.isActive()) {

        // The view's y inside the panel is just below the header, so oy sits one pixel above the
        // view's top edge.
        int offs = zp.getView().getLocation().y;

        int ox = x, oy = y + offs - 1;

        // With the fixed insets (8,18,13,12) and w=400, the dark left line falls at x+16 and the
        // white right line at x+388.
        java.awt.Insets insets = getBorderInsets(c);

        g2.setColor(new java.awt.Color(0,0,0.15f));
        // Dark lines on the left and top and white lines on the right and bottom make the view
        // look sunk into the frame.
        g2.drawLine(ox+insets.left-2, oy, ox+insets.left-2, h - insets.bottom+1);
        g2.drawLine(ox+insets.left-2, oy-1, ox+w-insets.right, oy-1);
        g2.setColor(new java.awt.Color(0.6f,0.6f,0.7f));
        g2.drawLine(ox+insets.left-1, oy, ox+insets.left-1, h - insets.bottom+1);
        g2.drawLine(ox+insets.left-1, oy, ox+w-insets.right, oy);

        g2.setColor(java.awt.Color.white);
        g2.drawLine(ox+w-insets.right, oy, ox+w-insets.right, h - insets.bottom+1);
        g2.drawLine(ox+insets.left-1, h-insets.bottom, ox+w-insets.right, h-insets.bottom);

      }

    }
   }

   public java.awt.Insets getBorderInsets(java.awt.Component c) {
     // Fixed for every component; the layer panel's BorderLayout places the header and view inside
     // these margins.
     return new java.awt.Insets(8,18, 13, 12);
   }

   /**
    * The rounded corners and the strip beside the header tab are left unpainted.
    */
   public boolean isBorderOpaque() {
     return false;
   }


}
