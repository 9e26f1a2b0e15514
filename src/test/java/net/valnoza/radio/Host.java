/*
 * Wires MainActivity to PlaybackService inside Robolectric. The constructor registers an AAC
 * decoder and the service's binder, sets up the activity, reports the page as loaded and fetches
 * the JavaScript bridge, so tests can call bridge methods at once. Tests then advance the shared
 * clock with run or until. Both go through step, which moves the main looper 25 ms and records
 * each new page state, read back from the last script the activity evaluated.
 */
package net.valnoza.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Joins MainActivity and PlaybackService as a device would, inside Robolectric, which neither
 * creates a service on bindService nor ever finishes a page load.
 */
final class Host implements AutoCloseable {
    /**
     * Created before the activity so that its binder can be registered for the bind below; only
     * onCreate has run on it.
     */
    final ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
    final ActivityController<MainActivity> activity;
    final WebView web;
    final MainActivity.Controls bridge;
    /** Each state that the page received, in order. */
    final List<String> states = new ArrayList<>();

    Host() {
        // Stands in for the device's AAC decoder, which Robolectric lacks: it passes the bytes through.
        ShadowMediaCodec.addDecoder("aac.passthrough", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        var aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.passthrough").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        var app = RuntimeEnvironment.getApplication();
        var bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService.class.getName());
        // onBind is called directly, and MainActivity's bindService receives this binder for this
        // intent, so it must be registered before the activity is set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Assumes the WebView is the content frame's first child; any other layout would break
        // this cast.
        web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://stream.example/");
        bridge = (MainActivity.Controls) shadowOf(web).getJavascriptInterface("NativePlayer");
        run(500);
    }

    /** Starts the stream stand-in in stubs/ as a process of its own and waits until it listens. */
    static Process stream() throws IOException {
        // Launches the source file with the test's own JDK; both paths are relative, so tests must
        // run from the project folder.
        var process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StreamServer.java", "target/stream.p12")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line; if the process dies first, readLine gives
        // null and this returns anyway.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }

    /** Ends the service as the system would, which frees the session's id for the next test. */
    @Override public void close() { service.destroy(); }

    /** The service's own player, behind the session. */
    Player player() { return service.get().onGetSession(null).getPlayer(); }

    /** The JSON of the page's latest state. */
    String state() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Twelve is the length of "nativeState(" and the final character is taken as the closing
        // parenthesis, so a script ending nativeState({...}) gives {...}; lastIndexOf picks the
        // last call if there are several.
        return js.substring(js.lastIndexOf("nativeState(") + 12, js.length() - 1);
    }

    /**
     * ExoPlayer's thread waits on Robolectric's clock, so the clock is moved on in small steps, each
     * with a short real pause for the loads that run on real threads.
     */
    void run(long ms) { for (long t = 0; t < ms; t += 25) step(); }

    /** Runs until the page shows this status, for at most ms of the clock. */
    String until(String status, long ms) {
        // The closing quote is left off, so a prefix matches: "ライブ再生中" also stops at the longer
        // playing status. On timeout the last state comes back without failing, for the caller to
        // assert on.
        for (long t = 0; t < ms && !state().contains("\"status\":\"" + status); t += 25) step();
        return state();
    }

    private void step() {
        ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        try { Thread.sleep(1); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        String state = state();
        // Only changes are kept, so states lists transitions rather than one entry per step.
        if (states.isEmpty() || !state.equals(states.get(states.size() - 1))) states.add(state);
    }
}
