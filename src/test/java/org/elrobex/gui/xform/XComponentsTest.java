/*
 * Checks the field components of forms: a table bound to repeated elements, a zoom button with a
 * nested form, colour and file buttons, separators, the caption border, a text area whose height
 * can be dragged, and the vertical stack layout. Forms are bound to small parsed documents through
 * helpers from XFormTest; `edited` there records data edits. Each bound form is shown as the base
 * layer of a ZoomMaster in a frame. Nested forms opened from a field are pushed as further layers,
 * and `topForm` reads the form back out of the top one. All assertions on Swing state run on the
 * event thread through onEdt.
 */
package org.elrobex.gui.xform;

import static org.elrobex.TestSupport.flush;
import static org.elrobex.TestSupport.onEdt;
import static org.elrobex.gui.xform.XFormTest.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import org.elrobex.TestSupport;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.XMLUtil;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The field components of forms, in forms bound to made-up data. */
public class XComponentsTest {

    /**
     * Each show call replaces both, and the frame is disposed after each test.
     */
    private JFrame frame;
    private ZoomMaster zoomer;

    @After
    public void closeFrame() throws Exception {
        onEdt(new Runnable() { public void run() { if (frame != null) frame.dispose(); } });
    }

    /** Shows the form as the base layer of a ZoomMaster in a frame. */
    private void show(final XForm form) throws Exception {
        onEdt(new Runnable() { public void run() {
            frame = new JFrame("test");
            zoomer = new ZoomMaster();
            frame.getContentPane().add(zoomer);
            frame.setSize(600, 500);
            zoomer.setBaseLayer(new JScrollPane(form));
            frame.setVisible(true);
        }});
        flush();
    }

    private static XForm topForm(ZoomMaster z) {
        // The top layer's view must be a JScrollPane whose viewport holds an XForm; any other
        // layer content fails the cast.
        return (XForm) ((JScrollPane) z.getTopLayer().getView()).getViewport().getView();
    }

    /**
     * Joins each item's name and index attributes in document order, so three items named a, b and
     * c with indexes 0, 1 and 2 give "a0b1c2". An absent attribute adds the empty string.
     */
    private static String names(Element items) {
        String s = "";
        Node[] rows = XMLUtil.select(items, "item");
        for (int i = 0; i < rows.length; i++) {
            s += ((Element) rows[i]).getAttribute("name") + ((Element) rows[i]).getAttribute("index");
        }
        return s;
    }

    @Test
    public void tableCreatesZoomsRemovesAndMovesRows() throws Exception {
        final Element data = parse("<shop>\n  <items>\n    <item name=\"a\"/>\n    <item name=\"b\"/>\n"
            + "    <item name=\"c\"/>\n  </items>\n</shop>");
        // row.index.ref names the attribute that receives each row's position. The data has no
        // index attributes, yet the first check finds "a0b1c2", so binding writes them. The second
        // column's ref names a child element, not an attribute.
        final XForm form = bind(new XForm(form(
              "<table ref=\"items/item\" row.index.ref=\"@index\" height=\"150\">\n  <caption>Items:</caption>\n"
            + "  <column name=\"Name\" ref=\"@name\"/>\n  <column name=\"Note\" ref=\"note\"/>\n"
            + "  <form><caption>Item {@name}</caption><components>\n"
            + "    <textfield ref=\"@name\"><caption>Name:</caption></textfield>\n"
            + "  </components></form>\n</table>")), data);
        final XTable table = (XTable) form.getXComponents()[0];
        final JTable jt = table.getTableComponent();
        final Element items = XMLUtil.selectFirstElement(data, "items");
        show(form);
        onEdt(new Runnable() { public void run() {
            assertEquals(3, jt.getRowCount());
            assertEquals("b", jt.getValueAt(1, 0));
            assertEquals("a0b1c2", names(items));

            // Create appends a fourth item and fills both column refs, the attribute and the
            // `note` element, with "(new value)". It gives the item index 3, selects the new row,
            // and zooms into the row form, pushing a second layer.
            table.createAction.actionPerformed(null);
            assertEquals(4, XMLUtil.select(items, "item").length);
            Element added = (Element) XMLUtil.select(items, "item")[3];
            assertEquals("3", added.getAttribute("index"));
            assertEquals("(new value)", added.getAttribute("name"));
            assertEquals("(new value)", XMLUtil.getStringValue(added, "note"));
            assertEquals(4, jt.getRowCount());
            assertEquals(3, jt.getSelectedRow());
            assertEquals(2, zoomer.getLayerCount());
            XForm zoomed = topForm(zoomer);
            // The `{@name}` in the nested caption is filled in from the new row's data.
            assertEquals("Item (new value)", zoomed.getCaption());
            type((XTextField) zoomed.getXComponents()[0], "d");
            assertEquals("d", added.getAttribute("name"));
            // Pops the zoomed form so the table is the top layer again.
            zoomer.popTopLayer();

            jt.setRowSelectionInterval(0, 0);
            // Removing row 0 renumbers the rest: b, c and d become 0, 1 and 2.
            table.removeAction.actionPerformed(null);
            assertEquals("b0c1d2", names(items));
            assertEquals(3, jt.getRowCount());
            assertEquals("b", jt.getValueAt(0, 0));

            jt.setRowSelectionInterval(0, 0);
            // Move down swaps the selected row with the next one, and the selection follows it to
            // row 1.
            table.moveSelectionDownAction.actionPerformed(null);
            assertEquals("c0b1d2", names(items));
            assertEquals(1, jt.getSelectedRow());
            jt.setRowSelectionInterval(2, 2);
            // d moves from row 2 to row 1, so the order becomes c, d, b.
            table.moveSelectionUpAction.actionPerformed(null);
            assertEquals("c0d1b2", names(items));
            assertEquals("d", jt.getValueAt(1, 0));
            // Moving the first row up or the last row down changes nothing.
            jt.setRowSelectionInterval(0, 0);
            table.moveSelectionUpAction.actionPerformed(null);
            jt.setRowSelectionInterval(2, 2);
            table.moveSelectionDownAction.actionPerformed(null);
            assertEquals("c0d1b2", names(items));

            // The column's new name and key are written to the name and ref attributes of the
            // second `column` element, and the header shows the new name.
            table.setColumnName(jt.getColumnModel().getColumn(1), "Remark");
            table.setColumnKey(jt.getColumnModel().getColumn(1), "remark");
            Node[] columns = XMLUtil.select(table.getComponentElement(), "column");
            assertEquals("Remark", ((Element) columns[1]).getAttribute("name"));
            assertEquals("remark", ((Element) columns[1]).getAttribute("ref"));
            assertEquals("Remark", jt.getColumnName(1));
        }});
    }

    @Test
    public void zoomButtonOpensNestedFormThatAttachesNewNode() throws Exception {
        final Element data = parse("<person>\n  <name>Bob</name>\n</person>");
        final XForm form = bind(new XForm(form(
              "<zoombutton ref=\"address\">\n  <caption>Address:</caption>\n"
            + "  <form><caption>Address in {city}</caption><components>\n"
            + "    <textfield ref=\"city\"><caption>City:</caption></textfield>\n"
            + "  </components></form>\n</zoombutton>")), data);
        show(form);
        onEdt(new Runnable() { public void run() {
            ((JButton) TestSupport.find(form, JButton.class)).doClick();
            assertEquals(2, zoomer.getLayerCount());
            assertNull(XMLUtil.selectFirstElement(data, "address"));
            type((XTextField) topForm(zoomer).getXComponents()[0], "Oslo");
            assertEquals("Oslo", XMLUtil.getStringValue(data, "address/city"));
            assertEquals("Address in Oslo", ((JButton) TestSupport.find(form, JButton.class)).getText());
            assertFalse(edited.isEmpty());
        }});
    }

    @Test
    public void colorAndFileButtonsShowAndWriteTheirNodes() throws Exception {
        // bg is uppercase hex, fg is lowercase hex, and there is no edge attribute. The raw
        // filebutton below reads bg as text.
        final Element data = parse("<box bg=\"#FF8000\" fg=\"#0000ff\" file=\"/tmp/a.txt\"/>");
        final XForm form = bind(new XForm(form(
              "<colorbutton ref=\"@bg\"><caption>Background:</caption></colorbutton>\n"
            + "<colorbutton ref=\"@fg\"><caption>Foreground:</caption></colorbutton>\n"
            + "<colorbutton ref=\"@edge\"><caption>Edge:</caption></colorbutton>\n"
            + "<filebutton ref=\"@file\"><caption>File:</caption></filebutton>\n"
            + "<filebutton ref=\"@bg\"><caption>Raw:</caption></filebutton>")), data);
        onEdt(new Runnable() { public void run() {
            XComponent[] kids = form.getXComponents();
            XColorButton bg = (XColorButton) kids[0], fg = (XColorButton) kids[1], edge = (XColorButton) kids[2];
            // "#FF8000" reads as (255, 128, 0), and lowercase hex is accepted as well.
            assertEquals(new Color(255, 128, 0), bg.getColor());
            assertEquals(Color.BLUE, fg.getColor());
            // A colour button on an attribute that does not exist shows no colour.
            assertNull(edge.getColor());

            bg.setColor(new Color(0x12, 0xAB, 0x05));
            // Colours are written back as uppercase six-digit hex after "#", and each change
            // counts as one edit.
            assertEquals("#12AB05", data.getAttribute("bg"));
            assertEquals(1, edited.size());
            // Setting the colour the button already holds records no edit.
            bg.setColor(new Color(0x12, 0xAB, 0x05));
            assertEquals("the same colour again is no edit", 1, edited.size());
            fg.setColor(Color.RED);
            assertEquals("#FF0000", data.getAttribute("fg"));
            assertNull(data.getAttributeNode("edge"));
            // Setting a colour on the missing attribute creates it.
            edge.setColor(Color.BLACK);
            assertEquals("#000000", data.getAttribute("edge"));

            assertEquals("/tmp/a.txt", ((JButton) TestSupport.find(kids[3], JButton.class)).getText());
            // A file button shows the attribute text as it is, even when that text is a colour.
            assertEquals("#FF8000", ((JButton) TestSupport.find(kids[4], JButton.class)).getText());
            // There are no assertions after these two calls, so the test only requires them to
            // finish without throwing.
            kids[3].clear();
            kids[3].refreshFromDataNodes();
        }});
    }

    @Test
    public void separatorReadsHeightAndLabel() throws Exception {
        // Three cases: a numeric height with a label, no attributes, and a height that is not a
        // number.
        final XForm form = new XForm(form("<separator height=\"40\" label=\"Part\"/>\n<separator/>\n"
            + "<separator height=\"tall\" label=\"Part\"/>"));
        show(form);
        onEdt(new Runnable() { public void run() {
            XComponent[] kids = form.getXComponents();
            assertEquals(40, kids[0].getPreferredSize().height);
            // With no height, or one that cannot be read as a number, the separator's preferred
            // height is 15.
            assertEquals(15, kids[1].getPreferredSize().height);
            assertEquals(15, kids[2].getPreferredSize().height);
            // A separator with neither label nor height paints no black at all, while a bad height
            // still keeps its label.
            assertTrue("label drawn", blackPixels(kids[0]) > 0);
            assertEquals("no label, no line", 0, blackPixels(kids[1]));
            assertTrue("a bad height keeps the label", blackPixels(kids[2]) > 0);
        }});
    }

    private static int blackPixels(XComponent c) {
        // Lays the component out 200 pixels wide at its preferred height and paints it onto white.
        // It then counts pixels whose RGB is exactly black; the mask ignores the alpha byte, so
        // grey edge pixels are not counted.
        c.setSize(200, c.getPreferredSize().height);
        BufferedImage img = new BufferedImage(200, c.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        c.paint(g);
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0) n++;
        return n;
    }

    @Test
    public void labelBorderInsetIsCaptionOrMinimumWidth() throws Exception {
        onEdt(new Runnable() { public void run() {
            XTextField f = new XTextField("Name:");
            LabelBorder border = (LabelBorder) f.getBorder();
            // Falls back to the look and feel's label font when the field has no font of its own.
            java.awt.Font font = f.getFont() != null ? f.getFont() : javax.swing.UIManager.getFont("Label.font");
            int text = f.getFontMetrics(font).stringWidth("Name:");
            int left = border.getBorderInsets(f).left;
            // The left inset covers the caption's width plus less than 20 pixels of padding.
            assertTrue(left + " vs " + text, left >= text && left < text + 20);
            // A minimum below the caption width changes nothing, a minimum of 300 gives exactly
            // 300, and a caption wider than 300 goes past it. Together these fit an inset of the
            // larger of the caption width and the minimum.
            border.setMinimumLabelWidth(text / 2);
            assertEquals(left, border.getBorderInsets(f).left);
            border.setMinimumLabelWidth(300);
            assertEquals(300, border.getBorderInsets(f).left);
            border.setLabelString("A much longer caption than that one, surely wider than 300 pixels");
            assertTrue(border.getBorderInsets(f).left > 300);
        }});
    }

    @Test
    public void heightAdjustableReadsAndDragsItsHeight() throws Exception {
        final Element data = parse("<doc>\n  <notes>n</notes>\n</doc>");
        final XForm form = bind(new XForm(form(
              "<textarea ref=\"notes\" height=\"60\"><caption>Notes:</caption></textarea>\n"
            + "<textarea ref=\"more\"><caption>More:</caption></textarea>")), data);
        final XTextArea area = (XTextArea) form.getXComponents()[0];
        // A text area without a height attribute prefers a height of 100.
        assertEquals(100, form.getXComponents()[1].getPreferredSize().height);
        show(form);
        onEdt(new Runnable() { public void run() {
            assertEquals(60, area.getHeight());
            // A drag that does not start on the bottom edge changes nothing.
            mouse(area, MouseEvent.MOUSE_PRESSED, 10);
            mouse(area, MouseEvent.MOUSE_DRAGGED, 50);
            mouse(area, MouseEvent.MOUSE_RELEASED, 50);
            assertEquals("60", area.getComponentElement().getAttribute("height"));
            // A press at y 58 is on the bottom edge, and dragging to 98 adds 40, giving 60 + 40 =
            // 100. The preferred height follows during the drag, and the release writes "100" into
            // the component element.
            mouse(area, MouseEvent.MOUSE_PRESSED, 58);
            mouse(area, MouseEvent.MOUSE_DRAGGED, 98);
            assertEquals(100, area.getPreferredSize().height);
            mouse(area, MouseEvent.MOUSE_RELEASED, 98);
            assertEquals("100", area.getComponentElement().getAttribute("height"));
            assertEquals(100, area.getPreferredSize().height);
        }});
    }

    /**
     * Only drag events carry the held-button modifier, so presses and releases look like plain
     * button events. All events are at x 20.
     */
    private static void mouse(XComponent c, int id, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, 20, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void verticalStackLayoutStacksAtPreferredHeights() throws Exception {
        onEdt(new Runnable() { public void run() {
            JPanel outer = new JPanel(null);
            JPanel panel = new JPanel();
            outer.add(panel);
            VerticalStackLayout layout = new VerticalStackLayout();
            // Insets are top 4, left 7, bottom 2 and right 3, with 5 pixels of spacing. Every
            // child gets the full inner width, 200 - 7 - 3 = 190, and its own preferred height.
            // The y values run 4, 4 + 20 + 5 = 29, and 29 + 30 + 5 = 64. The preferred height is 4
            // + 20 + 5 + 30 + 5 + 10 + 2 = 76.
            layout.setSpacing(5);
            panel.setLayout(layout);
            panel.setBorder(new EmptyBorder(4, 7, 2, 3));
            int[] heights = { 20, 30, 10 };
            for (int i = 0; i < heights.length; i++) {
                JPanel kid = new JPanel();
                kid.setPreferredSize(new Dimension(50, heights[i]));
                panel.add(kid);
            }
            panel.setSize(200, 300);
            panel.doLayout();
            assertEquals(new java.awt.Rectangle(7, 4, 190, 20), panel.getComponent(0).getBounds());
            assertEquals(new java.awt.Rectangle(7, 29, 190, 30), panel.getComponent(1).getBounds());
            assertEquals(new java.awt.Rectangle(7, 64, 190, 10), panel.getComponent(2).getBounds());
            assertEquals("with the top and bottom insets", 76, layout.preferredLayoutSize(panel).height);
            assertEquals(76, layout.minimumLayoutSize(panel).height);
        }});
    }
}
