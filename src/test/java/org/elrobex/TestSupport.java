package org.elrobex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.elrobex.util.TextFile;

/**
 * Shared by the tests: Swing work on the event thread, answers to modal dialogs, made-up files.
 */
public class TestSupport {

    /** Runs the work on the event thread and waits for it; its failure fails the test. */
    public static void onEdt(Runnable work) throws Exception {
        try {
            SwingUtilities.invokeAndWait(work);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Exception) throw (Exception) ex.getCause();
            throw (Error) ex.getCause();
        }
    }

    /** Waits until the event thread has handled everything queued so far. */
    public static void flush() throws Exception {
        onEdt(new Runnable() { public void run() {} });
    }

    /**
     * Starts a thread that waits for the next visible modal dialog and presses its button with
     * this text; a null text closes the dialog's window instead. Join the thread to wait for it.
     */
    public static Thread answerDialog(final String buttonText) {
        Thread t = new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < end) {
                    final JDialog d = visibleDialog();
                    if (d != null) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    if (buttonText == null)
                                        d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
                                    else
                                        findButton(d, buttonText).doClick();
                                }
                            });
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        return;
                    }
                    try { Thread.sleep(50); } catch (InterruptedException ex) { return; }
                }
            }
        };
        t.start();
        return t;
    }

    /** The first showing JDialog, or null. */
    public static JDialog visibleDialog() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            if (windows[i] instanceof JDialog && windows[i].isShowing())
                return (JDialog) windows[i];
        return null;
    }

    /** The first button below c whose text is the given one, or null. */
    public static AbstractButton findButton(Container c, String text) {
        Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof AbstractButton && text.equals(((AbstractButton) kids[i]).getText()))
                return (AbstractButton) kids[i];
            if (kids[i] instanceof Container) {
                AbstractButton b = findButton((Container) kids[i], text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The first component of this class below c, or null. */
    public static Component find(Container c, Class cls) {
        Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (cls.isInstance(kids[i])) return kids[i];
            if (kids[i] instanceof Container) {
                Component found = find((Container) kids[i], cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the text to a new file under target/ and returns its path. */
    public static String writeFile(String name, String text) throws IOException {
        File dir = new File("target/test-files");
        dir.mkdirs();
        TextFile file = new TextFile(new File(dir, name).getPath());
        file.write(text);
        return file.getPath();
    }
}
