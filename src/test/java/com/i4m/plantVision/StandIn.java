/*
 * Launches a Java process from the test's own JDK with the given arguments, collects every line it
 * prints into lines on a daemon thread, and blocks until a line contains "listening". waitFor
 * drives Robolectric's main looper while polling a condition, and close ends the process.
 */
package com.i4m.plantVision;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs a stand-in from stubs/ as its own process, as the README starts it, and keeps its output. */
class StandIn implements AutoCloseable {
    /**
     * Copy-on-write because the reader thread appends while tests read sizes and sublists.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    StandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(args));
        // Error output is merged, so a failed start shows its messages in the exception.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Gives up after 60 seconds or as soon as the process exits, whichever comes first.
        long end = System.currentTimeMillis() + 60_000;
        while (lines.stream().noneMatch(line -> line.contains("listening"))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in did not start: " + lines);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it so another process can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper, a tenth of a second of its clock at a time, until the effect is seen. */
    static void waitFor(BooleanSupplier effect) throws InterruptedException {
        // Each round advances looper time 100 ms but sleeps only 20 ms, so looper time runs ahead
        // of real time; the 20-second limit is real time, and a condition already true returns at
        // once.
        long end = System.currentTimeMillis() + 20_000;
        while (!effect.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not seen in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Waiting for exit means the process is gone before the next test class starts its own.
        process.destroy();
        process.waitFor();
    }
}
