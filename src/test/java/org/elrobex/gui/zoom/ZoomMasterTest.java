/*
 * Tests a ZoomMaster that stacks ZoomLayerPanel layers inside a visible frame. setUp builds a base
 * layer and two added layers whose headers carry the layer names, and registers a listener that
 * records every added, removed and exposed event as text in heard. Each test then compares the
 * event order as a list. Presses are dispatched on the event thread and followed by a flush, and
 * the frame is disposed after every test.
 */
package org.elrobex.gui.zoom;

import static org.elrobex.TestSupport.onEdt;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.elrobex.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZoomMasterTest {

    private JFrame frame;
    private ZoomMaster zoom;
    private ZoomLayerPanel base, one, two;
    /** Events heard, as "added:title", "removed:title" and "exposed:title". */
    private final List<String> heard = new ArrayList<String>();

    private static String title(ZoomLayerPanel layer) {
        // The cast means every header must be a JLabel whose text is the name given to
        // setBaseLayer or addLayer, which is how each event is labelled.
        return ((JLabel) layer.getHeader()).getText();
    }

    @Before
    public void setUp() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                zoom = new ZoomMaster();
                zoom.addZoomListener(new ZoomAdapter() {
                    public void zoomLayerAdded(ZoomMaster z, ZoomLayerPanel l) { heard.add("added:" + title(l)); }
                    public void zoomLayerRemoved(ZoomMaster z, ZoomLayerPanel l) { heard.add("removed:" + title(l)); }
                    public void zoomLayerExposed(ZoomMaster z, ZoomLayerPanel l) { heard.add("exposed:" + title(l)); }
                });
                frame = new JFrame("zoom");
                frame.getContentPane().add(zoom);
                frame.setSize(500, 400);
                // The frame is made visible so the master sits in a live window, which the dispose
                // test needs when it counts toolkit listeners.
                frame.setVisible(true);
                base = zoom.setBaseLayer("base", new JLabel("v0"));
                one = zoom.addLayer("one", new JLabel("v1"));
                two = zoom.addLayer("two", new JLabel("v2"));
            }
        });
        TestSupport.flush();
    }

    @After
    public void tearDown() throws Exception {
        onEdt(new Runnable() { public void run() { frame.dispose(); } });
    }

    private void press(final Component c) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Sends a synthetic press at 5,5 with no modifiers and a click count of 1 straight
                // to the component through dispatchEvent.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            }
        });
        TestSupport.flush();
    }

    @Test
    public void closedWindowTakesItsZoomMasterOffTheToolkit() throws Exception {
        // Counts the toolkit-wide AWT event listeners before disposing. Exactly one fewer
        // afterwards shows that the master's global listener goes away when its window closes.
        int before = java.awt.Toolkit.getDefaultToolkit().getAWTEventListeners().length;
        onEdt(new Runnable() { public void run() { frame.dispose(); } });
        assertEquals(before - 1, java.awt.Toolkit.getDefaultToolkit().getAWTEventListeners().length);
    }

    @Test
    public void addedLayersStackWithOnlyTheTopActive() {
        // Three layers, with the last one added on top. Layer numbers count from the base at 0, so
        // the second layer is number 1.
        assertEquals(3, zoom.getLayerCount());
        assertSame(two, zoom.getTopLayer());
        assertEquals(1, zoom.getLayerNumber(one));
        assertEquals(java.util.Arrays.asList("added:base", "added:one", "added:two"), heard);
        assertTrue(two.isActive());
        assertFalse(base.isActive() || one.isActive());
        // a covered layer shows only its header: its view is taken out
        assertNull(base.getView().getParent());
        assertSame(two, two.getView().getParent());
        assertSame(zoom, base.getZoomMaster());
    }

    @Test
    public void pressingALowerLayerPopsEveryLayerAboveIt() throws Exception {
        heard.clear();
        // Pressing a covered layer's header removes every layer above it. Removal events come
        // before the single exposed event.
        press(one.getHeader());
        assertEquals(java.util.Arrays.asList("removed:two", "exposed:one"), heard);
        assertSame(one, zoom.getTopLayer());
        assertTrue(one.isActive());
        assertNull(two.getParent());

        heard.clear();
        press(one); // the top layer itself: nothing removed, still exposed
        assertEquals(java.util.Arrays.asList("exposed:one"), heard);
        assertEquals(2, zoom.getLayerCount());

        // A third layer is stacked so that a press on the base must remove two layers. Their
        // removal order is not checked, only that exposed comes last.
        onEdt(new Runnable() { public void run() { zoom.addLayer("three", new JLabel("v3")); } });
        heard.clear();
        press(base);
        assertEquals(3, heard.size());
        assertTrue(heard.containsAll(java.util.Arrays.asList("removed:one", "removed:three")));
        assertEquals("exposed:base", heard.get(2));
        assertEquals(1, zoom.getLayerCount());
        assertTrue(base.isActive());
        assertSame(base, base.getView().getParent());
    }

    @Test
    public void popTopLayerAndReplacingTheBaseRemoveLayers() throws Exception {
        heard.clear();
        // popTopLayer removes only the top layer and activates the one below, without an exposed
        // event.
        onEdt(new Runnable() { public void run() { zoom.popTopLayer(); } });
        assertEquals(java.util.Arrays.asList("removed:two"), heard);
        assertSame(one, zoom.getTopLayer());
        assertTrue(one.isActive());
        assertNull(two.getParent());

        heard.clear();
        onEdt(new Runnable() {
            public void run() {
                // the same view as the only layer would be kept; here there are two layers
                zoom.setBaseLayer("fresh", new JLabel("v4"));
            }
        });
        // Replacing the base while two layers exist removes them from the top down, then adds the
        // new base.
        assertEquals(java.util.Arrays.asList("removed:one", "removed:base", "added:fresh"), heard);
        assertEquals(1, zoom.getLayerCount());

        heard.clear();
        final ZoomLayerPanel fresh = zoom.getTopLayer();
        onEdt(new Runnable() {
            public void run() {
                // Giving the current sole layer's own view returns that same panel and fires no
                // event. The later events come only from popTopLayer.
                assertSame(fresh, zoom.setBaseLayer("again", fresh.getView()));
                zoom.popTopLayer();
                zoom.popTopLayer(); // nothing left: no event, no error
            }
        });
        assertEquals(java.util.Arrays.asList("removed:fresh"), heard);
        assertNull(zoom.getTopLayer());
    }
}
