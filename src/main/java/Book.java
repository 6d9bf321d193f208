// Kütüphane kaydı: bir EPUB ve okuma ilerlemesi.
final class Book {
    String path;     // FS yolu
    String title;
    String author;
    /**
     * Shown by label only when both seq and pct are positive.
     */
    int pct;
    int seq;         // okunma sırası

    Book(String path) { this.path = path; title = null; author = ""; }

    /**
     * For example, "/books/My_Book.EPUB" gives "My Book". The extension check ignores case.
     */
    String name() {
        int s = path.lastIndexOf('/');
        String n = s >= 0 ? path.substring(s + 1) : path;
        if (n.toLowerCase().endsWith(".epub")) n = n.substring(0, n.length() - 5);
        return n.replace('_', ' ');
    }

    /**
     * For example, seq 3, pct 42, no title and author "A" on that path give "42% My Book - A".
     */
    String label() {
        String head = (title == null || title.length() == 0) ? name() : title;
        StringBuffer sb = new StringBuffer();
        if (seq > 0 && pct > 0) sb.append(pct).append("% ");
        sb.append(head);
        if (author != null && author.length() > 0) sb.append(" - ").append(author);
        return sb.toString();
    }

    /**
     * Writes four tab-separated fields: title, author, pct and seq. A null title is written as "",
     * and clean keeps tabs and newlines out of the text so decode can split the line again.
     */
    String encode() {
        return Util.cat(Util.cat(clean(title == null ? "" : title), "\t", clean(author), "\t"),
                String.valueOf(pct), "\t", String.valueOf(seq));
    }

    static String clean(String s) { return s.replace('\t', ' ').replace('\n', ' '); }

    /**
     * Reverses encode, and an empty title comes back as null. On a malformed line the exception is
     * swallowed, and fields assigned before the failure keep their new values. The path is not
     * part of the line.
     */
    void decode(String line) {
        try {
            int a = line.indexOf('\t');
            int b = line.indexOf('\t', a + 1);
            int c = line.indexOf('\t', b + 1);
            String t = line.substring(0, a);
            title = t.length() > 0 ? t : null;
            author = line.substring(a + 1, b);
            pct = Integer.parseInt(line.substring(b + 1, c));
            seq = Integer.parseInt(line.substring(c + 1));
        } catch (Exception e) { }
    }
}
