package org.elrobex.gui.util;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.elrobex.TestSupport;
import org.junit.After;
import org.junit.Test;

public class DialogPanelTest {

    /** Runs the modal dialog on the event thread while the button (null: window close) is pressed. */
    private static Boolean runAnswering(final DialogPanel panel, String button) throws Exception {
        Thread answer = TestSupport.answerDialog(button);
        final BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { result.add(panel.run()); }
        });
        answer.join();
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** A dialog left open by a failure would catch the next test's answers. */
    @After
    public void closeLeftDialogs() throws Exception {
        TestSupport.onEdt(new Runnable() {
            public void run() {
                JDialog d;
                while ((d = TestSupport.visibleDialog()) != null) d.dispose();
            }
        });
    }

    @Test
    public void runTellsOkayFromCancelAndWindowClose() throws Exception {
        // the focusable content holds the focus, so pressing Okay must not depend on focus
        DialogPanel panel = new DialogPanel("Question", new JCheckBox("Remember"));
        assertEquals(Boolean.FALSE, runAnswering(panel, "Cancel"));
        // an earlier cancel does not leak into the next run
        assertEquals(Boolean.TRUE, runAnswering(panel, "Okay"));
        assertEquals(Boolean.FALSE, runAnswering(panel, null));
    }
}
