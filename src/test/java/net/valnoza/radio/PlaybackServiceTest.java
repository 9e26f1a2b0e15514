/*
 * Drives playback through Host's bridge and checks the page's status text and the service's
 * player. Only playsTheLiveStream starts the StreamServer process. The other tests face no server
 * or a silent one and check the waiting, retry, pause and stall rules, with all times measured on
 * Robolectric's clock.
 */
package net.valnoza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live playback and the service's recovery rules, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private static final String LOADING = "音声を読み込んでいます…", WAITING = "再接続を待っています…";
    private final Host host = new Host();

    @After public void close() { host.close(); }

    @Test public void playsTheLiveStream() throws Exception {
        var stream = Host.stream();
        try {
            host.bridge.toggle();
            assertTrue(host.until("ライブ再生中 · 画面を消しても再生が続きます", 30_000).contains("\"playing\":true"));
            // states.get(1) is the first change after the stopped state: loading, with
            // playWhenReady already true.
            assertTrue(host.states.get(1).contains("\"playWhenReady\":true,\"playing\":false,\"volume\":1,\"status\":\"" + LOADING));
            host.bridge.toggle();
            host.run(200);
            assertTrue(host.state().contains("\"playWhenReady\":false,\"playing\":false,\"volume\":1,\"status\":\"停止中\""));
            // Stop and toggle run back to back, so play must restart from an empty item list.
            host.bridge.stop();
            host.bridge.toggle();
            assertTrue(host.until("ライブ再生中", 30_000).contains("\"playing\":true"));
        } finally {
            // Waiting for the process to end frees its port before the next test starts another
            // server.
            stream.destroy(); stream.waitFor();
        }
    }

    @Test public void failedStreamIsRetriedAfterThreeSeconds() {
        host.bridge.toggle();
        assertTrue(host.until(WAITING, 30_000).contains("\"playWhenReady\":true"));
        // Still waiting 2.5 s after the waiting status first showed, then loading within the next
        // second, so the retry lands about three seconds after the failure.
        host.run(2_500);
        assertTrue(host.state().contains(WAITING));
        assertTrue(host.until(LOADING, 1_000).contains(LOADING));
    }

    @Test public void pausingCancelsTheRetry() {
        host.bridge.toggle();
        host.until(WAITING, 30_000);
        host.bridge.toggle();
        // Four seconds is past the retry time, yet the paused state must keep the error status
        // instead of loading again.
        host.run(4_000);
        assertTrue(host.state().contains("\"playWhenReady\":false,\"playing\":false,\"volume\":1,\"status\":\"通信エラー · 再生を押して再接続\""));
        host.bridge.toggle();
        assertTrue(host.until(LOADING, 1_000).contains("\"playWhenReady\":true"));
    }

    @Test public void longStallReloads() throws Exception {
        // A server that accepts and never answers keeps the player buffering.
        try (var silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            var reloads = new AtomicInteger();
            host.player().addListener(new Player.Listener() {
                @Override public void onTimelineChanged(Timeline timeline, int reason) {
                    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) reloads.incrementAndGet();
                }
            });
            host.bridge.toggle();
            host.run(30_000);
            // One playlist change within the first 30 s of clock and a second by 45 s, after which
            // the status shows loading again.
            assertEquals(1, reloads.get());
            host.run(15_000);
            assertEquals(2, reloads.get());
            assertTrue(host.state().contains(LOADING));
        }
    }
}
