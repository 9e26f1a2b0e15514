/*
 * Hosts one WebView that shows a packaged HTML player page and connects it to the playback
 * service's media session. onCreate loads player.html from assets under an https base URL, answers
 * that host's stylesheet and artwork requests from assets, and hands other navigation to external
 * apps. onStart connects a MediaController to PlaybackService asynchronously and onStop releases
 * it, so controller is set only between a completed connection and onStop. The page drives
 * playback through the NativePlayer object. render pushes a JSON snapshot of player state back
 * through window.nativeState once the page has loaded.
 */
package net.valnoza.radio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView web;
    /**
     * Pending connection from the latest onStart; the completion callback compares against it by
     * identity, and onStop sets it to null.
     */
    private ListenableFuture<MediaController> future;
    /**
     * Null until the connection completes and again after onStop, so every use checks for null
     * first.
     */
    private MediaController controller;
    /**
     * Set by onPageFinished; render does nothing before that.
     */
    private boolean pageReady;
    /**
     * Re-renders after each batch of player events; it is added on connect and removed in onStop.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) { render(); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(13, 13, 17));
        web.getSettings().setJavaScriptEnabled(true);
        // Blocks file and content URLs, never loads http subresources into the https page, and
        // lets media start only after a user gesture.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // Exposes Controls to page script as window.NativePlayer; its methods are called off the
        // UI thread, which is why most of them hop with runOnUiThread.
        web.addJavascriptInterface(new Controls(), "NativePlayer");
        web.setWebViewClient(new WebViewClient() {
            // Marks the page loaded and sends the current state straight away.
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true; render();
            }

            // Serves the page's stylesheet and artwork from the packaged assets.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null lets WebView load the request normally; only https requests to
                // the base host are served from assets.
                if (!"https".equals(uri.getScheme()) || !"stream.example".equals(uri.getHost())) return null;
                String asset = null;
                String type = null;
                // getPath excludes the query, so a request like /player.css?v=2 still matches.
                if ("/player.css".equals(uri.getPath())) { asset = "player.css"; type = "text/css"; }
                if ("/PO-svg.png".equals(uri.getPath())) { asset = "PO-svg.png"; type = "image/png"; }
                if (asset == null) return null;
                try {
                    // If the asset cannot be opened, null makes WebView fall back to a normal
                    // load.
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(asset));
                } catch (Exception ignored) {
                    return null;
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are cancelled without opening anything; returning true
                // keeps the packaged page in place either way.
                if (request.isForMainFrame()) openLink(request.getUrl());
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older callback form: every URL goes to openLink, with no main-frame check.
                openLink(Uri.parse(url));
                return true;
            }
        });
        // Pads the WebView by the system bar and cutout insets so the page is not drawn under
        // them, and passes the insets on unconsumed.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(web);
        // Asks for insets once the view is attached, so padding is set for the first layout.
        web.requestApplyInsets();
        try (InputStream input = getAssets().open("player.html")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            // An https base URL makes the page's requests to that host pass through
            // shouldInterceptRequest and fall under the mixed-content rule.
            web.loadDataWithBaseURL("https://stream.example/",
                new String(bytes.toByteArray(), StandardCharsets.UTF_8), "text/html", "UTF-8", null);
        } catch (Exception e) {
            // Startup fails outright if the packaged page cannot be read.
            throw new IllegalStateException("Packaged player UI missing", e);
        }
    }

    private void openLink(Uri uri) {
        // Non-web schemes such as mailto: or intent: are dropped without any action.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return;
        try {
            // Links to this one host pause playback before leaving the app.
            if ("twitcasting.tv".equals(uri.getHost()) && controller != null) controller.pause();
            // If no app can handle the link, ActivityNotFoundException is swallowed and nothing
            // happens.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {}
    }

    private void togglePlayback() {
        if (controller == null) return;
        // playWhenReady, not isPlaying, decides the branch, so a stream that is buffering with
        // play requested gets paused.
        if (controller.getPlayWhenReady()) controller.pause();
        else {
            // After Controls.stop cleared the playlist, the live item is added back.
            if (controller.getMediaItemCount() == 0) controller.setMediaItem(PlaybackService.liveItem());
            // For a live item the default position sits near the live edge, not at the point where
            // playback paused.
            controller.seekToDefaultPosition();
            // prepare is needed to leave the idle state after stop or an error.
            controller.prepare();
            controller.play();
        }
        render();
    }

    @Override public void onStart() {
        super.onStart();
        web.onResume();
        var token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        var created = new MediaController.Builder(this, token).buildAsync();
        future = created;
        // The callback runs through runOnUiThread, so controller is only assigned on the main
        // thread.
        created.addListener(() -> {
            // Ignore a connection that was superseded or released in the meantime.
            if (future != created) return;
            // If the connection fails, controller stays null and the page shows the connecting
            // status.
            try { controller = created.get(); controller.addListener(listener); render(); }
            catch (Exception e) { render(); }
        }, this::runOnUiThread);
    }

    private void render() {
        // web is null after onDestroy.
        if (!pageReady || web == null) return;
        // put throws JSONException for a non-finite volume; that update is then dropped.
        try {
            var state = new JSONObject();
            state.put("connected", controller != null);
            // playWhenReady and playing differ while buffering: play has been requested, but no
            // audio is coming yet.
            state.put("playWhenReady", controller != null && controller.getPlayWhenReady());
            state.put("playing", controller != null && controller.isPlaying());
            if (controller != null) {
                // volume is sent only while connected, so the page must cope with the key being
                // absent.
                state.put("volume", controller.getVolume());
            }
            // Checked in order: not connected; player error, with the message depending on whether
            // play is still requested (a retry is expected) or not (user must press play);
            // buffering; playing; otherwise stopped.
            String status = controller == null ? "接続中…"
                : controller.getPlayerError() != null
                ? (controller.getPlayWhenReady() ? "再接続を待っています…" : "通信エラー · 再生を押して再接続")
                : controller.getPlaybackState() == Player.STATE_BUFFERING
                ? "音声を読み込んでいます…"
                : controller.isPlaying() ? "ライブ再生中 · 画面を消しても再生が続きます"
                : "停止中";
            state.put("status", status);
            // JSONObject's string form is a valid script object literal; the && guard skips the
            // call if the page has not defined the function.
            web.evaluateJavascript("window.nativeState && window.nativeState(" + state + ")", null);
        } catch (JSONException ignored) {}
    }

    @Override public void onStop() {
        // Removing the listener and clearing future mean a connection completing late sees future
        // != created and is ignored.
        if (controller != null) controller.removeListener(listener);
        if (future != null) MediaController.releaseFuture(future);
        future = null; controller = null;
        web.onPause();
        super.onStop();
    }

    @Override public void onDestroy() {
        // Detaches the bridge before destroy so page script can no longer reach Controls.
        web.removeJavascriptInterface("NativePlayer");
        web.destroy();
        web = null;
        super.onDestroy();
    }

    public final class Controls {
        @JavascriptInterface public String clientId() {
            // The id is made on the first call and stored in private preferences; later calls
            // return the same value.
            SharedPreferences prefs = getSharedPreferences("player", MODE_PRIVATE);
            String id = prefs.getString("client-id", null);
            if (id == null) {
                id = "android-" + UUID.randomUUID();
                prefs.edit().putString("client-id", id).apply();
            }
            return id;
        }

        @JavascriptInterface public void toggle() { runOnUiThread(MainActivity.this::togglePlayback); }

        @JavascriptInterface public void stop() {
            runOnUiThread(() -> {
                if (controller == null) return;
                // Clearing the items means the next toggle rebuilds the playlist from liveItem.
                controller.pause(); controller.stop(); controller.clearMediaItems(); render();
            });
        }

        @JavascriptInterface public void volume(float value) {
            runOnUiThread(() -> {
                // NaN is rejected here because min and max would pass it through unchanged.
                if (controller == null || Float.isNaN(value)) return;
                // Clamps to 0..1: 1.4 becomes 1 and -0.2 becomes 0.
                controller.setVolume(Math.max(0f, Math.min(1f, value)));
                render();
            });
        }

        @JavascriptInterface public void batterySettings() {
            // Opens this app's system details screen.
            runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        }
    }
}
