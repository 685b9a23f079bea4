/*
 * Base activity that binds to MediaService through a MediaBrowserCompat and keeps a playback
 * controls container visible only while the session is active. onCreate connects the browser;
 * connectionCallback then passes the session token to setupMediaController, which attaches a
 * controller and registers controllerCallback. isPlaybackActive decides visibility in onStart,
 * after connecting, and on each metadata or state change. Show and hide throw until onStart has
 * found the container.
 */
package app.playback2;

import android.content.ComponentName;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import app.device.TagLogger;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import net.selvabex.afr.R;
import net.selvabex.afr.core.audioplayer.MediaService;
import net.selvabex.afr.ui.BaseNavigationActivity;
import net.selvabex.afr.ui.PlaybackControlsFragment;

public abstract class MediaControllerActivity extends BaseNavigationActivity implements MediaBrowserProvider {
    /**
     * Set in onCreate; getMediaBrowser throws until then, and setMediaBrowser refuses null.
     */
    public MediaBrowserCompat mediaBrowser;
    private View controlsContainer;
    /**
     * Found in onStart, which throws if it is missing; setupMediaController notifies it of the
     * connection when present.
     */
    private PlaybackControlsFragment controlsFragment;

    /**
     * Both handlers decide from the controller's current state through isPlaybackActive, not from
     * the argument they receive; the argument only feeds the log message.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (isPlaybackActive()) {
                showPlaybackControls();
            } else {
                TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "mediaControllerCallback.onPlaybackStateChanged. hiding controls because metadata is null");
                hidePlaybackControls();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            TagLogger tagLogger = TagLogger.INSTANCE;
            tagLogger.debug(MediaControllerActivityTag.getTag(), "playback state changed");
            if (isPlaybackActive()) {
                showPlaybackControls();
            } else {
                tagLogger.debug(MediaControllerActivityTag.getTag(), "mediaControllerCallback.onPlaybackStateChanged. hiding controls because state is " + (state != null ? Integer.valueOf(state.getState()) : null));
                hidePlaybackControls();
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "onConnected");
            // The token is read inside onConnected because the browser must be connected before it
            // can supply one.
            MediaSessionCompat.Token token = getMediaBrowser().getSessionToken();
            Intrinsics.checkNotNullExpressionValue(token, "getSessionToken(...)");
            setupMediaController(token);
        }
    };

    private void setupMediaController(MediaSessionCompat.Token sessionToken) {
        // A controller already attached to the activity is reused, so the token is used only when
        // none is attached.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, sessionToken);
        }
        MediaControllerCompat.setMediaController(this, mediaController);
        // Registered after attaching, so later metadata and state changes reach
        // controllerCallback; onDestroy unregisters it.
        mediaController.registerCallback(this.controllerCallback);
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "connectionCallback.onConnected. hiding controls because metadata is null");
            hidePlaybackControls();
        }
        PlaybackControlsFragment playbackControlsFragment = this.controlsFragment;
        if (playbackControlsFragment != null) {
            playbackControlsFragment.onConnected();
        }
        // Runs last, after visibility is set and the controls fragment is notified, so subclasses
        // see a ready controller.
        onControllerSetup();
    }

    private void hidePlaybackControls() {
        TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "hidePlaybackControls");
        View view = this.controlsContainer;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controlsContainer");
            view = null;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Active means a controller exists with metadata and a playback state, and that state is not
     * error, none or stopped. For example, a paused session with metadata counts as active and
     * keeps the controls visible, while a stopped one hides them.
     */
    private boolean isPlaybackActive() {
        return !(getMediaController() == null || getMediaController().getMetadata() == null || getMediaController().getPlaybackState() == null || ArraysKt.contains(new Integer[]{Integer.valueOf(PlaybackState.STATE_ERROR), Integer.valueOf(PlaybackState.STATE_NONE), Integer.valueOf(PlaybackState.STATE_STOPPED)}, getMediaController().getPlaybackState().getState()));
    }

    private void showPlaybackControls() {
        TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "showPlaybackControls");
        View view = this.controlsContainer;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controlsContainer");
            view = null;
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        MediaBrowserCompat mediaBrowserCompat = this.mediaBrowser;
        if (mediaBrowserCompat != null) {
            return mediaBrowserCompat;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaBrowser");
        return null;
    }

    /**
     * Empty hook for subclasses, called at the end of setupMediaController.
     */
    public void onControllerSetup() {
    }

    public void setMediaBrowser(MediaBrowserCompat mediaBrowserCompat) {
        Intrinsics.checkNotNullParameter(mediaBrowserCompat, "<set-?>");
        this.mediaBrowser = mediaBrowserCompat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "onCreate");
        // connect only starts binding to MediaService; the controller appears later, when
        // connectionCallback.onConnected runs.
        setMediaBrowser(new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), this.connectionCallback, null));
        getMediaBrowser().connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is unregistered only if a controller was attached, which does not happen
        // when the connection never completed.
        getMediaBrowser().disconnect();
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(this.controllerCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "onStart");
        // Both views are looked up on every start, so the layout must contain them; a fragment of
        // another type makes the cast throw.
        this.controlsContainer = findViewById(R.id.controlsContainer);
        this.controlsFragment = (PlaybackControlsFragment) getSupportFragmentManager().findFragmentById(R.id.controls);
        if (this.controlsFragment == null) {
            throw new IllegalStateException("Missing fragment with id 'controls'. Cannot continue.");
        }
        // With no controller attached yet, isPlaybackActive is false, so the controls start
        // hidden.
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TagLogger.INSTANCE.debug(MediaControllerActivityTag.getTag(), "onStop");
    }
}
