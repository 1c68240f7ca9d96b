/*
 * Exercises ApplicationProperties against files under target/test-files, and each test starts from
 * a deleted file so that load must create it. The tests cover the save and load round trip, the
 * order and trimming of the file history, how text is read as a boolean, the check box and menu
 * item bound to one property, and autosave. Autosave is observed by loading the same path into a
 * second instance. Two further tests check that TextFile gives back what it wrote and that a named
 * Cache is made by its first put.
 */
package org.elrobex.gui.app;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;

import org.elrobex.util.Cache;
import org.elrobex.util.TextFile;
import org.junit.Test;

public class ApplicationPropertiesTest {

    /** A path under target/test-files where no file exists yet. */
    private static String freshPath(String name) {
        File dir = new File("target/test-files");
        dir.mkdirs();
        File f = new File(dir, name);
        // Deleting any file left by an earlier run makes each test begin with no file, which the
        // existence check in the round-trip test relies on; delete simply returns false when
        // nothing is there.
        f.delete();
        return f.getPath();
    }

    @Test
    public void loadCreatesMissingFileAndSaveThenLoadGivesSameValuesAndHistory() throws Exception {
        String path = freshPath("ap-roundtrip.xml");
        // load on a missing path is expected to write the file itself rather than fail, so the
        // file exists before any save.
        ApplicationProperties ap = ApplicationProperties.load(path);
        assertTrue(new File(path).exists());
        assertNull(ap.getProperty("color"));

        ap.setProperty("color", "blue");
        // Setting the key twice checks that the later value replaces the earlier one, so red comes
        // back after the reload.
        ap.setProperty("color", "red");
        ap.addFileToHistory("one.xml");
        ap.addFileToHistory("two.xml");
        ap.save();

        ApplicationProperties back = ApplicationProperties.load(path);
        assertEquals("red", back.getProperty("color"));
        // Newest first: two.xml was added last, so it leads.
        assertEquals(Arrays.asList("two.xml", "one.xml"), Arrays.asList(back.getFileHistory()));
        // a reloaded (indented) history still moves an existing entry instead of copying it
        back.addFileToHistory("one.xml");
        assertEquals(Arrays.asList("one.xml", "two.xml"), Arrays.asList(back.getFileHistory()));
    }

    @Test
    public void historyPutsNewestFirstAndMovesAnExistingEntryToTheFront() throws Exception {
        ApplicationProperties ap = ApplicationProperties.load(freshPath("ap-history.xml"));
        assertEquals(0, ap.getFileHistory().length);
        // A null entry is ignored and leaves the history empty.
        ap.addFileToHistory(null);
        assertEquals(0, ap.getFileHistory().length);
        ap.addFileToHistory("a.xml");
        ap.addFileToHistory("b.xml");
        ap.addFileToHistory("c.xml");
        ap.addFileToHistory("b.xml");
        assertEquals(Arrays.asList("b.xml", "c.xml", "a.xml"), Arrays.asList(ap.getFileHistory()));
        // Re-adding the entry already at the front changes nothing and adds no duplicate.
        ap.addFileToHistory("b.xml");
        assertEquals(Arrays.asList("b.xml", "c.xml", "a.xml"), Arrays.asList(ap.getFileHistory()));
        // at most five entries are kept, the oldest dropped first
        ap.addFileToHistory("d.xml");
        ap.addFileToHistory("e.xml");
        ap.addFileToHistory("f.xml");
        assertEquals(Arrays.asList("f.xml", "e.xml", "d.xml", "b.xml", "c.xml"), Arrays.asList(ap.getFileHistory()));
        // The second argument caps this call at two entries, so after g.xml goes in front only
        // f.xml survives of the previous five.
        ap.addFileToHistory("g.xml", 2);
        assertEquals(Arrays.asList("g.xml", "f.xml"), Arrays.asList(ap.getFileHistory()));
    }

    @Test
    public void booleanPropertyCountsOnlyTrueOrFalseText() throws Exception {
        ApplicationProperties ap = ApplicationProperties.load(freshPath("ap-bool.xml"));
        assertFalse(ap.getBooleanProperty("flag"));
        assertTrue(ap.getBooleanProperty("flag", true));

        // Surrounding spaces and letter case are ignored, so " TRUE " counts as true whatever
        // default is given.
        ap.setProperty("flag", " TRUE ");
        assertTrue(ap.getBooleanProperty("flag"));
        assertTrue(ap.getBooleanProperty("flag", false));

        ap.setProperty("flag", "False");
        assertFalse(ap.getBooleanProperty("flag"));
        assertFalse(ap.getBooleanProperty("flag", true));

        // Text that is neither true nor false falls back to the default, which is false for the
        // one-argument form.
        ap.setProperty("flag", "yes");
        assertFalse(ap.getBooleanProperty("flag"));
        assertTrue(ap.getBooleanProperty("flag", true));
        assertFalse(ap.getBooleanProperty("flag", false));
    }

    @Test
    public void checkBoxAndMenuItemForOnePropertyStayInStep() throws Exception {
        ApplicationProperties ap = ApplicationProperties.load(freshPath("ap-check.xml"));
        ap.setProperty("tips", "true");
        // Both controls are made for the same key, so a change through either must reach the other
        // and the stored text.
        JCheckBox box = ap.getPropertyCheckBox("tips", "Tips", false);
        JCheckBoxMenuItem item = ap.getPropertyCheckBoxMenuItem("tips", "Tips", false);
        // Its default of true applies only because "other" has no value, and it must stay selected
        // through the changes to "tips" below.
        JCheckBox unset = ap.getPropertyCheckBox("other", "Other", true);
        assertTrue(box.isSelected() && item.isSelected());
        assertTrue(unset.isSelected());

        // Clicking flips the box and writes "false" back as plain text, which the menu item then
        // follows.
        box.doClick();
        assertFalse(item.isSelected());
        assertEquals("false", ap.getProperty("tips"));

        item.doClick();
        assertTrue(box.isSelected());
        assertEquals("true", ap.getProperty("tips"));

        // Setting the text directly also updates both controls; a value that is neither true nor
        // false deselects them, since their default here is false.
        ap.setProperty("tips", " False ");
        assertFalse(box.isSelected() || item.isSelected());
        ap.setProperty("tips", "maybe");
        assertFalse(box.isSelected() || item.isSelected());
        ap.setProperty("tips", "true");
        assertTrue(box.isSelected() && item.isSelected());
        assertTrue(unset.isSelected());
    }

    @Test
    public void autosaveWritesTheFileOnEachChange() throws Exception {
        String path = freshPath("ap-autosave.xml");
        ApplicationProperties ap = ApplicationProperties.load(path);
        // Without autosave the change stays in memory, so a fresh load of the same path still sees
        // no size.
        ap.setProperty("size", "10");
        assertNull(ApplicationProperties.load(path).getProperty("size"));

        // From here on, each setProperty, history addition and removal is expected to write the
        // file at once.
        ap.setAutosave(true);
        ap.setProperty("size", "12");
        assertEquals("12", ApplicationProperties.load(path).getProperty("size"));
        ap.addFileToHistory("x.xml");
        assertEquals(Arrays.asList("x.xml"), Arrays.asList(ApplicationProperties.load(path).getFileHistory()));
        ap.removeProperty("size");
        assertNull(ApplicationProperties.load(path).getProperty("size"));
    }

    @Test
    public void textFileReadGivesBackWhatWasWritten() throws Exception {
        StringBuilder sb = new StringBuilder();
        // A long text with the non-ASCII characters é and €; its full length and those characters
        // must come back unchanged.
        for (int i = 0; i < 3000; i++) sb.append("line ").append(i).append(" \u00e9\u20ac\n");
        TextFile file = new TextFile(freshPath("textfile.txt"));
        file.write(sb.toString());
        assertEquals(sb.toString(), file.read());
        // Writing a shorter text afterwards checks that the file is replaced rather than keeping
        // the tail of the longer text.
        file.write("short");
        assertEquals("short", file.read());
    }

    @Test
    public void cacheIsMadeByTheFirstPutAndKeepsItsKeys() {
        // The name is unique to this test, so no earlier put can have made this cache.
        String name = "ApplicationPropertiesTest.cache";
        assertNull(Cache.getCache(name));
        assertNull(Cache.get(name, "k1"));
        Cache.put(name, "k1", "v1");
        Cache.put(name, "k2", "v2");
        // Putting k1 again replaces v1, so there are still two keys, not three.
        Cache.put(name, "k1", "v3");
        assertEquals("v3", Cache.get(name, "k1"));
        assertNull(Cache.get(name, "k3"));
        Cache cache = Cache.getCache(name);
        assertSame(cache, Cache.getCache(name));
        assertEquals("v2", cache.get("k2"));
        // The keys are sorted before comparing so the check does not depend on the order getKeys
        // gives them in.
        java.util.List keys = Collections.list(cache.getKeys());
        Collections.sort(keys);
        assertEquals(Arrays.asList("k1", "k2"), keys);
    }
}
