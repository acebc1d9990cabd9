/*
 * Each test drives one helper directly with hand-built inputs. ByteStreams gets a stream capped at
 * 1000 bytes per read and a queue that logs chunk sizes. Event pairs are built both ways and
 * compared in both directions. A LifecycleRegistry is paired with a Continuation that records its
 * resumes, so the suspend function can be called from Java.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.event.EventValue;
import app.event.ProductDataValue;
import app.io.ByteStreams;
import app.lifecycle.LifecycleAwaitKt;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Random;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ByteStreams, the event values and Lifecycle.awaitStarted. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void byteStreamsReadsWholeStreamInGrowingChunks() throws IOException {
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        // A stream that hands out at most 1000 bytes per read.
        ByteArrayInputStream trickle = new ByteArrayInputStream(data) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                // Caps every read at 1000 bytes, so the reader must loop to fill each chunk rather
                // than rely on one read.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        List<Integer> sizes = new ArrayList<>();
        ArrayDeque<Object> queue = new ArrayDeque<Object>() {
            // Only add is intercepted, so the size list records the chunks readChunks hands over
            // through add.
            @Override public boolean add(Object chunk) {
                sizes.add(((byte[]) chunk).length);
                return super.add(chunk);
            }
        };
        assertArrayEquals(data, ByteStreams.readChunks(trickle, queue, 0));
        // Each chunk is four times the last: 128 + 512 + 2048 + 8192 = 10,880 bytes, and the
        // remaining 9,120 of the 20,000 go into a fifth chunk of 16,384 bytes, which is logged at
        // that full length.
        assertEquals(List.of(128, 512, 2048, 8192, 16384), sizes);
        assertArrayEquals(Arrays.copyOf(data, 128), ByteStreams.toByteArray(new ByteArrayInputStream(data, 0, 128)));
        // An empty stream yields an empty array rather than null.
        assertEquals(0, ByteStreams.toByteArray(new ByteArrayInputStream(new byte[0])).length);
    }

    @Test
    public void eventValuesEqualTheLibrarysOwn() {
        Event<?> ours = new EventValue(7, "p", Priority.HIGHEST, new ProductDataValue(3));
        Event<String> theirs = Event.ofUrgent(7, "p", ProductData.withProductId(3));
        // Equality is checked both ways because each class implements equals itself, and the hash
        // codes must agree so the two can be mixed in hash-based collections.
        assertTrue(ours.equals(theirs) && theirs.equals(ours));
        assertEquals(theirs.hashCode(), ours.hashCode());
        Event<?> bare = new EventValue(null, "p", Priority.DEFAULT, null);
        assertTrue(bare.equals(Event.ofData("p")) && Event.ofData("p").equals(bare));
        assertEquals(Event.ofData("p").hashCode(), bare.hashCode());
        // A different product id, and the same fields at a different priority, must each break
        // equality.
        assertNotEquals(ours, Event.ofUrgent(7, "p", ProductData.withProductId(4)));
        assertNotEquals(ours, Event.ofData(7, "p", ProductData.withProductId(3)));
    }

    private LifecycleRegistry registry;
    private final LifecycleOwner owner = () -> registry; // the registry holds its owner weakly

    @Test
    public void awaitStartedResumesOnStartAndLeavesNoObserver() {
        registry = new LifecycleRegistry(owner);
        registry.setCurrentState(Lifecycle.State.CREATED);
        List<Object> results = new ArrayList<>();
        Continuation<Unit> cont = new Continuation<Unit>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { results.add(result); }
        };
        // In CREATED the call returns the suspension marker and has not resumed the continuation
        // yet.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), LifecycleAwaitKt.awaitStarted(registry, cont));
        assertTrue(results.isEmpty());
        registry.setCurrentState(Lifecycle.State.STARTED);
        // Moving to STARTED resumes the continuation exactly once with Unit and removes the
        // observer it had added.
        assertEquals(List.of(Unit.INSTANCE), results);
        assertEquals(0, registry.getObserverCount());
        // Already started: returns at once.
        assertSame(Unit.INSTANCE, LifecycleAwaitKt.awaitStarted(registry, cont));
        assertEquals(0, registry.getObserverCount());
    }
}
