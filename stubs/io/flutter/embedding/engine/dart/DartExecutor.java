/*
 * Stand-in for the Flutter embedding (not Flutter): the engine's messenger, which keeps the handlers
 * that native code registers per channel, and plays the Dart side for a caller (tests, a start
 * command). No codec: arguments, replies and events pass as Java objects.
 *
 * Dart side:
 *   getChannelNames()                         names of the method and event channels with a handler
 *   callMethod(channel, method, arguments)    calls the handler and returns a Reply, which may be
 *                                             answered later (Reply.await)
 *   listen(channel, arguments)                returns an Events that collects what the sink emits
 *                                             (Events.await, Events.cancel)
 *   received(channel), awaitReceived(...)     the calls native code sent with invokeMethod
 *   setDartHandler(channel, handler)          answers those calls; without one, a native caller
 *                                             that waits for a result gets notImplemented
 * The await methods take a pump, run between waits (e.g. idling Robolectric's main looper when the
 * caller is the main thread); it may be null.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        synchronized (received) {
            received.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
            received.notifyAll();
        }
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMethodCall(call, callback != null ? callback : new Reply());
        else if (callback != null) callback.notImplemented();
    }

    // ─── Dart side ───────────────────────────────────────────────────────────

    public Set<String> getChannelNames() {
        Set<String> names = new TreeSet<>(methodHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    /**
     * Runs the channel's handler on the calling thread. No handler: notImplemented (Dart's
     * MissingPluginException); a RuntimeException from the handler: error "error", as Flutter does.
     */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    public Events listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("no stream handler on " + channel);
        Events events = new Events(handler, arguments);
        handler.onListen(arguments, events);
        return events;
    }

    public List<MethodCall> received(String channel) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(channel, Collections.emptyList()));
        }
    }

    public List<MethodCall> awaitReceived(String channel, int count, long timeoutMs, Runnable pump)
            throws InterruptedException {
        waitFor(received, () -> received.getOrDefault(channel, Collections.emptyList()).size() >= count,
                timeoutMs, pump);
        return received(channel);
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel); else dartHandlers.put(channel, handler);
    }

    /** Waits on lock until ready holds, running pump between waits; throws when time runs out. */
    static void waitFor(Object lock, BooleanSupplier ready, long timeoutMs, Runnable pump)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (pump != null) pump.run();
            synchronized (lock) {
                if (ready.getAsBoolean()) return;
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("nothing arrived within " + timeoutMs + " ms");
                lock.wait(Math.min(left, 10));
            }
        }
    }

    /** The reply to one Dart-side call. A second reply throws, as in Flutter. */
    public static final class Reply implements MethodChannel.Result {
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;
        public volatile boolean notImplemented;
        private volatile boolean done;

        @Override
        public synchronized void success(Object result) {
            submit();
            value = result;
            finish();
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            submit();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            finish();
        }

        @Override
        public synchronized void notImplemented() {
            submit();
            notImplemented = true;
            finish();
        }

        private void submit() {
            if (done) throw new IllegalStateException("Reply already submitted");
        }

        private void finish() {
            done = true;
            notifyAll();
        }

        public boolean isDone() {
            return done;
        }

        public Reply await(long timeoutMs, Runnable pump) throws InterruptedException {
            waitFor(this, this::isDone, timeoutMs, pump);
            return this;
        }
    }

    /** What one Dart-side listener received; after endOfStream or cancel nothing more is kept. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        /** Each error as {code, message, details}. */
        public final List<Object[]> errors = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean ended;
        private final EventChannel.StreamHandler handler;
        private final Object arguments;
        private volatile boolean cancelled;

        Events(EventChannel.StreamHandler handler, Object arguments) {
            this.handler = handler;
            this.arguments = arguments;
        }

        @Override
        public synchronized void success(Object event) {
            if (ended || cancelled) return;
            events.add(event);
            notifyAll();
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            if (ended || cancelled) return;
            errors.add(new Object[] {code, message, details});
            notifyAll();
        }

        @Override
        public synchronized void endOfStream() {
            if (ended || cancelled) return;
            ended = true;
            notifyAll();
        }

        public void cancel() {
            cancelled = true;
            handler.onCancel(arguments);
        }

        public Events await(int count, long timeoutMs, Runnable pump) throws InterruptedException {
            waitFor(this, () -> events.size() >= count, timeoutMs, pump);
            return this;
        }
    }
}
