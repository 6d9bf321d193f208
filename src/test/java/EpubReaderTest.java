/*
 * Runs the EpubReader MIDlet under MicroEmulator with no screen, writes books into a temporary
 * storage root and checks each job of the app through the screens it shows and the positions it
 * saves. The helpers start the MIDlet, wait for a screen within a bound, press its commands or
 * choose list rows by calling its listener through reflection, send keys to the reader canvas, and
 * read the "chapter,top,font,night" string that Store holds for each book. Before each test,
 * home() makes a new home folder, and after it stop() ends any MIDlet still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test per job of the MIDlet, run by MicroEmulator with no screen. */
public class EpubReaderTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    private Path root;          // the storage root "c/"
    private EpubReader app;

    @Before public void home() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path home = tmp.newFolder().toPath();
        System.setProperty("user.home", home.toString());
        root = Files.createDirectories(home.resolve(".microemulator/filesystem/c"));
    }

    @After public void stop() {
        // Exits only a MIDlet that this test started and that is still current, so a test that
        // already exited it does not exit it twice.
        if (app != null && MIDletBridge.getCurrentMIDlet() == app) app.exitApp();
    }

    // ---- the host and the user's hands ----

    /** Starts the MIDlet; "memory" gives it an empty store, "file" keeps the store for the next start. */
    private List start(String rms) throws Exception {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "EpubReader" });
        app = (EpubReader) MIDletBridge.getCurrentMIDlet();
        return library();
    }

    private void book(String path, byte[] data) throws Exception {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Starts with one book, "Read" by "Ann", in c/r.epub, and opens it from the library. */
    private ReaderCanvas openRead(String rms) throws Exception {
        book("r.epub", book("Read", "Ann"));
        select(start(rms), "r");
        return reader();
    }

    private static byte[] book(String title, String author) throws Exception {
        return Epubs.book(title, author, Epubs.paras("one", 30), Epubs.paras("two", 30), Epubs.paras("three", 30));
    }

    /** Waits, with a bound, until the current screen passes the check. */
    private Displayable await(String what, Predicate<Displayable> check) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, because a screen can change after the
        // call that caused the change has returned.
        for (int i = 0; i < 200; i++) {
            Displayable d = app.display.getCurrent();
            if (d != null && check.test(d)) return d;
            Thread.sleep(50);
        }
        Displayable d = app.display.getCurrent();
        throw new AssertionError("not shown: " + what + "; shown: " + (d instanceof List
                ? d.getTitle() + " " + Arrays.toString(rows((List) d)) : String.valueOf(d)));
    }

    private void shown(Displayable d) throws Exception { await(String.valueOf(d), x -> x == d); }

    private List list(String title) throws Exception {
        return (List) await(title, d -> d instanceof List && title.equals(d.getTitle()));
    }

    private List library(String... rows) throws Exception {
        // The library title starts with "Kitaplık (" followed by a count. With no rows given, any
        // library screen matches; otherwise its rows must equal the given ones in order.
        return (List) await("library " + Arrays.toString(rows), d -> d instanceof List
                && d.getTitle().startsWith("Kitaplık (") && (rows.length == 0 || Arrays.equals(rows, rows((List) d))));
    }

    private ReaderCanvas reader() throws Exception {
        return (ReaderCanvas) await("reader", d -> d instanceof ReaderCanvas);
    }

    private static String[] rows(List l) {
        String[] r = new String[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.getString(i);
        return r;
    }

    /** Calls MicroEmulator's package-private getCommands or getCommandListener of a screen. */
    private static Object hidden(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Chooses the screen's own command that has this label. */
    private static void press(Displayable d, String label) throws Exception {
        for (Object c : (Vector<?>) hidden(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) hidden(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    private static void select(List l, String row) throws Exception {
        int i = Arrays.asList(rows(l)).indexOf(row);
        assertTrue("no row " + row + " in " + Arrays.toString(rows(l)), i >= 0);
        l.setSelectedIndex(i, true);
        ((CommandListener) hidden(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
    }

    private static void key(ReaderCanvas r, int... keys) {
        for (int k : keys) {
            // serviceRepaints after each key lets pending paints finish before the next key is
            // sent.
            r.keyPressed(k);
            r.serviceRepaints();
        }
    }

    /** Waits until a thread running this class waits for a lock. */
    private static void blocked(String cls) throws Exception {
        for (int i = 0; i < 200; i++) {
            // A thread in the BLOCKED state with a frame of that class is taken as held at the
            // lock the test owns.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(cls))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("not blocked: " + cls);
    }

    private static int game(ReaderCanvas r, int action) { return r.getKeyCode(action); }

    /** The saved position "chapter,top,font,night" of a book under c/. */
    private static String pos(String file) { return Store.get("file:///c/" + file); }

    /**
     * Field 1 of the saved position is the top offset; the tests call the size of one page step
     * "page".
     */
    private static int top(String file) { return Integer.parseInt(pos(file).split(",")[1]); }

    // ---- the jobs ----

    @Test public void firstStartScansRootsOrShowsPlaceholder() throws Exception {
        // With an empty store and no books, the library shows one placeholder row, and choosing it
        // changes neither the screen nor the rows.
        List lib = start("memory");
        assertEquals("Kitaplık (0)", lib.getTitle());
        String[] empty = rows(lib);
        select(lib, empty[0]);
        assertSame(lib, app.display.getCurrent());
        assertArrayEquals(empty, rows(lib));
        app.exitApp();

        // The expected scan: a book five folders below c/ is found but one six folders down is
        // not, ".EPUB" counts, the system and systemx folders are skipped, other extensions are
        // ignored, and '_' in a file name shows as a space.
        book("Books/my_book.epub", new byte[] { 1 });
        book("a/b/c/d/e/deep.EPUB", new byte[] { 1 });
        book("a/b/c/d/e/f/too_deep.epub", new byte[] { 1 });
        book("system/skipped.epub", new byte[] { 1 });
        book("a/systemx/skipped.epub", new byte[] { 1 });
        book("notes.txt", new byte[] { 1 });
        lib = start("memory");
        assertEquals("Kitaplık (2)", lib.getTitle());
        assertArrayEquals(new String[] { "deep", "my book" }, rows(lib));
    }

    @Test public void rescanAddsAndDropsBooksAndKeepsProgress() throws Exception {
        book("a.epub", book("Alpha", "Ann"));
        book("b.epub", new byte[] { 1 });
        select(start("memory"), "a");
        ReaderCanvas r = reader();
        // After 'n' moves to chapter 2 of 3, the rescanned row reports 33% after the "> " that
        // marks the book opened last.
        key(r, 'n');
        press(r, "Kitaplık");
        Files.delete(root.resolve("b.epub"));
        book("c.epub", new byte[] { 1 });
        press(library(), "Yeniden tara");
        library("> 33% Alpha - Ann", "c");
    }

    @Test public void titlesComeFromBooksAndBrokenKeepsName() throws Exception {
        book("good.epub", book("Good Title", "Ann"));
        // This file has only the ZIP signature, so reading its title fails and its name still
        // comes from the file name.
        book("broken_one.epub", new byte[] { 'P', 'K', 3, 4 });
        List lib = start("memory");
        assertArrayEquals(new String[] { "broken one", "good" }, rows(lib));
        press(lib, "Başlıkları oku");
        library("broken one", "Good Title - Ann");
        app.exitApp();

        // A rescan while titles are read drops the book being read; the other still gets its title.
        Files.delete(root.resolve("good.epub"));
        Files.delete(root.resolve("broken_one.epub"));
        book("a.epub", book("A", "Ann"));
        book("b.epub", book("B", "Ann"));
        lib = start("memory");
        Field f = Store.class.getDeclaredField("vals");
        f.setAccessible(true);
        String other;
        // Holding Store's vals monitor stops the title reader and the scanner at their next store
        // write, so the rescan surely runs while a title read is still pending.
        synchronized (f.get(null)) {        // holds both threads at their next store write
            press(lib, "Başlıkları oku");
            blocked("EpubReader$TitleReader");
            Alert a = (Alert) await("title alert", d -> d instanceof Alert);
            // The alert text ends with the letter of the book being read, a or b.
            String first = a.getString().substring(a.getString().length() - 1);
            other = first.equals("a") ? "b" : "a";
            press(a, Alert.DISMISS_COMMAND.getLabel());
            Files.delete(root.resolve(first + ".epub"));
            press(library(), "Yeniden tara");
            blocked("EpubReader$Scanner");
        }
        // Once the lock is released, only the book that was not deleted gets its title.
        library(other.toUpperCase() + " - Ann");
    }

    @Test public void folderBrowserListsGoesUpAndOpensBooks() throws Exception {
        book("zeta.epub", new byte[] { 1 });
        book("Alpha.epub", new byte[] { 1 });
        Files.createDirectories(root.resolve("b"));
        Files.createDirectories(root.resolve("A"));
        book("system/Hidden.epub", book("Hidden", "Ann"));
        List lib = start("memory");
        press(lib, "Klasörler");
        // The browser opens on the list of storage roots. Inside a folder it shows the up row
        // first, then bracketed folders, then .epub files, each group sorted without regard to
        // case.
        List b = list("Depolama");
        assertArrayEquals(new String[] { "c/" }, rows(b));
        select(b, "c/");
        assertEquals("c/", b.getTitle());
        assertArrayEquals(new String[] { "[..] Üst klasör", "[A/]", "[b/]", "[system/]", "Alpha.epub", "zeta.epub" },
                rows(b));
        select(b, "[b/]");
        assertEquals("c/b/", b.getTitle());
        press(b, "Üst klasör");
        assertEquals("c/", b.getTitle());
        select(b, "[..] Üst klasör");
        assertEquals("Depolama", b.getTitle());
        // Going up from the roots list returns to the library.
        press(b, "Üst klasör");
        shown(lib);
        press(lib, "Klasörler");
        select(list("Depolama"), "c/");
        press(list("c/"), "Kitaplık");
        shown(lib);

        press(lib, "Klasörler");
        select(list("Depolama"), "c/");
        // The system folder is skipped only by scans; a book opened from it is added to the
        // library, which then counts 3.
        select(b, "[system/]");
        select(b, "Hidden.epub");
        press(reader(), "Kitaplık");
        library("> Hidden - Ann", "Alpha", "zeta");
        assertEquals("Kitaplık (3)", lib.getTitle());
    }

    @Test public void openingBookShowsReaderAndMarksItFirst() throws Exception {
        book("one.epub", book("One", "Ann"));
        book("two.epub", book("Two", "Bob"));
        book("bad.epub", new byte[] { 1, 2, 3 });
        List lib = start("memory");
        select(lib, "two");
        press(reader(), "Kitaplık");
        library("> Two - Bob", "bad", "one");
        select(lib, "bad");
        // An unreadable file shows an error alert with this message, and dismissing the alert
        // returns to the library.
        Alert a = (Alert) await("error", d -> "Hata".equals(d.getTitle()));
        assertEquals("Geçerli bir EPUB değil", a.getString());
        press(a, Alert.DISMISS_COMMAND.getLabel());
        shown(lib);
    }

    @Test public void readingPagesChaptersAndResumes() throws Exception {
        ReaderCanvas r = openRead("memory");
        key(r, game(r, Canvas.DOWN));
        // A saved position holds chapter, top, font and night. One DOWN moves top by one page
        // step, and that step is used as page below.
        int page = top("r.epub");
        assertTrue(page > 0);
        assertEquals("0," + page + ",1,0", pos("r.epub"));
        key(r, game(r, Canvas.RIGHT), game(r, Canvas.FIRE), ' ');
        // RIGHT, FIRE and space each go one page forward, so with the DOWN before them top reaches
        // 1 + 3 = 4 pages.
        assertEquals(4 * page, top("r.epub"));
        key(r, game(r, Canvas.UP), game(r, Canvas.LEFT));
        // UP and LEFT each go back one page, so 4 - 2 leaves 2 pages.
        assertEquals(2 * page, top("r.epub"));
        for (int i = 0; i < 100 && pos("r.epub").startsWith("0,"); i++) key(r, ' ');
        // Paging past the last page of chapter 1 opens chapter 2 at top 0.
        assertEquals("1,0,1,0", pos("r.epub"));
        key(r, game(r, Canvas.UP));
        assertTrue(pos("r.epub").startsWith("0,"));
        // Going back from the start of a chapter lands on the last page of the chapter before, a
        // whole number of pages down.
        assertTrue(top("r.epub") > 4 * page && top("r.epub") % page == 0);
        key(r, 'n', 'n', 'p', ' ');
        // Two presses of 'n' reach chapter 3, 'p' returns to chapter 2 at its start, and space
        // moves one page on.
        assertEquals("1," + page + ",1,0", pos("r.epub"));
        press(r, "Kitaplık");
        String row = rows(library())[0];
        assertTrue(row, row.matches("> 3\\d% Read - Ann"));
        select(library(), row);
        key(reader(), ' ');
        // Reopening resumes at the saved page, so one space gives two pages.
        assertEquals("1," + 2 * page + ",1,0", pos("r.epub"));
    }

    @Test public void chapterListGoesToChapterOrBack() throws Exception {
        ReaderCanvas r = openRead("memory");
        key(r, 'n', ' ');
        String here = pos("r.epub");
        press(r, "Bölümler");
        List ch = list("Read");
        assertArrayEquals(new String[] { "Chapter 1", "Chapter 2", "Chapter 3" }, rows(ch));
        // The list opens with the chapter being read selected.
        assertEquals(1, ch.getSelectedIndex());
        press(ch, "Geri");
        shown(r);
        assertEquals(here, pos("r.epub"));
        press(r, "Bölümler");
        select(list("Read"), "Chapter 3");
        shown(r);
        assertEquals("2,0,1,0", pos("r.epub"));
    }

    @Test public void fontAndNightAreSavedAndRestored() throws Exception {
        book("x.epub", book("X", "Ann"));
        book("y.epub", book("Y", "Bob"));
        select(start("memory"), "x");
        ReaderCanvas r = reader();
        press(r, "Yazı boyutu");
        // The command steps the font size from 1 to 2, and 'f' wraps it from 2 to 0; night mode is
        // the last field.
        assertEquals("0,0,2,0", pos("x.epub"));
        key(r, 'f');
        assertEquals("0,0,0,0", pos("x.epub"));
        press(r, "Gece / Gündüz");
        assertEquals("0,0,0,1", pos("x.epub"));
        // 'g' toggles night mode, so two presses leave it as it was.
        key(r, 'g', 'g');
        assertEquals("0,0,0,1", pos("x.epub"));
        press(r, "Kitaplık");
        select(library(), "y");
        key(reader(), 'f', 'g');
        // Ending at font 1 and night 0 after one 'f' and one 'g' fits y starting from the font 0
        // and night 1 that x used last.
        assertEquals("0,0,1,0", pos("y.epub"));
        press(reader(), "Kitaplık");
        select(library(), "X - Ann");
        key(reader(), ' ');
        // x still opens in night mode, so the settings are kept for each book.
        assertTrue(pos("x.epub"), pos("x.epub").endsWith(",0,1"));
    }

    @Test public void taughtKeysPageAndCanBeCancelledOrCleared() throws Exception {
        ReaderCanvas r = openRead("memory");
        press(r, "Tuşları ayarla");
        key(r, '7', '1');
        // Teaching stores the forward key's code and then the back key's code: '7' is 55 and '1'
        // is 49.
        assertEquals("55,49", Store.get("#keys"));
        key(r, '7');
        int page = top("r.epub");
        assertTrue(page > 0);
        key(r, '1');
        assertEquals(0, top("r.epub"));

        press(r, "Tuşları ayarla");
        key(r, '3');
        // Cancel keeps the earlier keys both in use and in the store.
        press(r, "İptal");
        key(r, '7');
        assertEquals(page, top("r.epub"));
        assertEquals("55,49", Store.get("#keys"));

        press(r, "Tuşları ayarla");
        press(r, "Sıfırla");
        // Reset stores 0,0, after which '7' no longer turns the page.
        assertEquals("0,0", Store.get("#keys"));
        key(r, '7');
        assertEquals(page, top("r.epub"));
    }

    @Test public void exitSavesAndNextStartShowsSavedLibrary() throws Exception {
        ReaderCanvas r = openRead("file");
        key(r, 'n', ' ');
        String here = pos("r.epub");
        press(r, "Kitaplık");
        String row = rows(library())[0];
        assertTrue(row, row.startsWith("> 3"));
        select(library(), row);
        press(reader(), "Çıkış");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EpubReader);

        book("new.epub", new byte[] { 1 });
        // With the "file" store the saved library comes back as it was, so the book added on disk
        // in the meantime is not listed.
        assertArrayEquals(new String[] { row }, rows(start("file")));
        assertEquals(here, pos("r.epub"));
    }
}
