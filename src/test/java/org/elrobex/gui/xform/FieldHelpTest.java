/*
 * Checks the help dialog that a plain XForm opens when the mouse is released over a field that has
 * a `help` element. `show` builds the two-field form, puts it in a new visible frame, waits for
 * pending events with flush, and returns the fields. `release` posts a synthetic mouse release on
 * the field and returns whatever dialog is visible afterwards. The help switch is static on
 * XComponent, so `close` turns it back on, closes any dialog left open, and disposes the frame,
 * keeping each test from affecting the next.
 */
package org.elrobex.gui.xform;

import static org.elrobex.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.elrobex.xml.XMLDriver;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/** The help dialog a plain form shows when a field with a help element is clicked. */
public class FieldHelpTest {

    private JFrame frame;

    @After
    public void close() throws Exception {
        // The switch is global, so a test that fails while help is off must not leave it off for
        // later tests.
        XComponent.setHelpEnabled(true);
        while (visibleDialog() != null) answerDialog(null).join();
        if (frame != null) onEdt(new Runnable() { public void run() { frame.dispose(); } });
    }

    private XComponent[] show(final boolean plainForm) throws Exception {
        final Element root = XMLDriver.getDefaultDriver().parse(new ByteArrayInputStream((
            "<form><caption>F</caption><components>"
            + "<textfield ref=\"name\"><caption>Name:</caption><help>Your <b>full</b> name.</help></textfield>"
            + "<textfield ref=\"age\"><caption>Age:</caption></textfield>"
            + "</components></form>").getBytes("UTF-8"))).getDocumentElement();
        final XForm[] form = new XForm[1];
        onEdt(new Runnable() { public void run() {
            // The anonymous subclass gives a form that is not a plain XForm. The test expects such
            // a form to show no help.
            form[0] = plainForm ? new XForm(root) : new XForm(root) {};
            // Each call replaces the frame, so only the last form built is on screen.
            if (frame != null) frame.dispose();
            frame = new JFrame();
            frame.getContentPane().add(form[0]);
            frame.setSize(400, 300);
            frame.setVisible(true);
        }});
        flush();
        return form[0].getXComponents();
    }

    /** Releases the mouse over the field; returns the dialog it opened, or null. */
    private static JDialog release(final XComponent field) throws Exception {
        // The event is posted with invokeLater rather than run and waited for, because a modal
        // dialog opened by the handler would block the caller until it closed.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            // A single left-button release at (5, 5), inside the field.
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                0, 5, 5, 1, false, MouseEvent.BUTTON1));
        }});
        flush();
        return visibleDialog();
    }

    @Test
    public void releaseOnFieldWithHelpShowsFieldDescription() throws Exception {
        JDialog d = release(show(true)[0]);
        assertNotNull("help dialog", d);
        assertEquals("Field Description", d.getTitle());
        String text = ((JEditorPane) find(d.getContentPane(), JEditorPane.class)).getText();
        // The dialog text holds the field's caption, as "Name Field", and the help content with
        // its markup kept.
        assertTrue(text, text.contains("Name Field") && text.contains("<b>full</b>"));
        // Closes the dialog the way a window close would, with no button pressed.
        answerDialog(null).join();
    }

    @Test
    public void noHelpWithoutHelpTextOutsidePlainFormsOrWhenDisabled() throws Exception {
        assertNull("field without help", release(show(true)[1]));
        assertNull("form subclass, as in the designer", release(show(false)[0]));
        XComponent.setHelpEnabled(false);
        XComponent field = show(true)[0];
        assertNull("help disabled", release(field));
        XComponent.setHelpEnabled(true);
        // The field was built while help was off, so it still shows no help after help is turned
        // back on.
        assertNull("help text is taken when the form is built", release(field));
    }
}
