package org.elrobex.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Similar to the JOptionPane, this class is used to present various
 * Swing components as a panel inside a modal dialog with OK and Cancel buttons.
 *
 * Examples:
 * <PRE>
 * new DialogPanel(new JLabel("Hello")).run();
 * // does the same thing as
 * DialogPanel.showError("Hello");
 *
 * DialogPanel panel = new DialogPanel();
 * panel.setContentComponent(new JButton("Hello"));
 * if(panel.run()){
 *   panel.setContentComponent(new JLabel("Okay"));
 *   panel.run();
 * }
 * </PRE>
 */
public class DialogPanel extends JPanel {
  private final static String DEFAULT_TITLE = "Dialog Panel";
  /**
   * The screen size is read once when the class loads. Later resolution changes do not affect the
   * centring in run(int, int).
   */
  private static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  private JDialog dialog;

  private boolean dialogWasCancelled = false;

  private JPanel buttonPanel;
  private JPanel southPanel;
  protected AbstractButton okayButton;
  protected AbstractButton cancelButton;

  JComponent contentComponent;

  private String title;

  public Component parentFrameComponent = null;


  /**
   * Call this method to show the DialogPanel with a size of 300x400.
   * @return true if OK button was pressed, false if the CANCEL button
   * was pressed
   */
  public boolean run(){
      // The content's preferred size is read but always replaced, so the dialog opens at 300x400.
      // contentComponent must be non-null here.
      Dimension prefSize = contentComponent.getPreferredSize();
      prefSize.width = 300;
      prefSize.height = 400;
      return run(prefSize.width, prefSize.height);

  }

  /**
   * Calling this method will make the size big enough to show
   * the specified width and height
   * @param w the desired minimum width
   * @param h the desired minimum height
   * @return true if the action was confirmed
   */
  public boolean run(int w, int h){
    // This centres the dialog on the screen. For example, on a 1280x1024 screen with w=300 and
    // h=400, x=490 and y=312.
    int x = (screenSize.width - w) / 2;
    int y = (screenSize.height - h) / 2;

    if(parentFrameComponent != null){
        Window win = SwingUtilities.windowForComponent(parentFrameComponent);
        // The position is offset by 50,50 from the parent's top-left only when the parent's window
        // is a JDialog. For a parent Frame the dialog stays centred on the screen.
        if(win instanceof JDialog){
            x = win.getBounds().x + 50;
            y = win.getBounds().y + 50;
        }
    }

    return run(x, y, w, h);
  }

  /**
   * Call this method to keep the original placement of the DialogPanel.
   * This method is useful only if DialogPanel is packaged within another panel.&nbsp;
   * Failure to set the bounds can leave it stuck at (0,0).
   * @return true if user clicked "OK"
   */
  public boolean run(Rectangle r){
    return run(r.x, r.y, r.width, r.height);
  }
  /**
   * This method allows you to set your own location for the DialogPanel
   * panel
   * @return true if user clicked "OK"
   */
  public boolean run(int x, int y, int w, int h){
    // This is reset first so a cancel from an earlier run does not leak into this result.
    dialogWasCancelled = false;

    Frame frame = null;
    // Find the frame that owns the dialog
    if(parentFrameComponent instanceof Frame){
        frame = (Frame)parentFrameComponent;
    }else if(parentFrameComponent != null){
        Window win = SwingUtilities.windowForComponent(parentFrameComponent);
        if(win instanceof Frame){
            frame = (Frame)win;
        }
    }

    // frame stays null when there is no parent or the parent is not in a Frame, which gives an
    // ownerless dialog. A new JDialog is created on every run.
    dialog = new JDialog(frame);
    // The window's close button is routed through WindowTracker to cancel(), so closing the window
    // counts as Cancel.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowTracker(this));
    dialog.getContentPane().add("Center", this);
    dialog.setBounds(x, y, w, h);
    dialog.setTitle(title);
    // Modality makes show() block until okay() or cancel() hides the dialog. The return value is
    // read only after that.
    dialog.setModal(true);

    dialog.show();
    dialog.dispose();

    // The dialog is disposed and cleared so that okay() or cancel() called after run returns only
    // set the flag and do not touch a finished dialog.
    dialog = null;

    return !dialogWasCancelled;
  }

  /**
   * Static nested class that holds the panel explicitly; any window close request is treated as
   * Cancel.
   */
  private static class WindowTracker extends WindowAdapter {
      private final DialogPanel panel;

      public void windowClosing(WindowEvent e){
        panel.cancel();
      }

      WindowTracker(DialogPanel panel){
        this.panel = panel;
      }
  }

  private class FocusTracker implements Runnable, FocusListener {
      public void run(){
        if(dialog == null || !dialog.isVisible()){

          return;
        }

        Component comp = dialog.getFocusOwner();
        if(comp != null){
          if(comp instanceof JTextField){
            ((JTextField)comp).addActionListener(okayAction);
          }
          comp.addFocusListener(this);
        }
      }

      public void focusGained(FocusEvent event){

      }
      public void focusLost(FocusEvent event){
        Component comp = event.getComponent();
        if(comp instanceof JTextField){
          ((JTextField)comp).removeActionListener(okayAction);
        }
      }

  }

  public static void showError(String message){
    new DialogPanel(new JLabel(message)).run();
  }

  /**
   * Call this metod to set the contentComponent of this dialog panel
   * @param contentComponent the component to display in this frame
   */
  public void setContentComponent(JComponent contentComponent){
    // The previous content is removed before replacement. Passing null leaves the centre empty.
    if(this.contentComponent != null){
      remove(this.contentComponent);
    }

    this.contentComponent = contentComponent;

    if(contentComponent == null){
      return;
    }

    add("Center", contentComponent);

    /*
      Invalidate any escape/enter bindings that might exist deep
      in the component we added.
    */
    contentComponent.unregisterKeyboardAction(KeyStroke.getKeyStroke('\33', 0));
    // Escape is bound WHEN_IN_FOCUSED_WINDOW, so it cancels wherever focus is in the dialog. Enter
    // below is bound only while focus is inside the content.
    contentComponent.registerKeyboardAction(cancelAction,
      KeyStroke.getKeyStroke('\33', 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    contentComponent.unregisterKeyboardAction(KeyStroke.getKeyStroke('\n', 0));
    contentComponent.registerKeyboardAction(okayAction,
      KeyStroke.getKeyStroke('\n', 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }



  /**
    * Designed to be triggered by an action event when a specific
    * mouse event occurs, this method tells the dialog that the "OK"
    * button was pressed.
    */
  public void okay(){
    // When no dialog is showing, only the flag changes.
    dialogWasCancelled = false;
    if(dialog != null){
      dialog.setVisible(false);
    }
  }

  /**
    * Designed to be triggered by an action event when a specific
    * mouse event occurs, this method tells the dialog that the "CANCEL"
    * button was pressed.
    */
  public void cancel(){
    // When no dialog is showing, only the flag changes.
    dialogWasCancelled = true;
    if(dialog != null){
      dialog.setVisible(false);
    }
  }

  /**
   * Enable/disable the okay button
   */
  public void setOkayEnabled(boolean enabled){
    if(okayButton != null){
      okayButton.setEnabled(enabled);
    }
  }
  public void setCancelEnabled(boolean enabled){
    if(cancelButton != null){
      cancelButton.setEnabled(enabled);
    }
  }

  /**
   * Add an OPTION button to the dialog panel.  This may be useful
   * for creating action items other than "OK" and "Cancel" to be
   * used in a dialog.
   * @param optionButton another action button
   */
  public void addOptionButton(JButton optionButton){
    // Cancel is removed and added again so that it stays last and the option button appears just
    // before it.
    buttonPanel.remove(cancelButton);
    buttonPanel.add(optionButton);
    buttonPanel.add(cancelButton);
  }

  /**
   * Set the OKAY button (which is "Okay" by default).  If
   * button is null, then no button appears in the line up.
   * @param button another action button
   */
  public void setOkayButton(AbstractButton button){
      if(okayButton!=null){
            buttonPanel.remove(okayButton);
        }
        okayButton = button;
        if(okayButton!=null){
            okayButton.addActionListener(okayAction);
            // Index 0 keeps the Okay button first in the row.
            buttonPanel.add(okayButton, 0);
        }
  }
  /**
   * Set the CANCEL button (which is "Cancel" by default).  If
   * button is null, then no button appears in the line up.
   * @param button another action button
   */
  public void setCancelButton(AbstractButton button){
        if(cancelButton!=null){
            buttonPanel.remove(cancelButton);
        }
        cancelButton = button;
        if(cancelButton!=null){
            cancelButton.addActionListener(cancelAction);
            // Index 1 places Cancel second. The button panel must already hold at least one
            // component, or the add fails.
            buttonPanel.add(cancelButton, 1);
        }
  }

  /**
   * Use this method to access the button panel in case you want to
   * customize the look of the panel
   * @return A reference to the button panel in use
   */
  public JPanel getButtonPanel(){
    return buttonPanel;
  }

  /**
   * Use this method to access the sourth panel in case you want to
   * customize the look of the write-in panel.&nbsp;  By default it
   * only holds the button panel.
   * @return A reference to the south panel in use
   */
  public JPanel getSouthPanel(){
    return southPanel;
  }

  /**
   * This is an instance field, so it is initialised before the constructor body registers it.
   */
  private AbstractAction okayAction = new AbstractAction(){
      public void actionPerformed(ActionEvent event){
        // A press of the Okay button itself always confirms, wherever the focus is.
        if(event != null && event.getSource() == okayButton){
          okay();
          return;
        }
        Window window = SwingUtilities.windowForComponent(contentComponent);

        // Enter confirms only when focus is on a text field or the Okay button. With focus
        // elsewhere, Enter does nothing. contentComponent must be inside a window.
        if(window.getFocusOwner() instanceof JTextField ||
            window.getFocusOwner() == okayButton){
          okay();
        }
      }
  };
  /**
   * Unlike okayAction, this cancels regardless of which component has focus.
   */
  private AbstractAction cancelAction = new AbstractAction(){
      public void actionPerformed(ActionEvent event){
        cancel();
      };
  };

  /**
    Creates a dialog panel with the default title and no content.
  */
  public DialogPanel(){
    this(null, null, null);
  }
  /**
    @param title The title for the dialog frame
  */
  public DialogPanel(String title){
    this(null, title, null);
  }
  /**
    @param contentComponent The primary component used in the dialog panel
  */
  public DialogPanel(JComponent contentComponent){
    this(null, null, contentComponent);
  }
  /**
    @param title The title for the dialog frame
    @param contentComponent The primary component used in the dialog panel
  */
  public DialogPanel(String title, JComponent contentComponent){
    this(null, title, contentComponent);
  }
  /**
    @param parentFrameComponent The component (e.g., a JFrame or JTextArea)
    of a parent component used to center the frame
    @param title The title for the dialog frame
    @param contentComponent The primary component used in the dialog panel
  */
  public DialogPanel(Component parentFrameComponent, String title,
    JComponent contentComponent) {

    this.parentFrameComponent = parentFrameComponent;

    this.title = title;
    if(this.title == null){
        this.title = DEFAULT_TITLE;
    }
    // Panel-level bindings make Enter and Escape work even when no content component is set.
    registerKeyboardAction(okayAction, KeyStroke.getKeyStroke('\n', 0),
                           WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke('\33', 0),
                           WHEN_IN_FOCUSED_WINDOW);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(cancelAction);

    okayButton = new JButton("Okay");
    okayButton.addActionListener(okayAction);

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(okayButton);
    buttonPanel.add(cancelButton);

    setLayout(new BorderLayout());
    // Content goes to BorderLayout "Center" and the buttons to "South", so their relative order
    // here does not affect layout.
    setContentComponent(contentComponent);
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    southPanel.add("Center", buttonPanel);
    add("South", southPanel);
    setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED),
                                 new EmptyBorder(2, 2, 0, 2)));
  }
}
