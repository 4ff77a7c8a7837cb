/*
 * Downloads one file of random bytes through Meteor from a local server and compares the result
 * byte for byte with the source. A shared helper builds Meteor with eight workers and three
 * retries per block. It registers a callback that turns onComplete, onStop or onError into a
 * single outcome string, and it blocks until that outcome arrives. The tests vary whether
 * skipLeadingBytes is given, a stop partway followed by a second run, a relaunch of the same
 * instance, one oversized block, and a server that sends the whole file with status 200.
 */
package com.github.prirodor.meteor;

import com.github.prirodor.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Meteor driven as AudioExtractTask drives it, against a server that honours Range.
 */
public class MeteorTest {
    private static final int PORT = 8791;
    private static File root;
    private static StandInServer server;
    /**
     * 3*1024*1024+123 = 3145851 bytes, an odd length, so no power-of-two block size divides it and
     * the last block is short.
     */
    private static byte[] content = new byte[3 * 1024 * 1024 + 123];

    @BeforeClass
    public static void serve() throws Exception {
        root = Files.createTempDirectory("meteor").toFile();
        new File(root, "videos/1").mkdirs();
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(content);
        Files.write(new File(root, "videos/1/file.bin").toPath(), content);
        // The file is written under videos/1, while the requests go to /media/1/file.bin.
        server = new StandInServer(root, PORT).start(PORT);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Meteor.Builder builder(File local, String path) throws Exception {
        return new Meteor.Builder().method(Meteor.RequestMethod.GET).remote(new URL("http://127.0.0.1:" + PORT + path))
                .local(local).workerCount(8).maxBlockRetries(3).overrideRemote(true);
    }

    /**
     * Runs until completion, a stop or an error; stops itself once progress passes stopAt. Gives
     * skipLeadingBytes(0) as AudioExtractTask does unless giveSkip is false.
     */
    private static String run(File local, final double stopAt, boolean giveSkip) throws Exception {
        Meteor.Builder builder = builder(local, "/media/1/file.bin");
        if (giveSkip) builder.skipLeadingBytes(0);
        return run(builder, stopAt, false);
    }

    /** With relaunch, the first stop launches the same instance again. */
    private static String run(Meteor.Builder builder, final double stopAt, final boolean relaunch) throws Exception {
        // The latch opens on the first outcome and end keeps that outcome; stopped is set only
        // when a stop triggers the relaunch.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> end = new AtomicReference<>();
        final AtomicBoolean stopped = new AtomicBoolean();
        builder.callback(new Meteor.MeteorCallback() {
                    @Override
                    public void onError(Meteor tracker, Exception e) {
                        end.set("error " + e);
                        done.countDown();
                    }

                    @Override
                    public void onStop(Meteor tracker) {
                        // Only the first stop of a relaunching run launches the same Meteor again;
                        // any later stop ends the run.
                        if (relaunch && stopped.compareAndSet(false, true)) {
                            tracker.launch();
                            return;
                        }
                        // compareAndSet keeps the first outcome if another callback follows it.
                        end.compareAndSet(null, "stopped");
                        done.countDown();
                    }

                    @Override
                    public void onComplete(Meteor tracker) {
                        end.compareAndSet(null, "completed");
                        done.countDown();
                    }

                    @Override
                    public void onUpdate(Meteor tracker, double progress) {
                        // Once the relaunch has happened, stopped blocks further stops, so the
                        // relaunched run can pass stopAt and complete; tests pass 2 where a run
                        // must finish.
                        if (progress > stopAt && !stopped.get()) tracker.stop();
                    }
                }).build().launch();
        // Fails the test if no outcome arrives within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return end.get();
    }

    @Test
    public void downloadsInRangedBlocksIntoTheSameBytes() throws Exception {
        File local = new File(root, "whole.dl");
        assertEquals("completed", run(local, 2, true));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // A completed download leaves no .mtdlcfg file beside it.
        assertTrue(!new File(root, "whole.dl.mtdlcfg").exists());
    }

    @Test
    public void withoutASkipGivenTheFileStartsAtTheFirstByte() throws Exception {
        File local = new File(root, "noskip.dl");
        assertEquals("completed", run(local, 2, false));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void stoppedDownloadResumesFromItsFilesAndCompletes() throws Exception {
        File local = new File(root, "resumed.dl");
        assertEquals("stopped", run(local, 0.3, true));
        File cfg = new File(root, "resumed.dl.mtdlcfg");
        // Stopping past progress 0.3 leaves the partial .mtdl file and its .mtdlcfg behind.
        assertTrue(new File(root, "resumed.dl.mtdl").exists() && cfg.exists());
        long saved = 0;
        // Sums the third value of every saved block; a total above 0 and below 3145851 shows that
        // part of the file was recorded.
        for (long[] block : MeteorIO.loadMtdlCfgFile(cfg).getBlocks()) saved += block[2];
        assertTrue(saved > 0 && saved < content.length);
        // A new Meteor on the same local file completes after the stopped run, and the bytes still
        // match.
        assertEquals("completed", run(local, 2, true));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void stoppedAndRelaunchedInstanceCompletesWithTheSameBytes() throws Exception {
        File local = new File(root, "relaunched.dl");
        assertEquals("completed", run(builder(local, "/media/1/file.bin").skipLeadingBytes(0), 0.3, true));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void blockSizeBeyondTheContentGivesOneBlock() throws Exception {
        File local = new File(root, "oneblock.dl");
        // A blockSize of twice the content length, 6291702 bytes, leaves the whole file in one
        // block.
        assertEquals("completed", run(builder(local, "/media/1/file.bin").skipLeadingBytes(0).blockSize(content.length * 2), 2, false));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void serverIgnoringRangeStillGivesTheSameBytes() throws Exception {
        // A second server on PORT + 1 answers every request with 200 and the full body, whatever
        // Range was asked.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + 1), 16);
        whole.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                } catch (java.io.IOException closedEarly) {
                    // the client stops reading at its range's end
                }
            }
        });
        whole.start();
        try {
            File local = new File(root, "whole200.dl");
            Meteor.Builder builder = builder(local, "/").skipLeadingBytes(0)
                    .remote(new URL("http://127.0.0.1:" + (PORT + 1) + "/file.bin"));
            assertEquals("completed", run(builder, 2, false));
            assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        } finally {
            whole.stop(0);
        }
    }
}
