/*
 * Keeps a library of EPUB files across runs, finds books by scanning storage or browsing folders,
 * and opens a chosen book on a worker thread into a ReaderCanvas. The book list is persisted in
 * Store as newline-separated paths under "#books", and each book's metadata is stored under "m:"
 * plus its path. A global counter seq is given to each book as it is opened, so the library lists
 * the latest opened book first. The Scanner, TitleReader and Loader threads each follow a modal
 * alert and end by showing the library, the reader or an error. Code that rebuilds, copies or
 * sorts books locks on the MIDlet instance.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** uygulama: kutuphane + dosya secici + okuyucu. */
public class EpubReader extends MIDlet implements CommandListener {

    Display display;
    int fontIdx = 1;
    boolean night = false;

    // tus eslemeleri ("sonraki,onceki" olarak saklanir)
    int kNext = 0;
    int kPrev = 0;
    /**
     * Parses "#keys" as "next,prev", so "35,42" gives kNext 35 and kPrev 42. Both are reset first,
     * so a missing key leaves 0. A value without a comma makes substring(0, -1) throw, and a value
     * that is not a number fails too; either case resets both to 0.
     */
    void loadKeys() {
        String r = Store.get("#keys");
        kNext = 0; kPrev = 0;
        if (r == null) return;
        try {
            int c = r.indexOf(',');
            kNext = Integer.parseInt(r.substring(0, c));
            kPrev = Integer.parseInt(r.substring(c + 1).trim());
        } catch (Exception e) { kNext = 0; kPrev = 0; }
    }
    /**
     * Writes the same "next,prev" form that loadKeys parses back.
     */
    void saveKeys() {
        Store.put("#keys", Util.cat(String.valueOf(kNext), ",", String.valueOf(kPrev)));
    }

    // kutuphane
    private int seq = 0;                       // son acilan kitap icin sayac
    /**
     * Master list of Book records, replaced wholesale by Scanner; seq above always holds the
     * highest Book.seq seen, so the next ++seq ranks above every stored book.
     */
    private final Vector books = new Vector(); // Book nesneleri
    /**
     * Sorted copy rebuilt by showLibrary; index i in the library List maps to order element i,
     * which is how a selection finds its Book.
     */
    private final Vector order = new Vector(); // siralanmis gorunum
    private List library, browser;
    /**
     * Parallel to the browser List's items: each holds a root name, "..", a folder name ending in
     * "/" or an .epub file name, resolved against curPath on selection.
     */
    private final Vector names = new Vector();
    private String curPath;                    // null = depolama koklari
    private ReaderCanvas reader;

    private final Command cExit    = new Command("Çıkış", Command.EXIT, 9);
    private final Command cScan    = new Command("Yeniden tara", Command.SCREEN, 1);
    private final Command cTitles  = new Command("Başlıkları oku", Command.SCREEN, 2);
    private final Command cFolders = new Command("Klasörler", Command.SCREEN, 3);
    private final Command cUp      = new Command("Üst klasör", Command.BACK, 1);
    private final Command cLibrary = new Command("Kitaplık", Command.SCREEN, 2);

    /**
     * Returns early if display is already set, so a resume after pauseApp does not rebuild the
     * lists or reload books.
     */
    protected void startApp() {
        if (display != null) return;
        display = Display.getDisplay(this);
        loadKeys();

        library = new List("Kitaplık", List.IMPLICIT);
        library.addCommand(cScan);
        library.addCommand(cTitles);
        library.addCommand(cFolders);
        library.addCommand(cExit);
        library.setCommandListener(this);

        browser = new List("Dosyalar", List.IMPLICIT);
        browser.addCommand(cUp);
        browser.addCommand(cLibrary);
        browser.addCommand(cExit);
        browser.setCommandListener(this);

        loadBooks();
        if (books.size() == 0) startScan();    // kayitli kitap yok: taramayi baslat
        else showLibrary();
    }
    protected void pauseApp() {}
    /**
     * Calls reader.save() before Store.close().
     */
    protected void destroyApp(boolean unconditional) {
        if (reader != null) reader.save();
        Store.close();
    }
    void exitApp() { destroyApp(true); notifyDestroyed(); }

    // ---- kutuphane: Kitap nesneleri ----------------------------------------

    private void loadBooks() {
        // Walks "#books" segment by segment: for "a\nb\n", p=0 gives "a", p=2 gives "b", and p=4
        // reaches n and stops. Empty segments such as the one between "\n\n" are skipped, and a
        // missing final newline still yields the last path because q falls back to n.
        books.removeAllElements();
        String idx = Store.get("#books");
        if (idx == null) return;
        int p = 0, n = idx.length();
        while (p < n) {
            int q = idx.indexOf('\n', p);
            if (q < 0) q = n;
            String path = idx.substring(p, q);
            p = q + 1;
            if (path.length() == 0) continue;
            Book b = new Book(path);
            String m = Store.get(Util.cat("m:", path));
            if (m != null) b.decode(m);
            // Lifts seq to the largest stored value so newly opened books keep ranking above older
            // ones.
            if (b.seq > seq) seq = b.seq;
            books.addElement(b);
        }
    }

    /**
     * Rewrites only the path index; each book's metadata lives under its own "m:" key and is
     * written by saveMeta.
     */
    private void saveBookList() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < books.size(); i++)
            sb.append(((Book) books.elementAt(i)).path).append('\n');
        Store.put("#books", sb.toString());
    }

    /**
     * Linear search by exact path string; the first match wins, and the result is null when the
     * path is not listed.
     */
    private Book find(String path) {
        for (int i = 0; i < books.size(); i++) {
            Book b = (Book) books.elementAt(i);
            if (b.path.equals(path)) return b;
        }
        return null;
    }

    private void saveMeta(Book b) {
        Store.put(Util.cat("m:", b.path), b.encode());
    }

    /** kitap acildi: kaydi guncelle, en son acilan yap. */
    void bookOpened(String path, String title, String author) {
        // A book opened from the folder browser may not be in the scanned list, so it is appended
        // and the index is saved before its metadata.
        Book b = find(path);
        if (b == null) {
            // taramadan atlanmis olabilir: kaydi kendimiz olustur
            b = new Book(path);
            books.addElement(b);
            saveBookList();
        }
        // Only a non-empty title replaces the stored one, while any non-null author, even an empty
        // one, overwrites it.
        if (title != null && title.length() > 0) b.title = title;
        if (author != null) b.author = author;
        // Pre-incrementing makes this book's seq the new maximum, which puts it first in
        // showLibrary and earns the "> " marker.
        b.seq = ++seq;
        saveMeta(b);
    }

    /** ilerleme degisti: kayitli kitapsa sakla. */
    void progress(String path, int pct) {
        // Skips the Store write when the percentage is unchanged, and ignores paths that are not
        // in the library.
        Book b = find(path);
        if (b == null || b.pct == pct) return;
        b.pct = pct;
        saveMeta(b);
    }

    // ---- kutuphane gosterimi: son acilanlar basta --------------------------

    synchronized void showLibrary() {
        order.removeAllElements();
        for (int i = 0; i < books.size(); i++) order.addElement(books.elementAt(i));
        // ekleme siralamasi: once son acilanlar, gerisi ada gore
        for (int i = 1; i < order.size(); i++) {
            Book b = (Book) order.elementAt(i);
            int j = i - 1;
            while (j >= 0 && before(b, (Book) order.elementAt(j))) {
                order.setElementAt(order.elementAt(j), j + 1); j--;
            }
            order.setElementAt(b, j + 1);
        }
        library.deleteAll();
        library.setTitle(Util.cat("Kitaplık (", String.valueOf(order.size()), ")"));
        if (order.size() == 0)
                library.append("(Kitap yok - 'Yeniden tara' ya da 'Klasörler')", null);
        for (int i = 0; i < order.size(); i++) {
            Book b = (Book) order.elementAt(i);
            String nm = b.label();
            // The marker goes only on a first entry whose seq equals the global counter. Books
            // never opened have seq 0, and if the last opened book was dropped by a rescan, no
            // entry reaches seq and none is marked.
            if (i == 0 && b.seq > 0 && b.seq == seq) nm = Util.cat("> ", nm);
            library.append(nm, null);
        }
        display.setCurrent(library);
    }

    /** a once mi gelmeli: once son acilan, sonra ada gore (kucuk-buyuk harf onemsiz). */
    private static boolean before(Book a, Book b) {
        // A higher seq comes first. Equal seqs fall through to a lowercase label comparison, which
        // compares character codes.
        if (a.seq != b.seq) return a.seq > b.seq;
        return a.label().toLowerCase().compareTo(b.label().toLowerCase()) < 0;
    }

    // ---- tarama -------------------------------------------------------------

    private void startScan() {
        Alert a = new Alert("", "Kitaplar taranıyor...", null, null);
        // The alert never times out; it stays until Scanner ends by calling showLibrary.
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
        new Thread(new Scanner()).start();
    }

    private final class Scanner implements Runnable {
        private final Vector found = new Vector();

        public void run() {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots != null && roots.hasMoreElements()) {
                    String r = (String) roots.nextElement();
                    // system kokunu atla; store icin kullanici klasorunu tara
                    if (!r.endsWith("/")) r = Util.cat(r, "/");
                    String lr = r.toLowerCase();
                    if (lr.startsWith("system")) continue;
                    if (lr.startsWith("store"))
                        scan("file:///store/home/user/", 0);
                    else scan(Util.cat("file:///", r), 0);
                }
            } catch (Throwable t) { /* FileSystemRegistry yok: bos tarama */ }
            // kesif bitti: varsa kaydi korunarak (okunmus ilerleme), yoksa yeni
            Vector yeni = new Vector();
            // Reuses the in-memory Book when the path is already listed, so seq, pct and title
            // survive a rescan; otherwise it rebuilds the Book from its "m:" record, which is
            // never deleted, so a file that reappears gets its old progress back.
            for (int i = 0; i < found.size(); i++) {
                String p = (String) found.elementAt(i);
                Book b = find(p);
                if (b == null) {
                    b = new Book(p);
                    String m = Store.get(Util.cat("m:", p));
                    if (m != null) b.decode(m);
                }
                yeni.addElement(b);
            }
            // Only the swap is locked; the new list is built outside the lock so showLibrary is
            // never blocked during file access.
            synchronized (EpubReader.this) {
                books.removeAllElements();
                for (int i = 0; i < yeni.size(); i++) books.addElement(yeni.elementAt(i));
            }
            saveBookList();     // bulunamayan kayitlar listeden cikar
            showLibrary();
        }

        private void scan(String dir, int depth) {
            // The 500 cap is checked once per folder, so a folder entered below the cap adds all
            // of its .epub files even if that passes 500.
            if (found.size() >= 500) return;
            Vector subdirs = new Vector();
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dir, Connector.READ);
                Enumeration items = fc.list("*", false);
                while (items.hasMoreElements()) {
                    String it = (String) items.nextElement();
                    // Folder entries come back from list() with a trailing "/"; only names ending
                    // ".epub" in any case count as books.
                    if (it.endsWith("/")) subdirs.addElement(it);
                    else if (it.toLowerCase().endsWith(".epub"))
                        found.addElement(Util.cat(dir, it));
                }
            } catch (Throwable t) {
                // acilamayan klasoru atla, taramaya devam et
            } finally {
                try { if (fc != null) fc.close(); } catch (Exception e) {}
            }
            // Subfolders are visited only after the finally block has closed this folder, so the
            // recursion holds one connection at a time. Folders are listed down to depth 5, and
            // any subfolder whose name starts with "system" is skipped.
            if (depth >= 5) return;
            for (int i = 0; i < subdirs.size(); i++) {
                String s = (String) subdirs.elementAt(i);
                if (!s.toLowerCase().startsWith("system"))
                    scan(Util.cat(dir, s), depth + 1);
            }
        }
    }

    // ---- baslik okuma: epub acip baslik al (arka planda, ilerleterek)

    private void startTitleScan() {
        Alert a = new Alert("", "Başlıklar okunuyor...", null, null);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
        new Thread(new TitleReader(a)).start();
    }

    private final class TitleReader implements Runnable {
        private final Alert alert;
        TitleReader(Alert a) { alert = a; }
        /**
         * Books that already have a title are skipped. A failed parse leaves the title null, so
         * the next run retries that file. The "i/n" counter also counts the skipped books.
         */
        public void run() {
            // A copy taken at the start, so a rescan that rebuilds the list meanwhile neither
            // shortens nor shifts it; progress reads "i/n".
            Book[] list;
            synchronized (EpubReader.this) {
                list = new Book[books.size()];
                books.copyInto(list);
            }
            int n = list.length;
            for (int i = 0; i < n; i++) {
                Book b = list[i];
                if (b.title != null) continue;          // zaten var
                alert.setString(Util.cat(Util.cat("Başlıklar okunuyor ",
                            String.valueOf(i + 1), "/", String.valueOf(n)),
                        "\n", b.name()));
                try {
                    // Reads the whole file into memory just to get its title and author.
                    Epub bk = Epub.open(readFile(b.path));
                    if (bk.title.length() > 0) b.title = bk.title;
                    b.author = bk.author;
                    saveMeta(b);
                } catch (Throwable t) {
                    // bozuk epub: dosya adi kalsin, sonrakine gec
                }
            }
            showLibrary();
        }
    }

    // ---- gezgin (alt klasorlere inme) ----------------------------------------

    private void add(String label, String target) {
        browser.append(label, null);
        names.addElement(target);
    }

    private void showBrowser(String dir) {
        browser.deleteAll();
        names.removeAllElements();
        try {
            if (dir == null) {
                browser.setTitle("Depolama");
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String r = (String) roots.nextElement();
                    if (!r.endsWith("/")) r = Util.cat(r, "/");
                    add(r, r);
                }
                curPath = null;
                display.setCurrent(browser);
                return;
            }
            FileConnection fc = (FileConnection)
                    Connector.open(dir, Connector.READ);
            Vector dirs = new Vector(), epubs = new Vector();
            try {
                Enumeration items = fc.list("*", false);
                while (items.hasMoreElements()) {
                    String it = (String) items.nextElement();
                    if (it.endsWith("/")) dirs.addElement(it);
                    else if (it.toLowerCase().endsWith(".epub"))
                        epubs.addElement(it);
                }
            } finally { fc.close(); }
            sort(dirs); sort(epubs);
            curPath = dir;
            browser.setTitle(dir.startsWith("file:///")
                    ? dir.substring(8) : dir);
            add("[..] Üst klasör", "..");
            for (int i = 0; i < dirs.size(); i++) {
                String d = (String) dirs.elementAt(i);
                add(Util.cat("[", d, "]"), d);
            }
            for (int i = 0; i < epubs.size(); i++) {
                String f = (String) epubs.elementAt(i);
                add(f, f);
            }
            display.setCurrent(browser);
        } catch (Exception e) {
            // klasor acilamadi: koklara don ve hatayi goster
            String msg = String.valueOf(e.getMessage());
            showBrowser(null);
            error(Util.cat("Klasör açılamadı: ", msg), browser);
        }
    }

    /**
     * In-place insertion sort that ignores letter case and keeps equal names in their listed
     * order.
     */
    private static void sort(Vector v) {
        for (int i = 1; i < v.size(); i++) {
            String k = (String) v.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((String) v.elementAt(j))
                    .toLowerCase().compareTo(k.toLowerCase()) > 0) {
                v.setElementAt(v.elementAt(j), j + 1); j--;
            }
            v.setElementAt(k, j + 1);
        }
    }

    private static String parent(String dir) {
        String d = dir.endsWith("/")
                ? dir.substring(0, dir.length() - 1) : dir;
        int slash = d.lastIndexOf('/');
        if (slash < 0) return null;
        String p = d.substring(0, slash + 1);
        return (p.length() > 8) ? p : null;     // 'file:///' altina indirme
    }

    private void error(String msg, final Displayable back) {
        final Alert a = new Alert("Hata", msg, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        // Queued behind earlier setCurrent calls (the loading alert, the browser), so that none of
        // them, shown later, covers the error.
        display.callSerially(new Runnable() {
            // Once the alert is dismissed, back becomes the current screen.
            public void run() { display.setCurrent(a, back); }
        });
    }

    // ---- komutlar + yukleme -----------------------------------------------------

    public void commandAction(Command c, Displayable d) {
        if (c == cExit) {
            exitApp();
        } else if (c == cScan) {
            startScan();
        } else if (c == cTitles) {
            startTitleScan();
        } else if (c == cFolders) {
            showBrowser(null);
        } else if (c == cLibrary) {
            showLibrary();
        } else if (c == cUp) {
            // Going up from the roots list returns to the library, and a null parent shows the
            // roots.
            if (curPath == null) showLibrary();
            else showBrowser(parent(curPath));
        } else if (c == List.SELECT_COMMAND && d == library) {
            int i = library.getSelectedIndex();
            // Rejects the placeholder row shown for an empty library, because order is then empty.
            if (i < 0 || i >= order.size()) return;
            openBook(((Book) order.elementAt(i)).path);
        } else if (c == List.SELECT_COMMAND && d == browser) {
            int i = browser.getSelectedIndex();
            if (i < 0 || i >= names.size()) return;
            String target = (String) names.elementAt(i);
            if (curPath == null) {
                showBrowser(Util.cat("file:///", target));
            } else if (target.equals("..")) {
                showBrowser(parent(curPath));
            } else if (target.endsWith("/")) {
                showBrowser(Util.cat(curPath, target));
            } else openBook(Util.cat(curPath, target));
        }
    }

    private void openBook(String path) {
        Alert a = new Alert("", "Yükleniyor...", null, null);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
        new Thread(new Loader(path)).start();
    }

    /**
     * Records the open before building the reader so the book is in the library for progress
     * calls. Setting reader lets destroyApp save it. Running out of memory is reported separately
     * because readFile allocates the whole file at once. Both errors return to the library, even
     * when the book was opened from the browser.
     */
    private final class Loader implements Runnable {
        private final String path;
        Loader(String path) { this.path = path; }
        public void run() {
            try {
                Epub book = Epub.open(readFile(path));
                bookOpened(path, book.title, book.author);   // kutuphane kaydi
                reader = new ReaderCanvas(EpubReader.this, book, path);
                display.setCurrent(reader);
            } catch (OutOfMemoryError e) {
                error("Bellek yetmedi (dosya çok büyük)", library);
            } catch (Throwable t) {          // diger tum hatalar
                error(String.valueOf(t.getMessage()), library);
            }
        }
    }

    /**
     * Sizes one array from fileSize and fills it in a loop, since read may return fewer bytes than
     * asked. A size of zero or less is refused. If the stream ends early, the array is returned
     * with its unread tail left zero. The stream is closed before the connection.
     */
    private static byte[] readFile(String path) throws Exception {
        FileConnection fc = (FileConnection)
                Connector.open(path, Connector.READ);
        InputStream in = null;
        try {
            int len = (int) fc.fileSize();
            if (len <= 0) throw new Exception("Dosya boş");
            byte[] data = new byte[len];
            in = fc.openInputStream();
            int pos = 0;
            while (pos < data.length) {
                int r = in.read(data, pos, data.length - pos);
                if (r < 0) break;
                pos += r;
            }
            return data;
        } finally {
            if (in != null) in.close();
            fc.close();
        }
    }
}
