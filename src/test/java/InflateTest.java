/*
 * Checks that Inflate.inflate turns raw deflate streams from java.util.zip.Deflater back into the
 * exact input, and that it throws on damaged or mis-sized streams. deflate builds the streams,
 * roundTrip compares the decoded bytes, and refused expects an exception.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflateTest {

    /**
     * nowrap true gives a raw stream with no zlib header or checksum, and a single deflate call
     * writes into a buffer 1024 bytes larger than the input.
     */
    private static byte[] deflate(byte[] data, int level) {
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        byte[] buf = new byte[data.length + 1024];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    private static void roundTrip(byte[] data, int level) throws Exception {
        byte[] z = deflate(data, level);
        // Putting the stream at offset 3, with three spare bytes on each side, checks that inflate
        // keeps to the given offset and length.
        byte[] padded = new byte[z.length + 6];
        System.arraycopy(z, 0, padded, 3, z.length);
        assertArrayEquals(data, Inflate.inflate(padded, 3, z.length, data.length));
    }

    private static void refused(byte[] z, int len, int size) {
        try {
            // fail throws AssertionError, which is not an Exception, so a stream that inflates
            // cleanly still fails the test.
            Inflate.inflate(z, 0, len, size);
            fail("inflated a damaged stream");
        } catch (Exception expected) {
        }
    }

    @Test public void inflatesAllBlockKindsAndRefusesDamage() throws Exception {
        byte[] shortText = "Kısa bir metin, kısa bir metin.".getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        // The fixed seed makes the text the same on every run.
        Random rnd = new Random(7);
        String[] words = { "kitap", "sayfa", "bölüm", "okuma", "yazı", "gece", "gündüz", "tuş" };
        while (sb.length() < 150000) {
            sb.append(words[rnd.nextInt(words.length)]).append(rnd.nextInt(1000)).append(' ');
            if (sb.length() > 30000 && rnd.nextInt(50) == 0)
                sb.append(sb, sb.length() - 30000, sb.length() - 29000); // a long back-reference
        }
        byte[] longText = sb.toString().getBytes(StandardCharsets.UTF_8);

        roundTrip(longText, 0);                       // stored blocks
        roundTrip(shortText, 9);                      // fixed Huffman
        roundTrip(longText, 9);                       // dynamic Huffman, several blocks

        byte[] z = deflate(longText, 9);
        refused(new byte[] { 0x07, 0, 0 }, 3, 10);    // block type 3
        refused(z, z.length / 2, longText.length);    // input runs out
        // Both size cases pass the whole valid stream, so only the expected size is wrong.
        refused(z, z.length, longText.length - 1);    // output past size
        refused(z, z.length, longText.length + 1);    // ends short of size
        refused(new byte[] { 0x01, 5, 0, 5, 0 }, 5, 5); // stored length and its complement differ
        // fixed block: literal 'a', then a copy of length 3 at distance 2, before the output's start
        refused(new byte[] { 0x4b, 0x04, 0x42, 0x00 }, 4, 4);
    }
}
