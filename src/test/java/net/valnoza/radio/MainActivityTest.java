/*
 * Exercises MainActivity through Host with no stream server running, so playback can begin loading
 * but never plays. JUnit builds a new instance, and so a new Host, for each test, and the @After
 * method destroys its service. Tests either call the bridge and advance the clock before reading
 * the page's JSON state, or call the WebViewClient directly with requests from request() and check
 * which activities were started.
 */
package net.valnoza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen's jobs, with no stream answering. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @After public void close() { host.close(); }

    @Test public void screenOpens() throws Exception {
        assertEquals("https://stream.example/", shadowOf(host.web).getLastLoadDataWithBaseURL().baseUrl);
        var client = shadowOf(host.web).getWebViewClient();
        // Files under the page's own origin come from the app: the stylesheet as CSS and the
        // artwork as PNG, whose first byte 0x89 opens the PNG signature.
        assertEquals("text/css", client.shouldInterceptRequest(host.web, request("https://stream.example/player.css", true)).getMimeType());
        var art = client.shouldInterceptRequest(host.web, request("https://stream.example/PO-svg.png", true));
        assertEquals("image/png", art.getMimeType());
        assertEquals(0x89, art.getData().read());
        // Null leaves the load to the WebView itself, both for the script and for any other
        // origin.
        assertNull(client.shouldInterceptRequest(host.web, request("https://stream.example/player.js", true)));
        assertNull(client.shouldInterceptRequest(host.web, request("https://elsewhere.example/player.css", true)));
        // System-bar insets of 1, 2, 3, 4 must reappear as the WebView's left, top, right and
        // bottom padding.
        host.web.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(host.web.getPaddingLeft(), host.web.getPaddingTop(),
            host.web.getPaddingRight(), host.web.getPaddingBottom()));
    }

    @Test public void connectsOnEveryStart() {
        // The state that Host's 500 ms of setup leaves: connected, paused, full volume, stopped.
        assertEquals("{\"connected\":true,\"playWhenReady\":false,\"playing\":false,\"volume\":1,\"status\":\"停止中\"}", host.state());
        String before = shadowOf(host.web).getLastEvaluatedJavascript();
        host.activity.stop().start();
        host.run(500);
        // assertNotSame compares references, so any newly evaluated script passes even with the
        // same text; the next line checks that it reports a connection again.
        assertNotSame(before, shadowOf(host.web).getLastEvaluatedJavascript());
        assertTrue(host.state().startsWith("{\"connected\":true"));
    }

    @Test public void clientIdStays() {
        String id = host.bridge.clientId();
        assertTrue(id.startsWith("android-"));
        assertEquals(id, host.bridge.clientId());
    }

    @Test public void volumeClampsAndSkipsNaN() {
        host.bridge.volume(0.5f);
        host.run(100);
        // The trailing comma stops a longer number such as 0.55 from matching; NaN then leaves 0.5
        // in place, and 1.7 is clamped to 1.
        assertTrue(host.state().contains("\"volume\":0.5,"));
        host.bridge.volume(Float.NaN);
        host.run(100);
        assertTrue(host.state().contains("\"volume\":0.5,"));
        host.bridge.volume(1.7f);
        host.run(100);
        assertTrue(host.state().contains("\"volume\":1,"));
    }

    @Test public void stopClearsTheItemsAndToggleSetsTheLiveItem() {
        host.bridge.toggle();
        host.run(100);
        host.bridge.stop();
        host.run(100);
        // Stop empties the player's item list; the next toggle must put the live item back.
        assertEquals(0, host.player().getMediaItemCount());
        assertTrue(host.state().contains("停止中"));
        host.bridge.toggle();
        host.run(100);
        assertEquals("station-live", host.player().getCurrentMediaItem().mediaId);
    }

    @Test public void batterySettingsOpensTheAppDetails() {
        host.bridge.batterySettings();
        Intent intent = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:net.valnoza.radio", intent.getDataString());
    }

    @Test public void linksLeaveTheApp() {
        var client = shadowOf(host.web).getWebViewClient();
        var started = shadowOf(host.activity.get());
        assertTrue(client.shouldOverrideUrlLoading(host.web, request("https://example.org/", true)));
        assertEquals(Intent.ACTION_VIEW, started.getNextStartedActivity().getAction());
        host.bridge.toggle();
        host.run(100);
        // A link to the station's page, followed while playing, both pauses the player and is
        // opened in another activity.
        client.shouldOverrideUrlLoading(host.web, request("https://twitcasting.tv/station", true));
        host.run(100);
        assertFalse(host.player().getPlayWhenReady());
        assertEquals("https://twitcasting.tv/station", started.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(host.web, request("mailto:radio@example.org", true)));
        assertTrue(client.shouldOverrideUrlLoading(host.web, request("https://example.org/frame", false)));
        // The mailto link and the sub-frame load are both claimed, yet this empty queue shows that
        // neither started an activity.
        assertNull(started.getNextStartedActivity());
    }

    /** A request that answers only getUrl and isForMainFrame, the two that MainActivity reads. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method other than getUrl gets mainFrame back, so a call expecting another return
        // type would fail.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }
}
