/* =====================================================================
 *  Inflate: ZIP içindeki ham DEFLATE (RFC 1951) verisini açar.
 *  Saklanan, sabit Huffman ve dinamik Huffman bloklarını tanır.
 *  Bozuk veri her zaman bir Exception ile sonlanır.
 * ===================================================================== */
final class Inflate {

    /**
     * Base match length for length symbols 257 to 285, indexed by symbol minus 257; codes() adds
     * LEXT[s] extra bits, so symbol 266 (index 9) reads one bit and gives 13 or 14, and the last
     * entry gives 258 with no extra bits.
     */
    private static final int[] LBASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LEXT = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Base distance for each distance symbol, with DEXT giving its extra bit count; symbol 4 reads
     * one bit and gives a distance of 5 or 6.
     */
    private static final int[] DBASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DEXT = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    // kod uzunluğu kodlarının sırası
    private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private byte[] in;
    private int pos, end;
    /**
     * Bits already fetched but not yet used, lowest bit first; bits() stops fetching as soon as it
     * has enough, so bitCnt is always below 8 afterwards and these bits are the unread rest of the
     * last byte fetched.
     */
    private int bitBuf, bitCnt;
    private byte[] out;
    private int outPos;

    static byte[] inflate(byte[] src, int off, int len, int size) throws Exception {
        Inflate z = new Inflate();
        z.in = src;
        z.pos = off;
        z.end = off + len;
        z.out = new byte[size];
        int last;
        do {
            last = z.bits(1);
            int type = z.bits(2);
            if (type == 0) z.stored();
            else if (type == 1) z.fixed();
            else if (type == 2) z.dynamic();
            else throw bad();
        } while (last == 0);
        // The declared size must be matched exactly, so a stream that ends early is refused as
        // well as one that overruns.
        if (z.outPos != size) throw bad();
        return z.out;
    }

    private static Exception bad() { return new Exception("Bozuk sıkıştırılmış veri"); }

    /**
     * Returns the next n bits, the first one read as the lowest; with an empty buffer and input
     * byte 0xAD, bits(3) returns 5 and keeps 0x15 with 5 bits left. bits(0) reads nothing and
     * returns 0, which codes() needs for symbols that have no extra bits.
     */
    private int bits(int n) throws Exception {
        int v = bitBuf;
        while (bitCnt < n) {
            if (pos >= end) throw bad();
            v |= (in[pos++] & 0xff) << bitCnt;
            bitCnt += 8;
        }
        bitBuf = v >> n;
        bitCnt -= n;
        return v & ((1 << n) - 1);
    }

    private void stored() throws Exception {
        // Kalan bitler atılır; blok bir bayt sınırından başlar.
        bitBuf = 0;
        bitCnt = 0;
        // Because bitCnt is below 8, dropping the buffer lands exactly on the next byte; four
        // bytes then hold the length and its one's complement, so a length of 5 needs 0xFFFA.
        if (end - pos < 4) throw bad();
        int n = Epub.u16(in, pos);
        int nc = Epub.u16(in, pos + 2);
        pos += 4;
        if (n != (~nc & 0xffff) || n > end - pos || n > out.length - outPos) throw bad();
        System.arraycopy(in, pos, out, outPos, n);
        pos += n;
        outPos += n;
    }

    /**
     * Builds a canonical Huffman table: count[len] codes per length and the symbols ordered by
     * code. An over-subscribed set of lengths is refused.
     */
    private static void build(int[] count, int[] sym, int[] lengths, int off, int n) throws Exception {
        for (int i = 0; i < 16; i++) count[i] = 0;
        for (int i = 0; i < n; i++) count[lengths[off + i]]++;
        // left counts the codes still free at each length: lengths 1, 1 and 1 give 2 minus 3 at
        // length 1 and are refused, while an incomplete set passes.
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left = (left << 1) - count[len];
            if (left < 0) throw bad();
        }
        int[] offs = new int[16];
        // offs[len] is where codes of length len start in sym, so sym ends up sorted by length
        // and, within a length, by symbol; decode() depends on this order.
        for (int len = 1; len < 15; len++) offs[len + 1] = offs[len] + count[len];
        for (int i = 0; i < n; i++)
            if (lengths[off + i] != 0) sym[offs[lengths[off + i]]++] = i;
    }

    /**
     * Adds one bit per step, so the first bit read ends up as the code's top bit, then compares
     * the code with the first code of each length. For lengths A=1, B=2 and C=2 the bits 1 then 0
     * give code 2 at length 2, where first is 2, so the result is sym[1+0], which is B.
     */
    private int decode(int[] count, int[] sym) throws Exception {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - first < c) return sym[index + code - first];
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        throw bad();
    }

    private void fixed() throws Exception {
        int[] lengths = new int[318];
        for (int i = 0; i < 288; i++) lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        for (int i = 288; i < 318; i++) lengths[i] = 5;
        codes(lengths, 288, 30);
    }

    private void dynamic() throws Exception {
        int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) throw bad();
        int[] lengths = new int[nlen + ndist];
        int[] cl = new int[19];
        for (int i = 0; i < ncode; i++) cl[ORDER[i]] = bits(3);
        int[] count = new int[16], sym = new int[19];
        build(count, sym, cl, 0, 19);
        for (int i = 0; i < nlen + ndist;) {
            int s = decode(count, sym);
            // Symbols 0 to 15 are lengths. Symbol 16 repeats the previous length 3 to 6 times, 17
            // writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
            if (s < 16) { lengths[i++] = s; continue; }
            int len = 0, rep;
            if (s == 16) {
                if (i == 0) throw bad();
                len = lengths[i - 1];
                rep = 3 + bits(2);
            } else if (s == 17) rep = 3 + bits(3);
            else rep = 11 + bits(7);
            // Literal and distance lengths form one sequence, so a repeat may run from one part
            // into the other but never past the end.
            if (i + rep > nlen + ndist) throw bad();
            while (rep-- > 0) lengths[i++] = len;
        }
        codes(lengths, nlen, ndist);
    }

    private void codes(int[] lengths, int nlen, int ndist) throws Exception {
        int[] lc = new int[16], ls = new int[nlen], dc = new int[16], ds = new int[ndist];
        build(lc, ls, lengths, 0, nlen);
        build(dc, ds, lengths, nlen, ndist);
        for (;;) {
            int s = decode(lc, ls);
            if (s < 256) {
                if (outPos >= out.length) throw bad();
                out[outPos++] = (byte) s;
            } else if (s == 256) {
                return;
            } else {
                s -= 257;
                if (s >= 29) throw bad();
                int len = LBASE[s] + bits(LEXT[s]);
                int d = decode(dc, ds);
                if (d >= 30) throw bad();
                int dist = DBASE[d] + bits(DEXT[d]);
                // A distance that reaches before the start of the output, or a copy that runs past
                // its end, is refused; a distance of 1 with length 4 writes the last byte four
                // more times.
                if (dist > outPos || len > out.length - outPos) throw bad();
                // Kopya kendi çıktısıyla örtüşebilir, bu yüzden bayt bayt.
                for (int i = 0; i < len; i++, outPos++) out[outPos] = out[outPos - dist];
            }
        }
    }
}
