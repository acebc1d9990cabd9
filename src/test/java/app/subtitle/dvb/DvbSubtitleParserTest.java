/*
 * Builds one DVB subtitle sample byte by byte, parses it with DvbSubtitleParser, and checks the
 * pixels and placement of the single bitmap cue. The same bytes are then zlib-compressed and
 * parsed from an offset inside a larger array, which must give the same cue.
 */
package app.subtitle.dvb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Palette, object and display segments become one bitmap cue; run-length pixels decoded. */
@RunWith(RobolectricTestRunner.class)
public class DvbSubtitleParserTest {
    private static final int W = 0xFFFFFFFF, G = 0xFF808080, K = 0xFF000000;

    /**
     * Writes the segment type, the body length as two big-endian bytes, then the body; a two-byte
     * body gives the length bytes 0x00 0x02.
     */
    private static void seg(ByteArrayOutputStream o, int type, int... body) {
        o.write(type);
        o.write(body.length >> 8);
        o.write(body.length);
        for (int b : body) o.write(b);
    }

    private static byte[] sample() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // palette: index, Y, Cr, Cb, alpha → 0 black, 1 white, 2 grey
        seg(o, 20, 0, 0, 0, 0, 128, 128, 255, 1, 255, 128, 128, 255, 2, 128, 128, 128, 255);
        seg(o, 0x10, 9, 9); // unknown type: skipped
        // object 8x2: 1 white; 0,0 nothing; 3 grey; 2 of palette[0]; long run of 32 white clipped to 10
        seg(o, 21, 0, 0, 0, 0x80, 0, 0, 16, 0, 8, 0, 2,
                1, 0, 0, 0, 0x83, 2, 0, 2, 0, 0xC0, 0x20, 1);
        // display 1920x1080, bitmap at 480,270
        seg(o, 22, 0x07, 0x80, 0x04, 0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0xE0, 0x01, 0x0E);
        seg(o, 128);
        return o.toByteArray();
    }

    private static void check(byte[] data, int offset, int length) {
        List<CuesWithTiming> out = new ArrayList<>();
        new DvbSubtitleParser().parse(data, offset, length, SubtitleParser.OutputOptions.allCues(), out::add);
        // All segments of the sample must yield one timing entry holding one cue.
        assertEquals(1, out.size());
        assertEquals(1, out.get(0).cues.size());
        Cue cue = out.get(0).cues.get(0);
        int[] px = new int[16];
        cue.bitmap.getPixels(px, 0, 8, 0, 0, 8, 2);
        // Row one holds the six explicit pixels followed by the start of the clipped white run;
        // the rest of the run fills the whole second row, 16 pixels in all for the 8x2 object.
        assertArrayEquals(new int[]{W, G, G, G, K, K, W, W, W, W, W, W, W, W, W, W}, px);
        // Position and line are 480/1920 and 270/1080, both 0.25; size and bitmap height are the
        // object's 8 and 2 pixels over the display width and height.
        assertEquals(0.25f, cue.position, 1e-6);
        assertEquals(0.25f, cue.line, 1e-6);
        assertEquals(Cue.LINE_TYPE_FRACTION, cue.lineType);
        assertEquals(8f / 1920, cue.size, 1e-6);
        assertEquals(2f / 1080, cue.bitmapHeight, 1e-6);
    }

    @Test
    public void segmentsBecomeOneBitmapCueAtItsPlaceAndZlibIsInflated() {
        byte[] raw = sample();
        check(raw, 0, raw.length);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        // Offset 2 into a larger array, as a sample inside a packet.
        int n = d.deflate(z, 2, z.length - 2);
        check(z, 2, n);
    }
}
