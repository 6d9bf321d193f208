/*
 * Shows a book one chapter at a time on a Canvas, word-wrapping the chapter text into lines and
 * paging through them a whole page at a time. The constructor restores a saved
 * "chapter,top,fontIdx,night" string from Store. loadChapter fetches the text and marks the layout
 * stale, and paint then calls layout to compute lines and pageLines for the current width. The
 * paging, font and night actions change chap or top, and then save writes the position back and
 * reports a percentage to the app. A key-learning mode captures a "next" key and then a "previous"
 * key, swapping the command menu while it runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/* =====================================================================
 *  ReaderCanvas: kitap okuma ekranı.
 *  Sayfalama içeride kelime-sarma ile yapılır (Canvas üzerinde çizim).
 *
 *  Tuş düzeni:
 *    Öğretilmiş tuşlar  -> sonraki / önceki sayfa ("Tuşları ayarla")
 *    aşağı / sağ / ateş / boşluk -> sayfa ileri
 *    yukarı / sol       -> sayfa geri
 *    n / p              -> sonraki / önceki bölüm
 *    g                  -> gece / gündüz
 *    f                  -> yazı boyutu
 *    Komutlar           -> menü (bölüm listesi, yazı boyutu, gece modu,
 *                          tuş ayarı, kitaplık, çıkış)
 * ===================================================================== */
final class ReaderCanvas extends Canvas implements CommandListener {

    /**
     * Pixel inset used on the left, top and bottom of the text area and for the status text.
     */
    private static final int MARGIN = 4;
    private static final int LEARN_NONE = 0;
    private static final int LEARN_NEXT = 1;
    private static final int LEARN_PREV = 2;

    private final EpubReader app;
    private final Epub book;
    private final String path;

    private int chap = 0;
    private int top = 0;          // ilk görünür satır
    private String text = "";
    private String[] lines = new String[0];

    private int fontIdx;          // 0 küçük, 1 orta, 2 büyük
    private boolean night;
    private Font font, small;
    /**
     * -1 marks the layout as stale; paint compares this with the current width and lays out again
     * when they differ.
     */
    private int layoutW = -1;
    private int lineH = 12;
    private int pageLines = 10;

    // 0 = yok, 1 = "şimdi sonraki sayfa" basmasını bekliyor,
    // 2 = "şimdi önceki sayfa" basmasını bekliyor
    private int learn = LEARN_NONE;
    private int lastKey = 0;
    private boolean gotKey = false;

    private final Command cChapters = new Command("Bölümler", Command.SCREEN, 1);
    private final Command cFont = new Command("Yazı boyutu", Command.SCREEN, 2);
    private final Command cNight = new Command("Gece / Gündüz", Command.SCREEN, 3);
    private final Command cKeys = new Command("Tuşları ayarla", Command.SCREEN, 4);
    private final Command cLib = new Command("Kitaplık", Command.SCREEN, 5);
    private final Command cExit = new Command("Çıkış", Command.EXIT, 6);

    private final Command cBack = new Command("Geri", Command.BACK, 1);
    private final Command cCancelLearn = new Command("İptal", Command.BACK, 1);
    private final Command cClearKeys = new Command("Sıfırla", Command.SCREEN, 2);
    private List chapList;

    ReaderCanvas(EpubReader app, Epub book, String path) {
        this.app = app;
        this.book = book;
        this.path = path;
        this.fontIdx = app.fontIdx;
        this.night = app.night;

        // İlerleme
        int startChap = 0, startTop = 0;
        // The stored value has the same "chap,top,fontIdx,0|1" form that save writes.
        String pos = Store.get(path);
        if (pos != null) {
            // A missing comma gives indexOf -1, so a substring or parse throws; the catch resets
            // only chapter and top, and a fontIdx or night value parsed before the failure is
            // kept.
            try {
                int c1 = pos.indexOf(',');
                int c2 = pos.indexOf(',', c1 + 1);
                int c3 = pos.indexOf(',', c2 + 1);
                startChap = Integer.parseInt(pos.substring(0, c1));
                startTop = Integer.parseInt(pos.substring(c1 + 1, c2));
                fontIdx = Integer.parseInt(pos.substring(c2 + 1, c3));
                night = pos.substring(c3 + 1).trim().equals("1");
            } catch (Exception e) {
                startChap = 0; startTop = 0;
            }
        }
        // A stored chapter outside the current book's range restarts at the beginning.
        if (startChap < 0 || startChap >= book.chapters.size()) {
            startChap = 0;
            startTop = 0;
        }
        applyFont();

        addCommand(cChapters);
        addCommand(cFont);
        addCommand(cNight);
        addCommand(cKeys);
        addCommand(cLib);
        addCommand(cExit);
        setCommandListener(this);
        setFullScreenMode(false);

        // loadChapter resets top to 0, so the saved top is applied afterwards; layout later clamps
        // it and aligns it to a page start.
        loadChapter(startChap);
        top = startTop;     // layout yeni yapıldığında düzeltilecek
    }

    private void applyFont() {
        // Any index other than 0 or 2, including a bad stored value, maps to the medium size.
        int size = fontIdx == 0 ? Font.SIZE_SMALL
                : fontIdx == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One pixel of spacing is added between lines.
        lineH = font.getHeight() + 1;
    }

    private void loadChapter(int c) {
        chap = c;
        top = 0;
        try {
            text = book.chapterText(c);
        } catch (Throwable e) {
            // String.valueOf turns a null message into "null" rather than throwing.
            text = Util.cat("[Bölüm okunamadı: ", String.valueOf(e.getMessage()), "]");
        }
        // A placeholder keeps text non-empty so the page shows something.
        if (text.length() == 0) text = "(Bu bölümde metin yok)";
        layoutW = -1; // lines yeniden yapılacak
        // Emptying lines also makes paint run layout on its next call.
        lines = new String[0];
    }

    private void layout() {
        int w = getWidth(), h = getHeight();
        layoutW = w;
        int statusH = small.getHeight() + 3;
        // Example: height 160, small font 12 so statusH is 15, margins 8, and lineH 15 give
        // (160-15-8)/15 = 9 lines per page.
        pageLines = (h - statusH - MARGIN * 2) / lineH;
        if (pageLines < 1) pageLines = 1;
        lines = wrap(text, w - MARGIN * 2, font);
        // Clamps top to the last line, then rounds it down to a page start, e.g. top 23 with 9
        // lines per page becomes 18.
        if (top >= lines.length) top = Math.max(0, lines.length - 1);
        top = (top / pageLines) * pageLines; // sayfa başına hizala
    }

    /** Metni verilen genişliğe göre satırlara böler (paragraflara duyarlı). */
    private static String[] wrap(String s, int width, Font f) {
        // Each '\n' starts a new paragraph that is wrapped on its own; an empty paragraph gives a
        // blank line.
        Vector out = new Vector();
        int spW = f.charWidth(' ');
        int pos = 0, len = s.length();
        while (pos <= len) {
            int nl = s.indexOf('\n', pos);
            if (nl < 0) nl = len;
            String para = s.substring(pos, nl);
            wrapPara(para, width, f, spW, out);
            // Text ending in '\n' gets one more pass with an empty paragraph, so "a\n" gives ["a",
            // ""].
            if (nl >= len) break;
            pos = nl + 1;
        }
        String[] arr = new String[out.size()];
        out.copyInto(arr);
        return arr;
    }

    /**
     * Greedy wrapping: words are separated by spaces, and runs of spaces collapse to one space
     * between words on the same line.
     */
    private static void wrapPara(String p, int width, Font f, int spW, Vector out) {
        int len = p.length();
        if (len == 0) { out.addElement(""); return; }
        StringBuffer line = new StringBuffer();
        int lineW = 0;
        int pos = 0;
        while (pos < len) {
            // boşlukları atla
            while (pos < len && p.charAt(pos) == ' ') pos++;
            if (pos >= len) break;
            int sp = p.indexOf(' ', pos);
            if (sp < 0) sp = len;
            String word = p.substring(pos, sp);
            pos = sp;
            int ww = f.stringWidth(word);
            // A word wider than the whole line cannot be placed, so the current line is flushed
            // and the word is split character by character.
            if (ww > width) {
                // çok uzun kelime: harf harf böl
                if (line.length() > 0) {
                    out.addElement(line.toString()); line.setLength(0); lineW = 0;
                }
                for (int i = 0; i < word.length(); i++) {
                    char c = word.charAt(i);
                    int cw = f.charWidth(c);
                    // The line.length() > 0 check keeps at least one character per line, even if a
                    // single character is wider than width.
                    if (lineW + cw > width && line.length() > 0) {
                        out.addElement(line.toString()); line.setLength(0); lineW = 0;
                    }
                    line.append(c); lineW += cw;
                }
                // The tail of a split word stays in line, so following words can continue on that
                // line.
                continue;
            }
            if (line.length() == 0) {
                line.append(word); lineW = ww;
            } else if (lineW + spW + ww <= width) {
                line.append(' ').append(word); lineW += spW + ww;
            } else {
                out.addElement(line.toString());
                line.setLength(0); line.append(word); lineW = ww;
            }
        }
        if (line.length() > 0) out.addElement(line.toString());
    }

    /**
     * Each chapter counts equally. Example: chapter index 2 of 5, top 50 of 200 lines gives page
     * 25 and (200+25)/5 = 45.
     */
    private int percent() {
        int total = book.chapters.size();
        // Reaching the last page of the last chapter reports 100 even though the formula below
        // would give less.
        if (chap == total - 1 && top + pageLines >= lines.length && lines.length > 0)
            return 100;
        int page = lines.length == 0 ? 0 : (top * 100 / lines.length);
        return (chap * 100 + page) / total;
    }

    // ------------------------- Çizim -------------------------

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Layout is deferred to paint so that getWidth and getHeight reflect the real canvas size.
        if (layoutW != w || lines.length == 0) layout();

        int bg = night ? 0x000000 : 0xFFFFFF;
        int fg = night ? 0xC0C0C0 : 0x000000;
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        g.setFont(font);

        // In learn mode only the instructions are drawn, with no page text or status bar.
        if (learn != LEARN_NONE) {
            paintLearn(g, w);
            return;
        }

        int y = MARGIN;
        // The last page of a chapter may hold fewer than pageLines lines.
        int end = Math.min(lines.length, top + pageLines);
        for (int i = top; i < end; i++) {
            g.drawString(lines[i], MARGIN, y, Graphics.LEFT | Graphics.TOP);
            y += lineH;
        }

        // alt çubuk: bölüm ve ilerleme
        int statusH = small.getHeight() + 3;
        g.setColor(night ? 0x606060 : 0x808080);
        g.drawLine(0, h - statusH, w, h - statusH);
        g.setFont(small);
        String st = Util.cat(Util.cat("Bölüm ", String.valueOf(chap + 1), "/",
                String.valueOf(book.chapters.size())), "   %", String.valueOf(percent()));
        g.drawString(st, MARGIN, h - statusH + 2, Graphics.LEFT | Graphics.TOP);
    }

    private void paintLearn(Graphics g, int w) {
        String[] rows = new String[6];
        rows[0] = "TUŞ AYARI";
        rows[1] = learn == LEARN_NEXT ? "Şimdi SONRAKİ sayfa" : "Şimdi ÖNCEKİ sayfa";
        rows[2] = "için kullanmak istediğiniz tuşa basın";
        // Showing the last received code lets the user see whether a key reaches the canvas at
        // all.
        rows[3] = gotKey ? Util.cat("Son gelen tuş kodu: ", String.valueOf(lastKey))
                : "Henüz tuş gelmedi";
        rows[4] = "Tuş gelmiyorsa o tuş uygulamaya";
        rows[5] = "ulaşmıyor demektir (İptal'e basın)";
        int y = MARGIN + 2;
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i], MARGIN, y, Graphics.LEFT | Graphics.TOP);
            y += lineH;
        }
    }

    // ------------------------- Sayfalama -------------------------

    private void nextPage() {
        // Past the last page, the next chapter is loaded with top 0; its layout happens in the
        // next paint. On the final page of the final chapter nothing changes and nothing is saved.
        if (top + pageLines < lines.length) {
            top += pageLines;
        } else if (chap + 1 < book.chapters.size()) {
            loadChapter(chap + 1);
        } else {
            return;
        }
        save();
        repaint();
    }

    private void prevPage() {
        if (top > 0) {
            top = Math.max(0, top - pageLines);
        } else if (chap > 0) {
            // layout runs at once here, because lines and pageLines are needed to jump to the
            // start of the previous chapter's last page, e.g. 95 lines with 9 per page gives top
            // 90.
            loadChapter(chap - 1);
            layout();
            top = ((lines.length - 1) / pageLines) * pageLines;
            if (top < 0) top = 0;
        } else {
            return;
        }
        save();
        repaint();
    }

    private void gotoChapter(int c) {
        if (c < 0 || c >= book.chapters.size()) return;
        loadChapter(c);
        save();
        repaint();
    }

    // ------------------------- Giriş -------------------------

    protected void keyPressed(int key) {
        // The first press in learn mode becomes the next-page key and the second the previous-page
        // key; only after the second are the keys saved and the normal menu restored.
        if (learn != LEARN_NONE) {
            lastKey = key;
            gotKey = true;
            if (learn == LEARN_NEXT) {
                app.kNext = key;
                learn = LEARN_PREV;
            } else {
                app.kPrev = key;
                learn = LEARN_NONE;
                endLearn();
                app.saveKeys();
            }
            repaint();
            return;
        }
        // Öğrenilmiş tuşlar her zaman önceliklidir
        if (key != 0 && key == app.kNext) { nextPage(); return; }
        if (key != 0 && key == app.kPrev) { prevPage(); return; }

        int ga = 0;
        // getGameAction may throw for a key code that has no game action; that is treated as no
        // action.
        try { ga = getGameAction(key); } catch (Exception e) { ga = 0; }
        if (ga == DOWN || ga == RIGHT || ga == FIRE || key == ' ') {
            nextPage();
        } else if (ga == UP || ga == LEFT) {
            prevPage();
        } else if (key == 'n' || key == 'N') {
            gotoChapter(chap + 1);
        } else if (key == 'p' || key == 'P') {
            gotoChapter(chap - 1);
        } else if (key == 'g' || key == 'G') {
            toggleNight();
        } else if (key == 'f' || key == 'F') {
            cycleFont();
        }
    }

    protected void keyRepeated(int key) {
        // Repeats are ignored while learning so that holding a key does not also assign it as the
        // previous-page key.
        if (learn != LEARN_NONE) return;
        keyPressed(key);
    }

    protected void sizeChanged(int w, int h) {
        // Only marks the layout stale; the next paint recomputes lines and pageLines.
        layoutW = -1;
    }

    private void toggleNight() {
        night = !night;
        // Copied into app so that later reader screens start with this setting.
        app.night = night;
        save();
        repaint();
    }

    private void cycleFont() {
        // Konumu oranlı koru
        int total = Math.max(1, lines.length);
        int oldTop = top;
        // Cycles small, medium, large, then back to small.
        fontIdx = (fontIdx + 1) % 3;
        app.fontIdx = fontIdx;
        applyFont();
        layout();
        top = (oldTop * lines.length / total / pageLines) * pageLines;
        save();
        repaint();
    }

    private void startLearn() {
        learn = LEARN_NEXT;
        gotKey = false;
        // menüyü geçici olarak sade tut
        removeCommand(cChapters); removeCommand(cFont); removeCommand(cNight);
        removeCommand(cKeys); removeCommand(cLib); removeCommand(cExit);
        addCommand(cCancelLearn); addCommand(cClearKeys);
        repaint();
    }

    private void endLearn() {
        learn = LEARN_NONE;
        removeCommand(cCancelLearn);
        removeCommand(cClearKeys);
        addCommand(cChapters); addCommand(cFont); addCommand(cNight);
        addCommand(cKeys); addCommand(cLib); addCommand(cExit);
    }

    // ------------------------- Kayıt -------------------------

    void save() {
        // Writes the same comma-separated form that the constructor parses.
        Store.put(path, Util.cat(
                Util.cat(String.valueOf(chap), ",", String.valueOf(top), ","),
                String.valueOf(fontIdx), (night ? ",1" : ",0")));
        app.progress(path, percent());
    }

    // ------------------------- Komutlar -------------------------

    public void commandAction(Command c, Displayable d) {
        // In the IMPLICIT list, choosing an item sends the select command, so any command other
        // than Back means a chapter was picked.
        if (d == chapList) {
            if (c == cBack) {
                app.display.setCurrent(this);
            } else {
                int idx = chapList.getSelectedIndex();
                // The canvas is shown again before gotoChapter so that its repaint goes to the
                // visible screen.
                app.display.setCurrent(this);
                gotoChapter(idx);
            }
            return;
        }
        if (c == cCancelLearn) {
            // Reloads the saved keys, undoing a next key that was already assigned in the first
            // learning step.
            app.loadKeys(); // eski eşleşmeleri geri al
            endLearn();
            repaint();
        } else if (c == cClearKeys) {
            // Setting both codes to 0 leaves only the built-in keys active.
            app.kNext = 0; app.kPrev = 0;
            app.saveKeys();
            endLearn();
            repaint();
        } else if (c == cChapters) {
            String[] titles = book.chapterTitles();
            // The list is rebuilt on each open with the current chapter selected; an empty book
            // title falls back to the generic heading.
            chapList = new List(book.title.length() > 0 ? book.title : "Bölümler",
                    List.IMPLICIT);
            for (int i = 0; i < titles.length; i++)
                chapList.append(titles[i], null);
            chapList.setSelectedIndex(chap, true);
            chapList.addCommand(cBack);
            chapList.setCommandListener(this);
            app.display.setCurrent(chapList);
        } else if (c == cFont) {
            cycleFont();
        } else if (c == cNight) {
            toggleNight();
        } else if (c == cKeys) {
            startLearn();
        } else if (c == cLib) {
            // Progress is saved before leaving the reader so that the position survives.
            save();
            app.showLibrary();
        } else if (c == cExit) {
            save();
            app.exitApp();
        }
    }
}
