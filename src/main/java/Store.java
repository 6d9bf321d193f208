/*
 * Keeps string key-value pairs in a device record store, with each record holding the key and the
 * value separated by the first newline. On first use, init reads every record into in-memory
 * tables of values and record ids. get then reads only from memory, and put updates memory and
 * then overwrites or adds that key's record. If the store cannot be opened, values still work in
 * memory but are not written. close drops everything, so the next call loads again.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/* =====================================================================
 *  Store: kayıt deposu (record store) üzerine küçük anahtar-değer
 *  deposu. Her kayıt "anahtar\ndeğer" biçiminde UTF-8 olarak tutulur.
 * ===================================================================== */
final class Store {

    private static final String NAME = "epubpos";
    private static RecordStore rs;
    private static Hashtable vals;      // anahtar -> değer
    private static Hashtable ids;       // anahtar -> rs kayıt kimliği

    private static void init() {
        // vals being non-null marks the store as already loaded.
        if (vals != null) return;
        vals = new Hashtable();
        ids = new Hashtable();
        try {
            rs = RecordStore.openRecordStore(NAME, true);
            int n = rs.getNextRecordID();
            // Record ids start at 1; ids of deleted records throw here and are skipped by the
            // inner catch.
            for (int i = 1; i < n; i++) {
                try {
                    String rec = new String(rs.getRecord(i), "UTF-8");
                    int nl = rec.indexOf('\n');
                    // nl > 0 rejects records with an empty key or no separator.
                    if (nl > 0) {
                        String k = rec.substring(0, nl);
                        vals.put(k, rec.substring(nl + 1));
                        ids.put(k, new Integer(i));
                    }
                } catch (Exception e) {
                    // okunamayan kayıt: atla
                }
            }
        } catch (Exception e) {
            // With rs null, put still updates memory but skips writing.
            rs = null;
        }
    }

    static String get(String key) {
        init();
        return (String) vals.get(key);
    }

    static void put(String key, String value) {
        init();
        // Memory is updated first, so get returns the new value even if the write fails.
        vals.put(key, value);
        if (rs == null) return;
        try {
            byte[] data = Util.cat(key, "\n", value).getBytes("UTF-8");
            Integer id = (Integer) ids.get(key);
            // Reusing the known record id keeps one record per key instead of adding duplicates.
            if (id != null) {
                rs.setRecord(id.intValue(), data, 0, data.length);
            } else {
                int nid = rs.addRecord(data, 0, data.length);
                ids.put(key, new Integer(nid));
            }
        } catch (Exception e) {
            // yazma hatası: sessizce geç
        }
    }

    static void close() {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
        rs = null;
        // Clearing vals makes the next get or put open the store and read it again.
        vals = null;
        ids = null;
    }
}
