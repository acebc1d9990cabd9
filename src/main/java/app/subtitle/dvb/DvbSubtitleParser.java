/*
 * Decodes one sample into bitmap subtitle cues. Method a places the bytes in dataBuffer and
 * inflates them when they start with byte 120. It then repeatedly hands the buffer to
 * parseSegment, which reads a type and a length and dispatches to the shared DvbState. Types 20,
 * 21 and 22 fill the palette, the run-length object data and the display window. Type 128 turns
 * that state into one cue and clears it, and all cues of the sample reach the consumer together in
 * one e_2.
 */
package app.subtitle.dvb;

import Y0.a_2;
import Y1.e_2;
import Y1.s_2;

import Z0.K_2;
import Z0.g_2;
import Z0.z_2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class DvbSubtitleParser implements s_2 {

    public final z_2 dataBuffer = new z_2();
    public final z_2 decodedBuffer = new z_2();
    public final DvbState dvbState;
    /**
     * Created on the first sample that needs inflating and reused after that.
     */
    public Inflater inflater;

    public DvbSubtitleParser() {
        dvbState = new DvbState();
    }

    /**
     * Consumes one segment from the buffer's current spot. It always leaves the buffer at endPos,
     * or at fieldPos when the segment is cut short, so the caller's loop keeps moving. A cue comes
     * back only for type 128, and even then it is null when the state is incomplete.
     */
    public static a_2 parseSegment(z_2 segmentBuffer, DvbState dvbState) {
        a_2 cue;
        int fieldPos = segmentBuffer.g();
        int type = segmentBuffer.G();
        int length = segmentBuffer.M();
        int dataPos = segmentBuffer.f();
        int endPos = dataPos + length;

        // A segment whose declared end passes fieldPos is not parsed: with dataPos 3 and length
        // 10, endPos is 13, and if fieldPos is 12 the buffer goes back to fieldPos and null is
        // returned.
        if (endPos > fieldPos) {
            segmentBuffer.T(fieldPos);
            return null;
        }
        // Segment type 128 completes the current cue.
        if (type == 128) {
            cue = dvbState.buildCue();
            // Resetting right after building makes the next cue start with no sizes, no palette
            // flag and an empty object buffer.
            dvbState.reset();
        } else {
            switch (type) {
                case 20:
                    DvbState.readClutSegment(dvbState, segmentBuffer, length);
                    break;
                case 21:
                    DvbState.readObjectSegment(dvbState, segmentBuffer, length);
                    break;
                case 22:
                    DvbState.readDisplaySegment(dvbState, segmentBuffer, length);
                    break;
                // Unknown types are skipped by the jump to endPos below.
                default:
                    break;
            }
            cue = null;
        }
        // Jumping to endPos instead of relying on the readers keeps segments aligned even when a
        // reader returned early or read fewer than length bytes.
        segmentBuffer.T(endPos);
        return cue;
    }

    @Override
    public void a(byte[] data, int offset, int length, s_2.b_2 options, g_2 consumer) {
        dataBuffer.R(data, offset + length);
        dataBuffer.T(offset);
        decompress(dataBuffer);
        // Clearing the state first keeps half-built data from an earlier sample out of this
        // sample's cues.
        dvbState.reset();

        ArrayList<a_2> cues = new ArrayList<>();
        // A tail shorter than three bytes is never read as a segment.
        while (dataBuffer.a() >= 3) {
            a_2 cue = parseSegment(dataBuffer, dvbState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        // The list is delivered even when no type 128 segment produced a cue.
        consumer.accept(new e_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public int c() {
        return 2;
    }

    /**
     * Replaces the buffer's contents with decodedBuffer's only when K_2.w0 returns true. Input
     * that is empty or does not begin with byte 120 is parsed unchanged.
     */
    public final void decompress(z_2 buffer) {
        if (buffer.a() <= 0 || buffer.j() != 120) {
            return;
        }
        if (inflater == null) {
            inflater = new Inflater();
        }
        if (K_2.w0(buffer, decodedBuffer, inflater)) {
            buffer.R(decodedBuffer.e(), decodedBuffer.g());
        }
    }

    /**
     * Collects the pieces of one cue across segments: display size and offset, bitmap size,
     * palette and compressed pixels in buffer. buildCue reads them and reset clears them.
     */
    public static final class DvbState {
        public final z_2 buffer = new z_2();
        public final int[] palette = new int[256];
        public int videoWidth;
        public int videoHeight;
        public int offsetX;
        public int offsetY;
        public int bitmapWidth;
        public int bitmapHeight;
        /**
         * Set only by readClutEntries; buildCue makes no cue without it.
         */
        public boolean hasClut;

        /**
         * Returns null unless a display size, a bitmap size, a palette and object data are all
         * present. buffer must be non-empty and buffer.f() must equal buffer.g(), the pair
         * appendObjectData calls position and limit.
         */
        public a_2 buildCue() {
            if (videoWidth == 0 || videoHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0 || buffer.g() == 0 || buffer.f() != buffer.g() || !hasClut) {
                return null;
            }

            // The long product catches overflow: 50000 by 50000 is 2,500,000,000, above
            // Integer.MAX_VALUE, so no cue is made.
            long pixelCount = (long) bitmapWidth * bitmapHeight;
            if (pixelCount > Integer.MAX_VALUE) {
                return null;
            }
            buffer.T(0);
            int[] bitmapPixels = new int[(int) pixelCount];
            int pixelIndex = 0;
            while (pixelIndex < bitmapPixels.length) {
                int x;
                // A nonzero index paints one pixel from the palette; zero is followed by a flags
                // value that describes a run.
                int colorIndex = buffer.G();
                if (colorIndex != 0) {
                    x = pixelIndex + 1;
                    bitmapPixels[pixelIndex] = palette[colorIndex];
                } else {
                    int flags = buffer.G();
                    if (flags == 0) {
                        // A zero flags value emits no pixels, and reading goes on.
                        continue;
                    }
                    // Bit 64 makes a long length from the low six bits and one more value, and bit
                    // 128 means a colour index follows. Flags 65 then 2 gives 258 pixels of
                    // palette[0]; flags 133 then 7 gives 5 pixels of palette[7].
                    int runLength = (flags & 64) == 0 ? flags & 63 : ((flags & 63) << 8) | buffer.G();
                    int runColor = (flags & 128) == 0 ? palette[0] : palette[buffer.G()];
                    // Runs are clipped at the array end, so a long final run cannot write past the
                    // bitmap.
                    x = Math.min(pixelIndex + runLength, bitmapPixels.length);
                    Arrays.fill(bitmapPixels, pixelIndex, x, runColor);
                }
                pixelIndex = x;
            }
            Bitmap bitmap = Bitmap.createBitmap(bitmapPixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // Position and size are passed as fractions of the video size: an offsetX of 480 with
            // a videoWidth of 1920 gives 0.25.
            return new a_2.b_2().f(bitmap).k((float) offsetX / videoWidth).l(0).h((float) offsetY / videoHeight, 0).i(0).n((float) bitmapWidth / videoWidth).g((float) bitmapHeight / videoHeight).a();
        }

        /**
         * Copies one object fragment into buffer. When flag bit 128 is set, the fragment carries
         * totalLength and the bitmap size, and buffer is sized to totalLength - 4 before copying.
         * Without the bit, the fragment continues where the last copy stopped.
         */
        public final void appendObjectData(z_2 data, int sectionLength) {
            int remaining;
            if (sectionLength < 4) {
                return;
            }
            // Three bytes are skipped and the flag byte is the fourth, which is why sectionLength
            // must be at least 4.
            data.U(3);

            boolean hasNextSection = (data.G() & 0x80) != 0;
            remaining = sectionLength - 4;
            if (hasNextSection) {
                if (remaining < 7) {
                    return;
                }
                int totalLength = data.J();
                if (totalLength < 4) {
                    return;
                }
                bitmapWidth = data.M();
                bitmapHeight = data.M();
                buffer.P(totalLength - 4);
                // The header takes seven more bytes, so a sectionLength of 100 leaves 89 data
                // bytes.
                remaining = sectionLength - 11;
            }

            int position = buffer.f();
            int limit = buffer.g();
            if (position < limit && remaining > 0) {
                // Bytes beyond the room left in buffer are dropped. Bytes still owed keep position
                // below limit, and buildCue rejects that.
                int copyLength = Math.min(remaining, limit - position);
                data.l(buffer.e(), position, copyLength);
                buffer.T(position + copyLength);
            }
        }

        /**
         * Needs at least 19 bytes: reads the video size, skips 11 bytes, then reads the cue
         * offset.
         */
        public final void readDisplayWindow(z_2 data, int sectionLength) {
            if (sectionLength < 19) {
                return;
            }
            videoWidth = data.M();
            videoHeight = data.M();
            data.U(11);
            offsetX = data.M();
            offsetY = data.M();
        }

        public final void readClutEntries(z_2 data, int sectionLength) {
            // Only 2 skipped bytes plus whole 5-byte entries are accepted. 22 gives 4 entries; 23
            // is rejected and leaves the previous palette in place.
            if (sectionLength % 5 != 2) {
                return;
            }
            data.U(2);
            // Clearing first makes every index the section does not list fully transparent black.
            Arrays.fill(palette, 0);
            int entryCount = sectionLength / 5;
            for (int index = 0; index < entryCount; index++) {
                int colorIndex = data.G();
                int luminance = data.G();
                double crMinus128 = data.G() - 128;
                double cbMinus128 = data.G() - 128;
                double crFactor = -0.71414d;
                double cbFactor = 1.772d;
                int alpha = data.G();
                double lum = luminance;
                // Luma and the two chroma values are converted with the BT.601 full-range factors,
                // and each result is clamped to 0..255. Y 128 with both chroma at 128 and alpha
                // 255 gives 0xFF808080.
                int red = K_2.p((int) ((1.402d * crMinus128) + lum), 0, 255);
                int green = K_2.p((int) ((lum - (0.34414d * cbMinus128)) + (crFactor * crMinus128)), 0, 255);
                int blue = K_2.p((int) (lum + (cbMinus128 * cbFactor)), 0, 255);
                palette[colorIndex] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            // Set even when the section lists no entries.
            hasClut = true;
        }

        public void reset() {
            videoWidth = 0;
            videoHeight = 0;
            offsetX = 0;
            offsetY = 0;
            bitmapWidth = 0;
            bitmapHeight = 0;
            hasClut = false;
            buffer.P(0);
        }

        public static void readObjectSegment(DvbState state, z_2 data, int sectionLength) {
            state.appendObjectData(data, sectionLength);
        }

        public static void readDisplaySegment(DvbState state, z_2 data, int sectionLength) {
            state.readDisplayWindow(data, sectionLength);
        }

        public static void readClutSegment(DvbState state, z_2 data, int sectionLength) {
            state.readClutEntries(data, sectionLength);
        }
    }
}
