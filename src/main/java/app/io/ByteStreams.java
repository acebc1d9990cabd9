/*
 * Reads a whole InputStream into one byte array. readChunks fills a queue with chunks that grow
 * from small sizes up to 8192 bytes. concatChunks then joins them into an array holding exactly
 * the bytes read. nullOutputStream throws away everything written to it.
 */
package app.io;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class ByteStreams {

    public static final OutputStream nullOutputStream = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] bytes) {
            Preconditions.checkNotNull(bytes);
        }

        @Override
        public void write(byte[] bytes, int off, int len) {
            Preconditions.checkNotNull(bytes);
            // The range off to off + len is passed to checkPositionIndexes with bytes.length, and
            // nothing is stored.
            Preconditions.checkPositionIndexes(off, off + len, bytes.length);
        }

        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }
    };

    /**
     * Chunks must be queued in read order, and the last one may be only partly filled. A first
     * chunk of exactly totalLength bytes is returned without copying. Chunks of 128 and 256 bytes
     * with totalLength 300 use all of the first and 172 bytes of the second.
     */
    public static byte[] concatChunks(Queue queue, int totalLength) {
        if (queue.isEmpty()) {
            return new byte[0];
        }
        byte[] first = (byte[]) queue.remove();
        if (first.length == totalLength) {
            return first;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int remaining = totalLength - first.length;
        while (remaining > 0) {
            byte[] chunk = (byte[]) queue.remove();
            int min = Math.min(remaining, chunk.length);
            System.arraycopy(chunk, 0, result, totalLength - remaining, min);
            remaining -= min;
        }
        return result;
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        Preconditions.checkNotNull(inputStream);
        return readChunks(inputStream, new ArrayDeque<>(20), 0);
    }

    public static byte[] readChunks(InputStream inputStream, Queue queue, int totalLength) throws IOException {
        // With totalLength 0, highestOneBit is 0, so the first chunk is 128 bytes.
        int bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLength) * 2));

        while (totalLength < 2147483639) {
            // Chunks are sized so the total can never pass 2147483639.
            int chunkSize = Math.min(bufSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            queue.add(chunk);
            int filled = 0;
            while (filled < chunkSize) {
                int read = inputStream.read(chunk, filled, chunkSize - filled);
                if (read == -1) {
                    // At end of stream the last chunk may be partly filled; concatChunks trims it
                    // to totalLength.
                    return concatChunks(queue, totalLength);
                }
                filled += read;
                totalLength += read;
            }
            // The chunk size is recomputed with factor 4 below 4096 and factor 2 from there on.
            bufSize = IntMath.saturatedMultiply(bufSize, bufSize < 4096 ? 4 : 2);
        }
        // Once the cap is reached, one more readable byte means the input does not fit.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return concatChunks(queue, 2147483639);
    }
}
