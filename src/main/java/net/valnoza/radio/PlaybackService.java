/*
 * Runs an ExoPlayer behind a MediaSession so the live HLS stream plays in a service that
 * controllers such as MainActivity connect to. onCreate builds an audio-only player that handles
 * audio focus and holds a network wake lock, and gates session connections to this package or
 * controllers the library reports via isTrusted. Recovery is shared between a player listener and
 * a watchdog that polls every 5 s. Errors, an unexpected end of stream and long buffering call
 * scheduleRetry, which posts one delayed retry guarded by retryPending. Both runnables use a
 * main-looper handler, and onDestroy removes them before releasing the session and player.
 */
package net.valnoza.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public final class PlaybackService extends MediaSessionService {
    /**
     * HLS playlist used by liveItem.
     */
    public static final String STREAM = "https://stream.example/live/stream.m3u8";
    /**
     * Main looper, the same thread as onCreate and the player callbacks, so the fields below are
     * touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps at most one retry posted; cleared when it runs or when play is no longer requested.
     */
    private boolean retryPending;
    private ExoPlayer player;
    private MediaSession session;
    private final Runnable retry = () -> {
        retryPending = false;
        // Checked again because the user may have paused during the delay.
        if (player != null && player.getPlayWhenReady()) {
            var current = player.getCurrentMediaItem();
            // Setting the same item and preparing again reloads the stream from scratch and clears
            // the error state.
            if (current != null) { player.setMediaItem(current); player.prepare(); }
        }
    };
    // Every 5 s: if playback has been stuck buffering for over 30 s, schedule a reload.
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            // Any tick that is not buffering with play requested resets the timer.
            if (!player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_BUFFERING) {
                bufferingSince = 0;
            } else {
                // The timer starts at the first buffering tick T; 30 000 is not over 30 s, so the
                // retry is scheduled at T+35 s and runs 3 s later.
                if (bufferingSince == 0) bufferingSince = SystemClock.elapsedRealtime();
                if (SystemClock.elapsedRealtime() - bufferingSince > 30_000) {
                    // Restarting the timer allows another 30 s before the next retry, instead of
                    // one on every tick.
                    bufferingSince = SystemClock.elapsedRealtime(); scheduleRetry();
                }
            }
            // Reposts itself until onDestroy removes all callbacks.
            handler.postDelayed(this, 5_000);
        }
    };
    /**
     * 0 means not currently timing.
     */
    private long bufferingSince;

    @Override public void onCreate() {
        super.onCreate();
        // Buffers at least 15 s and at most 30 s; starts after 1.5 s, or after 4 s following a
        // rebuffer.
        var loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 30_000, 1_500, 4_000)
            .build();
        player = new ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build();
        // Disables video tracks so only audio is selected.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build());
        // Tapping the session's notification or controls opens MainActivity.
        var openIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player)
            .setSessionActivity(openIntent)
            .setCallback(new MediaSession.Callback() {
                // Only this app and trusted system controllers may connect.
                @Override public MediaSession.ConnectionResult onConnect(
                        MediaSession incomingSession, MediaSession.ControllerInfo info) {
                    if (getPackageName().equals(info.getPackageName()) || info.isTrusted()) {
                        return MediaSession.Callback.super.onConnect(incomingSession, info);
                    }
                    return MediaSession.ConnectionResult.reject();
                }
            })
            .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { scheduleRetry(); }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Pausing cancels any pending retry and clears the flag, so a later play can
                // schedule again.
                if (!playWhenReady) { handler.removeCallbacks(retry); retryPending = false; }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) bufferingSince = 0;
                // A live stream reaching its end while play is still requested is treated as a
                // failure to recover from.
                if (state == Player.STATE_ENDED && player.getPlayWhenReady()) scheduleRetry();
            }
        });
        handler.post(watchdog);
    }

    private void scheduleRetry() {
        // No retry while one is pending, after release, or while paused.
        if (retryPending || player == null || !player.getPlayWhenReady()) return;
        retryPending = true;
        handler.postDelayed(retry, 3_000);
    }

    public static MediaItem liveItem() {
        return new MediaItem.Builder()
            .setMediaId("station-live")
            .setUri(STREAM)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(12_000)
                .setMinPlaybackSpeed(1f)
                .setMaxPlaybackSpeed(1f)
                .build())
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Station Live")
                .setArtist("Station")
                .setArtworkUri(Uri.parse("https://stream.example/PO-svg.png"))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build())
            .build();
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session; onConnect does the filtering.
        return session;
    }

    @Override public void onDestroy() {
        // Removes pending runnables first so neither runs against a released player.
        handler.removeCallbacksAndMessages(null);
        if (session != null) session.release();
        if (player != null) player.release();
        session = null;
        player = null;
        super.onDestroy();
    }
}
