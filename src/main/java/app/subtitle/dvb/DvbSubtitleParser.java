/*
 * Decodes one sample into bitmap subtitle cues. Method parse places the bytes in dataBuffer and
 * inflates them when they start with byte 120. It then repeatedly hands the buffer to
 * parseSegment, which reads a type and a length and dispatches to the shared DvbState. Types 20,
 * 21 and 22 fill the palette, the run-length object data and the display window. Type 128 turns
 * that state into one cue and clears it, and all cues of the sample reach the consumer together in
 * one CuesWithTiming.
 */
package app.subtitle.dvb;

import android.graphics.Bitmap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class DvbSubtitleParser implements SubtitleParser {

    public final ParsableByteArray dataBuffer = new ParsableByteArray();
    public final ParsableByteArray decodedBuffer = new ParsableByteArray();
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
    public static Cue parseSegment(ParsableByteArray segmentBuffer, DvbState dvbState) {
        Cue cue;
        int fieldPos = segmentBuffer.limit();
        int type = segmentBuffer.readUnsignedByte();
        int length = segmentBuffer.readUnsignedShort();
        int dataPos = segmentBuffer.getPosition();
        int endPos = dataPos + length;

        // A segment whose declared end passes fieldPos is not parsed: with dataPos 3 and length
        // 10, endPos is 13, and if fieldPos is 12 the buffer goes back to fieldPos and null is
        // returned.
        if (endPos > fieldPos) {
            segmentBuffer.setPosition(fieldPos);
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
        segmentBuffer.setPosition(endPos);
        return cue;
    }

    @Override
    public void parse(byte[] data, int offset, int length, SubtitleParser.OutputOptions options, Consumer<CuesWithTiming> consumer) {
        dataBuffer.reset(data, offset + length);
        dataBuffer.setPosition(offset);
        decompress(dataBuffer);
        // Clearing the state first keeps half-built data from an earlier sample out of this
        // sample's cues.
        dvbState.reset();

        ArrayList<Cue> cues = new ArrayList<>();
        // A tail shorter than three bytes is never read as a segment.
        while (dataBuffer.bytesLeft() >= 3) {
            Cue cue = parseSegment(dataBuffer, dvbState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        // The list is delivered even when no type 128 segment produced a cue.
        consumer.accept(new CuesWithTiming(cues, C.TIME_UNSET, C.TIME_UNSET));
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }

    /**
     * Replaces the buffer's contents with decodedBuffer's only when Util.inflate returns true.
     * Input that is empty or does not begin with byte 120 is parsed unchanged.
     */
    public final void decompress(ParsableByteArray buffer) {
        if (buffer.bytesLeft() <= 0 || buffer.peekUnsignedByte() != 120) {
            return;
        }
        if (inflater == null) {
            inflater = new Inflater();
        }
        if (Util.inflate(buffer, decodedBuffer, inflater)) {
            buffer.reset(decodedBuffer.getData(), decodedBuffer.limit());
        }
    }

    /**
     * Collects the pieces of one cue across segments: display size and offset, bitmap size,
     * palette and compressed pixels in buffer. buildCue reads them and reset clears them.
     */
    public static final class DvbState {
        public final ParsableByteArray buffer = new ParsableByteArray();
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
         * present. buffer must be non-empty and buffer.getPosition() must equal buffer.limit(), the
         * pair appendObjectData calls position and limit.
         */
        public Cue buildCue() {
            if (videoWidth == 0 || videoHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0 || buffer.limit() == 0 || buffer.getPosition() != buffer.limit() || !hasClut) {
                return null;
            }

            // The long product catches overflow: 50000 by 50000 is 2,500,000,000, above
            // Integer.MAX_VALUE, so no cue is made.
            long pixelCount = (long) bitmapWidth * bitmapHeight;
            if (pixelCount > Integer.MAX_VALUE) {
                return null;
            }
            buffer.setPosition(0);
            int[] bitmapPixels = new int[(int) pixelCount];
            int pixelIndex = 0;
            while (pixelIndex < bitmapPixels.length) {
                int nextIndex;
                // A nonzero index paints one pixel from the palette; zero is followed by a flags
                // value that describes a run.
                int colorIndex = buffer.readUnsignedByte();
                if (colorIndex != 0) {
                    nextIndex = pixelIndex + 1;
                    bitmapPixels[pixelIndex] = palette[colorIndex];
                } else {
                    int flags = buffer.readUnsignedByte();
                    if (flags == 0) {
                        // A zero flags value emits no pixels, and reading goes on.
                        continue;
                    }
                    // Bit 64 makes a long length from the low six bits and one more value, and bit
                    // 128 means a colour index follows. Flags 65 then 2 gives 258 pixels of
                    // palette[0]; flags 133 then 7 gives 5 pixels of palette[7].
                    int runLength = (flags & 64) == 0 ? flags & 63 : ((flags & 63) << 8) | buffer.readUnsignedByte();
                    int runColor = (flags & 128) == 0 ? palette[0] : palette[buffer.readUnsignedByte()];
                    // Runs are clipped at the array end, so a long final run cannot write past the
                    // bitmap.
                    nextIndex = Math.min(pixelIndex + runLength, bitmapPixels.length);
                    Arrays.fill(bitmapPixels, pixelIndex, nextIndex, runColor);
                }
                pixelIndex = nextIndex;
            }
            Bitmap bitmap = Bitmap.createBitmap(bitmapPixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // Position and size are passed as fractions of the video size: an offsetX of 480 with
            // a videoWidth of 1920 gives 0.25.
            return new Cue.Builder().setBitmap(bitmap).setPosition((float) offsetX / videoWidth).setPositionAnchor(Cue.ANCHOR_TYPE_START).setLine((float) offsetY / videoHeight, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_START).setSize((float) bitmapWidth / videoWidth).setBitmapHeight((float) bitmapHeight / videoHeight).build();
        }

        /**
         * Copies one object fragment into buffer. When flag bit 128 is set, the fragment carries
         * totalLength and the bitmap size, and buffer is sized to totalLength - 4 before copying.
         * Without the bit, the fragment continues where the last copy stopped.
         */
        public final void appendObjectData(ParsableByteArray data, int sectionLength) {
            int remaining;
            if (sectionLength < 4) {
                return;
            }
            // Three bytes are skipped and the flag byte is the fourth, which is why sectionLength
            // must be at least 4.
            data.skipBytes(3);

            boolean hasNextSection = (data.readUnsignedByte() & 0x80) != 0;
            remaining = sectionLength - 4;
            if (hasNextSection) {
                if (remaining < 7) {
                    return;
                }
                int totalLength = data.readUnsignedInt24();
                if (totalLength < 4) {
                    return;
                }
                bitmapWidth = data.readUnsignedShort();
                bitmapHeight = data.readUnsignedShort();
                buffer.reset(totalLength - 4);
                // The header takes seven more bytes, so a sectionLength of 100 leaves 89 data
                // bytes.
                remaining = sectionLength - 11;
            }

            int position = buffer.getPosition();
            int limit = buffer.limit();
            if (position < limit && remaining > 0) {
                // Bytes beyond the room left in buffer are dropped. Bytes still owed keep position
                // below limit, and buildCue rejects that.
                int copyLength = Math.min(remaining, limit - position);
                data.readBytes(buffer.getData(), position, copyLength);
                buffer.setPosition(position + copyLength);
            }
        }

        /**
         * Needs at least 19 bytes: reads the video size, skips 11 bytes, then reads the cue
         * offset.
         */
        public final void readDisplayWindow(ParsableByteArray data, int sectionLength) {
            if (sectionLength < 19) {
                return;
            }
            videoWidth = data.readUnsignedShort();
            videoHeight = data.readUnsignedShort();
            data.skipBytes(11);
            offsetX = data.readUnsignedShort();
            offsetY = data.readUnsignedShort();
        }

        public final void readClutEntries(ParsableByteArray data, int sectionLength) {
            // Only 2 skipped bytes plus whole 5-byte entries are accepted. 22 gives 4 entries; 23
            // is rejected and leaves the previous palette in place.
            if (sectionLength % 5 != 2) {
                return;
            }
            data.skipBytes(2);
            // Clearing first makes every index the section does not list fully transparent black.
            Arrays.fill(palette, 0);
            int entryCount = sectionLength / 5;
            for (int index = 0; index < entryCount; index++) {
                int colorIndex = data.readUnsignedByte();
                int luminance = data.readUnsignedByte();
                double crMinus128 = data.readUnsignedByte() - 128;
                double cbMinus128 = data.readUnsignedByte() - 128;
                int alpha = data.readUnsignedByte();
                // Luma and the two chroma values are converted with the BT.601 full-range factors,
                // and each result is clamped to 0..255. Y 128 with both chroma at 128 and alpha
                // 255 gives 0xFF808080.
                int red = Util.constrainValue((int) ((1.402d * crMinus128) + luminance), 0, 255);
                int green = Util.constrainValue((int) ((luminance - (0.34414d * cbMinus128)) + (-0.71414d * crMinus128)), 0, 255);
                int blue = Util.constrainValue((int) (luminance + (cbMinus128 * 1.772d)), 0, 255);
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
            buffer.reset(0);
        }

        public static void readObjectSegment(DvbState state, ParsableByteArray data, int sectionLength) {
            state.appendObjectData(data, sectionLength);
        }

        public static void readDisplaySegment(DvbState state, ParsableByteArray data, int sectionLength) {
            state.readDisplayWindow(data, sectionLength);
        }

        public static void readClutSegment(DvbState state, ParsableByteArray data, int sectionLength) {
            state.readClutEntries(data, sectionLength);
        }
    }
}
