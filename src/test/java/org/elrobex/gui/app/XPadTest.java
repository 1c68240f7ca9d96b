/*
 * Drives the XPad editor end to end through Application: starting it, opening files through its
 * file chooser, editing through the form view, saving, the tip dialog, field help, and a restart
 * from a separate configuration. Modal dialogs block the event thread, so each test that opens one
 * first starts a helper thread (choose, answerDialog or an inline one) that waits for the dialog
 * and answers it. The test then fires the action with onEdt and joins the helper. Tests share the
 * one Application from getApplication and its properties file in the user's home. closeAll
 * disposes every XPad after each test so that pads() sees only the windows the next test opens.
 */
package org.elrobex.gui.app;

import static org.elrobex.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import org.elrobex.gui.xform.XComponent;
import org.elrobex.gui.xform.XForm;
import org.elrobex.gui.xform.XTextField;
import org.elrobex.util.TextFile;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * XPad as its user runs it: through Application's start, its menus, dialogs and properties file.
 */
public class XPadTest {

    /**
     * A minimal form document with a caption and one text field bound to name;
     * openEditSaveAndHistory changes its caption through the first component of the form view.
     */
    static final String FORM = "<form>\n  <caption>Contacts</caption>\n  <components>\n"
        + "    <textfield ref=\"name\">\n      <caption>Name:</caption>\n    </textfield>\n  </components>\n</form>\n";

    @After
    public void closeAll() throws Exception {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i] instanceof XPad && frames[i].isDisplayable()) {
                final XPad pad = (XPad) frames[i];
                // Edited is cleared before dispose so that a pad left with changes goes without
                // any answer being needed.
                onEdt(new Runnable() { public void run() { pad.setEdited(false); pad.dispose(); } });
            }
        // Lets queued window events finish before the next test counts pads.
        flush();
    }

    static XPad[] pads() {
        Vector v = new Vector();
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i] instanceof XPad && frames[i].isShowing()) v.addElement(frames[i]);
        XPad[] a = new XPad[v.size()];
        v.copyInto(a);
        return a;
    }

    static JMenuItem menuItem(XPad pad, String menu, String text) {
        JMenu m = pad.getMenu(menu, false);
        for (int i = 0; i < m.getItemCount(); i++)
            if (m.getItem(i) != null && text.equals(m.getItem(i).getText())) return m.getItem(i);
        return null;
    }

    static XForm form(XPad pad) {
        // Walks from the zoomer's top layer through its scroll pane to the XForm that shows the
        // document; a different layering would fail here with a ClassCastException.
        return (XForm) ((JScrollPane) pad.zoomer.getTopLayer().getView()).getViewport().getView();
    }

    /** Waits for the file chooser and approves this file. */
    static Thread choose(final File file) {
        Thread t = new Thread() {
            public void run() {
                try {
                    JDialog d = null;
                    // Polls every 50 ms for up to 200 tries, about ten seconds, the same wait
                    // answerDialog uses.
                    for (int i = 0; i < 200 && (d = visibleDialog()) == null; i++) Thread.sleep(50);
                    final JFileChooser chooser = (JFileChooser) find(d.getContentPane(), JFileChooser.class);
                    // Selecting and approving run on the event thread; approveSelection closes the
                    // modal chooser, which lets the action blocked on the event thread go on.
                    onEdt(new Runnable() { public void run() { chooser.setSelectedFile(file); chooser.approveSelection(); } });
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        t.start();
        return t;
    }

    static void click(final JMenuItem item) throws Exception {
        onEdt(new Runnable() { public void run() { item.doClick(); } });
    }

    // The start opens a window with its menus on a new document of the first type.
    @Test
    public void startOpensNewFormWithMenus() throws Exception {
        final Application app = Application.getApplication();
        // Because onEdt waits for start, the window is expected to be showing by the time pads()
        // runs.
        onEdt(new Runnable() { public void run() { app.start(new String[0]); } });
        XPad pad = pads()[0];
        assertEquals("Form", pad.getTitle());
        assertEquals("New Form", XMLUtil.getStringValue(pad.getDocument().getDocumentElement(), "caption"));
        assertNotNull(menuItem(pad, "File", "Open..."));
        assertNotNull(pad.getMenu("Help", false));
        assertTrue(pad.getJToolBar().getComponentCount() >= 3);
        // xmlArea is static on XPad and holds the source of the document just shown; the index is
        // above 0 because the caption is not the first thing in that text.
        assertTrue(XPad.xmlArea.getText().indexOf("<caption>New Form</caption>") > 0);
        assertFalse(pad.isEdited());
        // start is expected to have written .xpad.xml in the user's home, the file that later
        // tests read and change.
        assertTrue(new File(System.getProperty("user.home"), ".xpad.xml").isFile());

        // New from the menu opens a second window instead of replacing the first.
        click(menuItem(pad, "File", "New"));
        assertEquals(2, pads().length);
    }

    // Open, edit through the form, save and save as; the history follows.
    @Test
    public void openEditSaveAndHistory() throws Exception {
        Application app = Application.getApplication();
        final String path = writeFile("contacts-form.xml", FORM);
        Thread t = choose(new File(path));
        // OpenAction is made as an inner action of this Application and fired through a throwaway
        // menu item; the choose thread started just before answers its chooser, and join waits
        // until the approval has run.
        click(new JMenuItem(app.new OpenAction(null)));
        t.join();
        final XPad pad = pads()[0];
        assertEquals("Contacts", XMLUtil.getStringValue(pad.getDocument().getDocumentElement(), "caption"));
        // Opening puts the path at the front of the history, and the File menu lists it numbered
        // from 1.
        assertEquals(path, app.getProperties().getFileHistory()[0]);
        assertNotNull(menuItem(pad, "File", "1. " + path));

        final XTextField caption = (XTextField) form(pad).getXComponents()[0];
        // postActionEvent commits the typed text as pressing Enter would; the change must reach
        // both the XML source and the edited flag.
        onEdt(new Runnable() { public void run() { caption.getTextField().setText("People"); caption.getTextField().postActionEvent(); } });
        assertTrue(XPad.xmlArea.getText().indexOf("<caption>People</caption>") > 0);
        assertTrue(pad.isEdited());

        click(menuItem(pad, "File", "Save"));
        assertFalse(pad.isEdited());
        String saved = new TextFile(path).read();
        // The saved file must equal the pretty-printed document exactly, which ties Save's output
        // to toPrettyXmlString.
        assertEquals(XMLDriver.getDefaultDriver().toPrettyXmlString(pad.getDocument()), saved);
        assertTrue(saved.indexOf("<caption>People</caption>") > 0);

        File copy = new File(new File(path).getParentFile(), "contacts-copy.xml");
        t = choose(copy);
        click(menuItem(pad, "File", "Save As..."));
        t.join();
        // Save As writes the same text to the copy; the copy then takes the first history place
        // and the original moves to the second.
        assertEquals(saved, new TextFile(copy.getPath()).read());
        assertEquals(copy.getPath(), app.getProperties().getFileHistory()[0]);
        assertEquals(path, app.getProperties().getFileHistory()[1]);

        // The history entry numbered 2 opens the original again in a new window, giving two pads.
        click(menuItem(pad, "File", "2. " + path));
        assertEquals(2, pads().length);
    }

    // A file that is not XML is reported and opens nothing.
    @Test
    public void fileThatIsNotXmlOpensNothing() throws Exception {
        final Application app = Application.getApplication();
        final String path = writeFile("notes.txt", "just words, no markup");
        String[] before = app.getProperties().getFileHistory();
        // Okay answers the error message; open is then expected to return null, open no window and
        // leave the history length unchanged.
        Thread t = answerDialog("Okay");
        final Editor[] result = new Editor[1];
        onEdt(new Runnable() { public void run() { result[0] = app.open(path); } });
        t.join();
        assertNull(result[0]);
        assertEquals(0, pads().length);
        assertEquals(before.length, app.getProperties().getFileHistory().length);
    }

    // The designer shows for a form document; the help check box switches field help and is kept.
    @Test
    public void helpCheckBoxSwitchesFieldHelp() throws Exception {
        final Application app = Application.getApplication();
        onEdt(new Runnable() { public void run() { app.newDocument("Form"); } });
        XPad pad = pads()[0];
        // The third component of a form document's view is expected to be the form designer,
        // compared by class name.
        assertEquals("org.elrobex.gui.xform.XFormEditPanel", form(pad).getXComponents()[2].getClass().getName());
        JMenu help = pad.getMenu("Help", false);
        JCheckBoxMenuItem box = null;
        for (int i = 0; i < help.getItemCount(); i++)
            if (help.getItem(i) instanceof JCheckBoxMenuItem) box = (JCheckBoxMenuItem) help.getItem(i);
        boolean was = XComponent.isHelpEnabled();
        click(box);
        assertEquals(!was, XComponent.isHelpEnabled());
        // The new state is also stored as text under app.help in the properties.
        assertEquals("" + !was, app.getProperties().getProperty("app.help"));
        // Clicking again restores the original state for the tests that follow.
        click(box);
        assertEquals(was, XComponent.isHelpEnabled());
    }

    // Tip of the day: Next, Previous, Close; the index and "Show tips at startup" are kept.
    @Test
    public void tipOfTheDay() throws Exception {
        Application app = Application.getApplication();
        final ApplicationProperties props = app.getProperties();
        // The stored index 5 makes the dialog open on the next tip: with seven tips that is index
        // 6, shown as "7 of 7".
        props.setProperty("app.tips.index", "5");
        final TipPanel tips = new TipPanel(app);
        assertEquals(7, tips.tips.length);
        Thread t = new Thread() {
            public void run() {
                try {
                    JDialog d = null;
                    for (int i = 0; i < 200 && (d = visibleDialog()) == null; i++) Thread.sleep(50);
                    final JDialog dialog = d;
                    // The checks run on the event thread while the modal dialog is open. From "7
                    // of 7", Next wraps to "1 of 7", and two Previous steps go back through index
                    // 6 to index 5, which Close stores.
                    onEdt(new Runnable() { public void run() {
                        assertEquals("7 of 7", tips.numLabel.getText());
                        findButton(dialog, "Next").doClick();
                        assertEquals("1 of 7", tips.numLabel.getText());
                        findButton(dialog, "Previous").doClick();
                        findButton(dialog, "Previous").doClick();
                        ((JCheckBox) findButton(dialog, "Show tips at startup")).doClick();
                        findButton(dialog, "Close").doClick();
                    } });
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        t.start();
        // run shows the modal dialog and returns after Close, while the helper thread works the
        // buttons.
        onEdt(new Runnable() { public void run() { tips.run(); } });
        t.join();
        assertEquals("5", props.getProperty("app.tips.index"));
        assertFalse(props.getBooleanProperty("app.tips", true));
        // Loading the file again shows the index was written to disk, not only kept in memory.
        assertEquals("5", ApplicationProperties.load(new File(System.getProperty("user.home"), ".xpad.xml").getPath()).getProperty("app.tips.index"));
        // Tips are switched back on so the shared properties stay as other tests found them.
        props.setProperty("app.tips", "true");
    }

    // History and bounds survive a restart; plugins and the delegate live with the editors.
    @Test
    public void restartKeepsHistoryBoundsAndRunsPlugins() throws Exception {
        // A second configuration with its own properties file, one Form type, the Plugin with a
        // greeting setting and the Delegate, so that their calls are logged in order.
        String config = writeFile("test-app.xml", "<application name=\"T\" editor=\"org.elrobex.gui.app.XPad\" properties=\".xpad-test.xml\">\n"
            + "  <documents>\n    <document name=\"Form\" tag=\"form\"/>\n  </documents>\n"
            + "  <plugin class=\"org.elrobex.gui.app.XPadTest$Plugin\">\n    <greeting>hi</greeting>\n  </plugin>\n"
            + "  <delegate class=\"org.elrobex.gui.app.XPadTest$Delegate\"/>\n</application>\n");
        final String file = writeFile("kept.xml", FORM);
        // Deleting this properties file means the history and bounds checked later can only come
        // from this run.
        new File(System.getProperty("user.home"), ".xpad-test.xml").delete();
        final Application app = Application.load(config);
        try {
        onEdt(new Runnable() { public void run() { app.start(new String[] {file}); } });
        // Expected order: the plugin starts with its settings, then the delegate starts, then the
        // first editor is registered with the plugin.
        assertEquals("start hi|delegate start|registered|", Plugin.log.toString());
        final XPad pad = pads()[0];
        onEdt(new Runnable() { public void run() { pad.setBounds(30, 40, 500, 400); pad.setEdited(true); } });

        // With the pad edited, close asks first; Cancel keeps the window open.
        Thread t = answerDialog("Cancel");
        onEdt(new Runnable() { public void run() { pad.close(); } });
        t.join();
        assertEquals(1, pads().length);
        final java.awt.Rectangle bounds = pad.getBounds();
        // Okay lets the close go ahead; closing the last editor unregisters it, then stops the
        // plugin and then the delegate.
        t = answerDialog("Okay");
        onEdt(new Runnable() { public void run() { pad.close(); } });
        t.join();
        // Lets any work the close queued finish before the log is read.
        flush();
        assertEquals("start hi|delegate start|registered|unregistered|stop|delegate stop|", Plugin.log.toString());

        final Application restarted = Application.load(config);
        assertEquals(file, restarted.getProperties().getFileHistory()[0]);
        // Bounds are stored as x.y.width.height; x and y are read back from the window because the
        // window system may have placed it elsewhere than 30, 40.
        assertEquals(bounds.x + "." + bounds.y + ".500.400", restarted.getProperties().getProperty("xpad.bounds"));
        onEdt(new Runnable() { public void run() { restarted.newDocument("Form"); } });
        // A new window of the restarted application takes the saved size.
        assertEquals(new java.awt.Dimension(500, 400), pads()[0].getSize());
        assertEquals("form", pads()[0].getDocument().getDocumentElement().getTagName());
        } finally {
            // Writes the bundled application.xml to a file and loads it so the default
            // configuration is back after this test; the \A delimiter makes next() return the
            // whole stream.
            java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/resources/application.xml"), "UTF-8");
            Application.load(writeFile("application.xml", in.useDelimiter("\\A").next()));
        }
    }

    /**
     * Records each callback in a static log that the restart test compares as one string.
     */
    public static class Plugin implements ApplicationPlugin {
        static StringBuffer log = new StringBuffer();
        public boolean start(Application app, Element settings) {
            log.append("start " + XMLUtil.getStringValue(settings, "greeting") + "|");
            return true;
        }
        public boolean stop() { log.append("stop|"); return true; }
        public void editorRegistered(Editor e) { log.append("registered|"); }
        public void editorUnregistered(Editor e) { log.append("unregistered|"); }
    }

    /**
     * Appends to Plugin's log so that the order of delegate and plugin calls can be checked
     * together.
     */
    public static class Delegate implements ApplicationDelegate {
        public boolean start(Application app) { Plugin.log.append("delegate start|"); return true; }
        public boolean stop(Application app) { Plugin.log.append("delegate stop|"); return true; }
    }
}
