package org.elrobex.gui.app;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.elrobex.gui.util.DialogPanel;
import org.elrobex.gui.xform.XComponent;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XPad editor window: the document's form above, its XML source below. Started from main, it
 * opens the files named on the command line, or a new document of the first type.
 */
public class XPad extends XMLEditorFrame {

  static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

  /**
   * There is one source area. It sits in the active window and shows that window's document.
   */
  static JTextArea xmlArea = new JTextArea();

  Document document;
  ZoomMaster zoomer = new ZoomMaster();
  private XPadToolBar toolbar = new XPadToolBar(this);
  private JScrollPane sourceScroller = new JScrollPane();


  public JToolBar getJToolBar() {
    return toolbar;
  }

  /**
   * The new document is shown through its form, unedited, and from then on its changes can be
   * undone.
   */
  public void setDocument(Document document) {
    this.document = document;
    new XPadFormLoader(this).run();
    setEdited(false);
    if (document instanceof XMLDocument)
      ((XMLDocument) document).setTrackingModifications(true);
    showSource();
  }

  /**
   * Text that is not XML leaves the pad as it was and is reported as an IOException.
   */
  public void read(InputStream input, Element config) throws IOException {
    read(input);
  }

  /**
   * The document type's name is the window's title until the document has a file.
   */
  public void configure(Element config) {
    setTitle(XMLUtil.getAttribute(config, "name"));
  }

  /**
   * Moves the source area into this window and shows this window's document in it.
   */
  void showSource() {
    sourceScroller.setViewportView(xmlArea);
    xmlArea.setText((document != null) ? xmlDriver.toPrettyXmlString(document) : "");
    xmlArea.setCaretPosition(0);
  }

  /**
   * An edited document is closed only once the user agrees to drop the changes.
   */
  void close() {
    if (isEdited()) {
      DialogPanel dialog = new DialogPanel(this, "Close",
        new JLabel("<html>The document has changes that are not saved.<br>Close it anyway?</html>"));
      if (!dialog.run(400, 150))
        return;
    }
    dispose();
  }

  private class SaveAction extends AbstractAction {
    private boolean askForName;

    public void actionPerformed(ActionEvent event) {
      String fileName = app.getFileName(XPad.this);
      if (askForName || fileName == null) {
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        if (chooser.showSaveDialog(XPad.this) != JFileChooser.APPROVE_OPTION)
          return;
        fileName = chooser.getSelectedFile().getPath();
      }
      try {
        app.save(XPad.this, fileName);
      } catch (IOException ex) {
        DialogPanel.showError("<html>Cannot save " + fileName + ":<br>" + ex.getMessage() + "</html>");
      }
    }

    SaveAction(boolean askForName) {
      this.askForName = askForName;
    }
  }

  private class CloseAction extends AbstractAction {
    public void actionPerformed(ActionEvent event) {
      close();
    }
  }

  private class TipAction extends AbstractAction {
    public void actionPerformed(ActionEvent event) {
      new TipPanel(app).run(XPad.this);
    }
  }

  private class WindowHandler extends WindowAdapter {
    public void windowClosing(WindowEvent event) {
      close();
    }

    public void windowClosed(WindowEvent event) {
      app.unregisterEditor(XPad.this);
    }

    public void windowActivated(WindowEvent event) {
      showSource();
    }
  }

  public XPad() {
    toolbar.setFloatable(false);
    xmlArea.setEditable(false);
    JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, zoomer, sourceScroller);
    splitter.setResizeWeight(0.7);
    getContentPane().add("North", toolbar);
    getContentPane().add("Center", splitter);

    String[] types = app.getDocumentTypes();
    addFileNewMenu("^File|^New");
    if (types.length > 0)
      addAction(null, app.new NewAction(types[0]), toolbar, "new", "New " + types[0]);
    addAction("^File|^Open...", 'o', app.new OpenAction(null), toolbar, "open", "Open a file");
    addAction("^File|^Save", 's', new SaveAction(false), toolbar, "save", "Save");
    addAction("^File|Save ^As...", new SaveAction(true));
    addAction("^File|^Close", new CloseAction());
    addMenuSeparator("^File");
    manageFileHistory("^File");

    addAction("^Help|^Tip of the Day", new TipAction());
    JCheckBoxMenuItem helpItem =
      app.getProperties().getPropertyCheckBoxMenuItem("app.help", "Show Field Help", true);
    helpItem.addActionListener(new XPadHelpToggleListener(this, helpItem));
    XComponent.setHelpEnabled(helpItem.isSelected());
    getMenu("^Help", true).add(helpItem);

    addAction(new XPadNoOpAction1(this));
    addAction(new XPadNoOpAction2(this));
    addAction(new XPadNoOpAction3(this));

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowHandler());
    setSize(800, 650);
    app.getProperties().trackWindowBounds(this, "xpad.bounds");
  }

  /**
   * Shows the tip of the day at start while "app.tips" is true.
   */
  private static class Starter implements Runnable {
    private String[] files;

    public void run() {
      Application app = Application.getApplication();
      app.start(files);
      if (app.getProperties().getBooleanProperty("app.tips", true))
        new TipPanel(app).run();
    }

    Starter(String[] files) {
      this.files = files;
    }
  }

  /**
   * Opens the files named, or a new document of the first type, and ends with the last window.
   */
  public static void main(String[] args) throws Exception {
    SwingUtilities.invokeAndWait(new Starter(args));
    Application.getApplication().waitForStop();
    System.exit(0);
  }
}
