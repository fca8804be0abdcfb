/*
 * Unit tests for small building blocks: HTTP status-line parsing, a Base64 stream whose second
 * constructor argument picks encoding (1) or decoding (0), a fixed-size ring buffer, a periodic
 * timer, metric accumulation and a first-wins store of long pairs. Each test drives one class
 * directly, with JDK classes as the reference where one exists.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void statusLineParsesCodeAndReasonAndRejectsMalformedLine() {
        StatusLine line = StatusLine.parse("HTTP/1.1 404 Not Found");
        assertEquals(404, line.statusCode);
        assertEquals("Not Found", line.reasonPhrase);
        try {
            // Without the space after the version, the line cannot be split into its parts, and
            // the failure must be a ProtocolException.
            StatusLine.parse("HTTP/1.1404");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ProtocolException);
        }
    }

    @Test
    public void base64OutputStreamEncodesLikeTheJdk() throws Exception {
        // Lengths 0 through 4 cover every remainder modulo 3, so the padding for zero, one and two
        // leftover bytes is compared against the JDK's basic encoder, which pads with '=' and adds
        // no line breaks.
        for (int length = 0; length < 5; length++) {
            byte[] data = Arrays.copyOf(new byte[] {(byte) 0xfb, 0x10, 0x7f, (byte) 0x80, 0x01}, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream encoder = new Base64OutputStream(out, 1);
            encoder.write(data, 0, data.length);
            encoder.close();
            assertEquals(Base64.getEncoder().encodeToString(data), out.toString("US-ASCII"));
        }
    }

    @Test
    public void base64OutputStreamDecodesAndRejectsForeignCharacters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(out, 0);
        // The decoder must skip the embedded newline, while a character outside the Base64
        // alphabet, such as '*', is rejected with an IOException.
        byte[] text = "+xB/\ngA==".getBytes("US-ASCII");
        decoder.write(text, 0, text.length);
        decoder.close();
        assertEquals(Arrays.toString(new byte[] {(byte) 0xfb, 0x10, 0x7f, (byte) 0x80}),
                Arrays.toString(out.toByteArray()));
        try {
            new Base64OutputStream(new ByteArrayOutputStream(), 0).write('*');
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void ringBufferKeepsTheLastItemsInOrderAndDrains() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.snapshot());
        for (int i = 3; i <= 5; i++) {
            buffer.add(i);
        }
        // With capacity 3, adding 3, 4 and 5 to [1, 2] overwrites the oldest two slots, so drain
        // returns the last three in insertion order and leaves the buffer empty.
        assertEquals(Arrays.asList(3, 4, 5), buffer.drain());
        assertEquals(Collections.emptyList(), buffer.drain());
    }

    @Test
    public void periodicTimerRunsAtItsDelayUntilCancelled() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch threeRuns = new CountDownLatch(3);
        PeriodicTimer timer = new PeriodicTimer(executor, new Task() {
            @Override
            public void run() {
                runs.incrementAndGet();
                threeRuns.countDown();
            }
        }, 0L, new Clock());
        timer.setIntervalMillis(20);
        timer.start();
        assertTrue(threeRuns.await(2, TimeUnit.SECONDS));
        timer.cancel();
        int afterCancel = runs.get();
        Thread.sleep(100);
        // One run may already be in flight when cancel is called, hence the allowance of one; a
        // cancelled timer also stays stopped when start is called again.
        assertTrue(runs.get() <= afterCancel + 1);
        timer.start();
        Thread.sleep(60);
        assertTrue(runs.get() <= afterCancel + 1);
        executor.shutdownNow();
    }

    @Test
    public void metricSnapshotIgnoresValuesUntilStartedThenSumsPerName() throws Exception {
        MetricSnapshot snapshot = MetricSnapshot.create();
        // The first add comes before increment and is dropped, so a ends as 2 + 3 = 5, b as 1 and
        // c as the set value 7.
        snapshot.add("a", 5);
        snapshot.increment();
        snapshot.add("a", 2);
        snapshot.add("a", 3);
        snapshot.add("b", 1);
        snapshot.set("c", 7);
        // Reads the private values map by reflection and copies it into a TreeMap, so the string
        // form has a fixed key order.
        java.lang.reflect.Field values = MetricSnapshot.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals("{a=5.0, b=1.0, c=7.0}", new java.util.TreeMap<>((java.util.Map<?, ?>) values.get(snapshot)).toString());
        // the emptied keys leave one entry in the JSON form: the participation count
        assertEquals(1, snapshot.toJson().getLong(""));
        assertEquals(1, snapshot.toJson().length());
    }

    @Test
    public void longPairStoreKeepsTheFirstPairPerId() {
        LongPairStore store = new LongPairStore();
        // putIfAbsent keeps the first value per id and reports whether it stored; the first update
        // of id 7 records 300 in the snapshot and returns true, and a second update returns false
        // and leaves 300.
        assertTrue(store.putIfAbsent(7, 0, 100));
        assertFalse(store.putIfAbsent(7, 0, 200));
        assertTrue(store.contains(7));
        assertFalse(store.contains(8));
        assertEquals(Long.valueOf(100), store.getPending().get(7L));
        assertTrue(store.update(Collections.singleton(7L), 300));
        assertEquals(Long.valueOf(300), store.getSnapshot().get(7L));
        assertFalse(store.update(Collections.singleton(7L), 400));
        assertEquals(Long.valueOf(300), store.getSnapshot().get(7L));
    }
}
