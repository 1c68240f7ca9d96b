package org.elrobex.gui.zoom;

/**
*******************************************************************************
* File :       ZoomLayerPanel.java
* Type :       Class
* Subsystem :  org.elrobex.gui
* Dependency : ElroBex
*******************************************************************************
*  This class is a single layer of a zoom, holding a header and a view.
*******************************************************************************
*/
public class ZoomLayerPanel extends javax.swing.JPanel {
  /*
   * Default border for labels
   */
   private static javax.swing.border.Border defaultLabelBorder = new javax.swing.border.EmptyBorder(0,0,0,0);

  /*
   * This the user object to be used with the zoom component if it is needed.
   */
   private Object userObject = null;
  /*
   * Color for active layers
   */
    private java.awt.Color activeColor = java.awt.Color.lightGray;

  /*
   * Color for line of active layer header
   */
   private java.awt.Color activeLineColor = java.awt.Color.black;

  /*
   * Color for passive layers titles
   */
    private java.awt.Color passiveColor = new java.awt.Color((float)0.6,(float)0.6,(float)0.6);

  /*
   * Color for passive line of layer line header
   */
   private java.awt.Color passiveLineColor = java.awt.Color.gray;

  /*
   * Main view of this layer
   */
   private javax.swing.JComponent view;

  /*
   * Layer header
   */
   private javax.swing.JComponent header;

  /*
   * Flag that is used to determine if the layer is active or not
   */
   private boolean active = false;

  /*
   * Font for the layer title
   */
   java.awt.Font ft = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 18);        

  /**
   *****************************************************************************
   * setActiveColor()
   * <p>
   * This method will set the color for the header when it is in focus.  The 
   * line color for the title is set accordingly.
   *
   * @param Color  New color that will be used for in focus color
   *
   *****************************************************************************
   */

    public void setActiveColor(java.awt.Color c) {
        activeColor = c;
        activeLineColor= c.brighter().brighter().brighter();
        // The line color ends up three darker steps from c, each step scaling the channels by 0.7.
        // For example, a channel of 100 becomes 70, then 49, then 34.
        activeLineColor = c.darker().darker().darker();
    }

  /**
   *****************************************************************************
   * setPassiveColor()
   * <p>
   * This method will set the color for the header when it is not in focus.  The 
   * line color for the title is set accordingly.
   *
   * @param Color  New color that will be used for not in focus color
   *
   *****************************************************************************
   */

    public void setPassiveColor(java.awt.Color c) {
        passiveColor = c;
        // This takes three brighter steps and then one darker step. For example, a channel of 100
        // goes to 142, then 202, then 255 (capped), and back down to 178.
        passiveLineColor= c.brighter().brighter().brighter();
        passiveLineColor = passiveLineColor.darker();
    }

  /**
   *****************************************************************************
   * setLabel()
   * <p>
   * This method will change the title of the layer.
   *
   * @param String  The new title of the layer
   *
   *****************************************************************************
   */

    public void setLabel(String s) {
        int prefH;

        // There is nothing to relabel when the panel was built with a null header.
        if (header == null) {
            return;
        }

        // Only a JLabel header, including the built-in one, takes the text. A custom header is
        // just resized.
        if (header instanceof javax.swing.JLabel) {
            ((javax.swing.JLabel)header).setText(s);
        }

        // This is the height before the resize. Revalidate only when the header change altered the
        // panel's preferred height.
        prefH = getPreferredSize().height;
        // The header is 23 pixels tall with a title and 10 without, the same rule the titled
        // constructor uses. A parent is required, since the width is taken from it.
        if (s != null && s.length() > 0) {
            header.setSize(new java.awt.Dimension( getParent().getSize().width, 23));
            header.setPreferredSize(new java.awt.Dimension( 100, 23));
            header.setMinimumSize(new java.awt.Dimension( 100, 23));
        } else {
            header.setSize(new java.awt.Dimension( getParent().getSize().width, 10));
            header.setPreferredSize(new java.awt.Dimension( 100, 10));
            header.setMinimumSize(new java.awt.Dimension( 100, 10));
        }

        if (prefH != getPreferredSize().height) {
            revalidate();
        }
        if (header != null) header.repaint();
    }

  /**
   *****************************************************************************
   * getHeader()
   * <p>
   * This method will return the header panel for this layer.
   *
   * @return The title panel for this layer
   *
   *****************************************************************************
   */

    public javax.swing.JComponent getHeader() {
        return header;
    }

  /**
   *****************************************************************************
   * getView()
   * <p>
   * This method will return the main view panel of this component.
   *
   * @return Main panel for this component
   *
   *****************************************************************************
   */

    public javax.swing.JComponent getView() {
        return view;
    }

  /**
   *****************************************************************************
   * setActive()
   * <p>
   * This method will activate this layer.
   *
   * @param boolean
   *
   *****************************************************************************
   */

    public void setActive(boolean active) {
        this.active = active;
        if (view instanceof javax.swing.JScrollPane) {
          ((javax.swing.JScrollPane)view).getViewport().getView();
        }
        // An active layer holds its view in the center. An inactive one drops it, so only the
        // header stays visible in the stack. The view must not be null.
        if (active) {
          if (view.getParent() != this) {  // it could already be a child
            add("Center", view);
          }
          if (header != null) header.setBackground(activeColor);
          if (header != null) header.setForeground(activeLineColor);

          if (getBorder() instanceof ZoomLayerBorder) {
            ((ZoomLayerBorder)getBorder()).setColor(activeColor);
          }
        } else {
          if (header != null) header.setBackground(passiveColor);
          if (header != null) header.setForeground(passiveLineColor);

          if (getBorder() instanceof ZoomLayerBorder) {
            ((ZoomLayerBorder)getBorder()).setColor(passiveColor);
          }

          if (view.getParent() == this) {  // only if it is still a child
            remove(view);
          }
        }

        // The panel and its view both take the active or passive color.
        setBackground(active ? activeColor : passiveColor);
        view.setBackground(active ? activeColor : passiveColor);

    }

  /**
   *****************************************************************************
   * isActive()
   * <p>
   * This method will return if this panel is active or not.
   *
   * @return boolean
   *
   *****************************************************************************
   */

    public boolean isActive() { 
      return active;
    }

  /**
   *****************************************************************************
   * requestFocus()
   * <p>
   * This method will pass the focus on to the next component.
   *
   *****************************************************************************
   */

    public void requestFocus() {
      // The panel itself never takes focus; a request is handed on to the next component.
      transferFocus();
    }

  /**
   *****************************************************************************
   * isOpaque()
   * <p>
   * This method is used for the transparency of the component.
   *
   * @return boolean
   *
   *****************************************************************************
   */

    public boolean isOpaque() {
      // JPanel does not fill the background here; the border paints the visible fill.
      return false;
    }

  /**
   *****************************************************************************
   *  getUserObject()
   * <p>
   *  This method will return the user object that was set with the zoom.
   *
   * @return Object
   *
   *****************************************************************************
   */

  public Object getUserObject() {
    return userObject;
  }

  /**
   *****************************************************************************
   *  setUserObject()
   * <p>
   *  This method will set the user object for this class.
   *
   * @param Object
   *
   *****************************************************************************
   */

  public void setUserObject(Object obj) {
    userObject = obj;
  }

  /**
   *****************************************************************************
   *  getZoomMaster()
   * <p>
   *  This method will return the zoom master for this zoom.
   *
   * @return ZoomMaster
   *
   *****************************************************************************
   */

  public ZoomMaster getZoomMaster() {
    // Only a direct ZoomMaster parent counts; any other parent gives null.
    if (getParent() instanceof ZoomMaster) {
      return((ZoomMaster)getParent());
    }
    return null;
  }

  /**
   *****************************************************************************
   *  setDefaultLabelBorder()
   * <p>
   *  This method is used to set the default label border.  It is static so all 
   *  zoom panels will have the same layout
   *
   * @param Border
   *
   *****************************************************************************
   */

  public static void setDefaultLabelBorder(javax.swing.border.Border  newBorder) {
    // This is read only when a label is built, so existing layers keep their border. Null leaves
    // new labels with their default border.
    ZoomLayerPanel.defaultLabelBorder = newBorder;
  }

  /**
   *****************************************************************************
   *  getDefaultLabelBorder()
   * <p>
   *  This method is used to get the default label border.  It is static so all 
   *  zoom panels will have the same layout
   *
   * @return Border
   *
   *****************************************************************************
   */

  public static javax.swing.border.Border getDefaultLabelBorder() {
    return(ZoomLayerPanel.defaultLabelBorder);
  }

   /**
    *  ZoomLayerPanel()
    * <p>
    *  Main constructor of the class.  It will create the zoom panel and the 
    * header layer.
    *
    * @param String  The title of the header panel.
    * @param javax.swing.JComponent  The component that will be in the center of the layer.
    *
    */

    public ZoomLayerPanel(String label, javax.swing.JComponent view) {
        this.view = view;
        // The Metal look-and-feel scroll pane border is swapped for a raised bevel; other borders
        // are kept.
        if (view instanceof javax.swing.JScrollPane &&
            view.getBorder() instanceof javax.swing.plaf.metal.MetalBorders.ScrollPaneBorder) {
          view.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        }
        setLayout(new java.awt.BorderLayout());
        add("Center", view);
        header = new LayerLabel(this, label);
        header.setForeground(new java.awt.Color((float)0.2,(float)0.4,(float)0.4));
        header.setRequestFocusEnabled(false);
        if (label != null && label.length() > 0) {
            header.setPreferredSize(new java.awt.Dimension(100, 23));
            header.setMinimumSize(new java.awt.Dimension(100, 23));
        } else {
            header.setPreferredSize(new java.awt.Dimension(100, 10));
            header.setMinimumSize(new java.awt.Dimension(100, 10));
        }
        add("North", header);

        // getNewLayerBorder always returns a ZoomLayerBorder, so the cast below holds.
        setBorder(ZoomMaster.getNewLayerBorder());
        ((ZoomLayerBorder)getBorder()).setColor(activeColor);
        setBackground(view.getBackground());
        setRequestFocusEnabled(false);
    }

   /**
    * ZoomLayerPanel()
    * <p>
    * Main constructor of the class.  It will create the zoom panel and the 
    * header layer.
    *
    * @param javax.swing.JComponent  Panel for the header.
    * @param javax.swing.JComponent  The component that will be in the center of the layer.
    *
    */

    public ZoomLayerPanel(javax.swing.JComponent header, javax.swing.JComponent view) {
        // The header may be null, and the panel then shows only the view. Unlike the titled
        // constructor, no border color is set here.
        this.view = view;
        this.header = header;
        setLayout(new java.awt.BorderLayout());
        add("Center", view);
        if (header != null) header.setRequestFocusEnabled(false);
        if (header != null) add("North", header);
        setBorder(ZoomMaster.getNewLayerBorder());
        setBackground(view.getBackground());
    }


   /**
    * LayerLabel
    * <p>
    * This is a private class that is used to display the title text for the 
    * header of the layer.
    *
    */

   private static class LayerLabel extends javax.swing.JLabel {
        /*
         *  Text displayed in the header panel
         */
         private String text;

        /*
         *  Owner of the label object
         */
          private final ZoomLayerPanel owner;

       /**
        *****************************************************************************
        *  isFocusTraversable()
        * <p>
        *  This method is used to return if the component can receive focus.
        *
        * @return boolean
        *
        *****************************************************************************
        */

        public boolean isFocusTraversable() {
          // The title never takes keyboard focus.
          return false;
        }

      /**
       *****************************************************************************
       *  paint()
       * <p>
       *  This is the paint routine for the component.
       *
       * @param Graphics
       *****************************************************************************
       */

      public void paint(java.awt.Graphics g) {
        // The title is drawn twice, light and then dark one pixel down and right, for an embossed
        // look. Colors follow the owner's active state. Super is not called, so JLabel's own text
        // and icon are never painted. Baselines 13 and 14 fit the 23-pixel header.
        java.awt.Insets insets = new java.awt.Insets(0,0,0,0);
        // Only the left inset is used, as the x position of the text.
        if (getBorder() != null) insets = getBorder().getBorderInsets(this);
        String s = getText();
        if (s == null) {
          s = "";
        }

        // The hints are saved and put back at the end, so other painting with this Graphics is
        // unaffected.
        java.awt.RenderingHints oldRH = ((java.awt.Graphics2D)g).getRenderingHints();
        java.awt.RenderingHints rh = new java.awt.RenderingHints(java.awt.RenderingHints.KEY_ANTIALIASING,
                                                               java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        rh.add(new java.awt.RenderingHints(java.awt.RenderingHints.KEY_FRACTIONALMETRICS,
                                           java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON));
        ((java.awt.Graphics2D)g).setRenderingHints(rh);

  
        g.setFont(owner.ft);
        g.setColor(owner.active ? java.awt.Color.white : java.awt.Color.lightGray);
        g.drawString(s, insets.left, 13);
        g.setColor(owner.active ? new java.awt.Color(32,32,64) : java.awt.Color.darkGray);
        g.drawString(s, insets.left+1, 14);

        ((java.awt.Graphics2D)g).setRenderingHints(oldRH);
    }


     /**
      *****************************************************************************
      * getText()
      * <p>
      * This method will return the title text of the layer
      *
      * @return String - returns the title text
      *
      *****************************************************************************
      */

     public String getText() {
        return text;
     }

     /**
      *****************************************************************************
      * setText()
      * <p>
      * This method is used to set the title text of the layer.
      *
      * @param String  New title text
      *
      *****************************************************************************
      */

     public void setText(String t) {
       // This stores the title for paint; JLabel's own text is left unchanged.
       text = t;
     }

      private LayerLabel(ZoomLayerPanel owner, String t) {
        this.owner = owner;
        text = "";
        text = t;
        // The shared default is read at construction time; null keeps the label's own border.
        if (defaultLabelBorder != null) {
          setBorder(defaultLabelBorder);
        }
      }

   }

}
