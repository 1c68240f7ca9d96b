/*
 * Shows a dialog of HTML tips read from the application's tips/tip elements, one at a time, with
 * Next, Previous and Close buttons and a startup checkbox. The constructor builds the layout,
 * loads the tip texts and restores the last shown index from the app.tips.index property. The run
 * methods open the dialog, and nextAction advances before the first display, so the stored index
 * names the tip shown most recently. Both navigation actions wrap around the list and write the
 * new index back to the properties straight away.
 */
package org.elrobex.gui.app;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.elrobex.gui.util.DialogPanel;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Node;

public class TipPanel extends JPanel {

    private JButton nextButton;
    private JButton previousButton;
    private JButton closeButton;
    private JPanel topPanel;
    private JPanel bottomPanel;
    JEditorPane tipsArea;
    private JScrollPane tipsAreaScroller;
    DialogPanel dialogPanel;
    private JLabel label;
    JLabel numLabel;

    String[] tips = new String[0];
    /**
     * Minus one means no tip shown yet, so the first nextAction lands on index 0.
     */
    int tipIndex = -1;
    ApplicationProperties properties;


    public void run() {
  run(null, "Tip of the Day");
    }

    public void run(Frame frame) {
  run(frame, "Tip of the Day");
    }

    public void run(Frame frame, String title) {
  // With no tips the method returns before any dialog is created.
  if (tips.length < 1) return;
  label.setText(title);
  // Advancing here shows the tip after the one stored last time: with 5 tips and a stored index of
  // 4, the index becomes 5 and wraps to 0.
  nextAction.actionPerformed(null);
  dialogPanel = new DialogPanel(frame, "Tip of the Day", this);
  // the panel brings its own buttons, so the dialog's button row is removed
  dialogPanel.getSouthPanel().getParent().remove(dialogPanel.getSouthPanel());
  dialogPanel.run(450, 350);
    }


    public TipPanel(Application app) {
    
  properties = app.getProperties();
  label = new JLabel();
  label.setFont(new Font("Serif", Font.PLAIN, 24));
  label.setBorder(new EmptyBorder(0, 0, 5, 0));
  numLabel = new JLabel();
  numLabel.setFont(new Font("Serif", Font.PLAIN, 24));
  numLabel.setBorder(new EmptyBorder(0, 0, 5, 0));
  tipsArea = new JEditorPane();
  tipsArea.setContentType("text/html");
  tipsArea.setFont(new Font("Serif", Font.PLAIN, 16));
  tipsArea.setBorder(new EmptyBorder(5, 5, 5, 5));
  tipsArea.setEditable(false);
  tipsAreaScroller = new JScrollPane(tipsArea);

  nextButton = new JButton("Next");
  nextButton.addActionListener(nextAction);
  previousButton = new JButton("Previous");
  previousButton.addActionListener(previousAction);
  closeButton = new JButton("Close");
  closeButton.addActionListener(closeAction);
  // Pressing Enter while the Close button has focus closes the dialog as a click would.
  closeButton.registerKeyboardAction(closeAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);
  JCheckBox showTipsBox = properties.getPropertyCheckBox("app.tips", "Show tips at startup", true);
  // When app.tips has never been stored, the box starts checked.
  if (properties.getProperty("app.tips") == null)
      showTipsBox.setSelected(true);

  JPanel panel = new JPanel();
  panel.setLayout(new BorderLayout());
  panel.add("East", closeButton);
  panel.add("Center", nextButton);
  panel.add("West", previousButton);

  topPanel = new JPanel();
  topPanel.setLayout(new BorderLayout());
  topPanel.add("West", label);
  topPanel.add("East", numLabel);
  bottomPanel = new JPanel();
  bottomPanel.setLayout(new BorderLayout());
  bottomPanel.add("East", panel);
  bottomPanel.add("West", showTipsBox);
  bottomPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
  setLayout(new BorderLayout());
  add("South", bottomPanel);
  add("Center", tipsAreaScroller);
  add("North", topPanel);
  setBorder(new EmptyBorder(5, 10, 10, 10));

  Node[] tipElements = XMLUtil.select(app, "tips/tip");
  tips = new String[tipElements.length];
  for (int i = 0; i < tipElements.length; i++) {
      // Each tip's text is trimmed and later shown as HTML in tipsArea.
      tips[i] = String.valueOf(XMLUtil.getStringValue(tipElements[i])).trim();
  }

  // A stored value that is not a number leaves tipIndex at -1, so the first tip is shown.
  try {
      String index = properties.getProperty("app.tips.index");
      if (index != null)
    tipIndex = Integer.parseInt(index);
  }
  catch (Exception e) {}
    }


    public AbstractAction nextAction = new AbstractAction() {
  public void actionPerformed(ActionEvent event) {
      tipIndex++;
      // Wraps past the end: a stored index of 10 with 3 tips becomes 11 and then 0.
      if (tipIndex >= tips.length) tipIndex = 0;
      properties.setProperty("app.tips.index", "" + tipIndex);
      // This guard keeps an empty list or a negative stored index from reaching the array, and in
      // that case nothing is displayed.
      if (tipIndex >= 0 && tipIndex < tips.length) {
    tipsArea.setText(tips[tipIndex]);
    // Moves the caret back to the start so a long tip opens at its top.
    tipsArea.setCaretPosition(0);
    // The counter is one-based, for example "3 of 7" for index 2.
    numLabel.setText((tipIndex + 1) + " of " + tips.length);
      }
  }
    };

    public AbstractAction previousAction = new AbstractAction() {
  public void actionPerformed(ActionEvent event) {
      tipIndex--;
      // Stepping back from the first tip goes to the last one. With no tips this gives -1, which
      // the guard below skips.
      if (tipIndex < 0) tipIndex = tips.length - 1;
      properties.setProperty("app.tips.index", "" + tipIndex);
      if (tipIndex >= 0 && tipIndex < tips.length) {
    tipsArea.setText(tips[tipIndex]);
    tipsArea.setCaretPosition(0);
    numLabel.setText((tipIndex + 1) + " of " + tips.length);
      }
  }
    };

    public AbstractAction closeAction = new AbstractAction() {
  public void actionPerformed(ActionEvent event) {
      dialogPanel.okay();
  }
    };
}
