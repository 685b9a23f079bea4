/*
 * Shows a full-screen player for the media session served by MediaService. onCreate connects a
 * MediaBrowserCompat, and once it connects a MediaControllerCompat is built or reused from the
 * session token, with a callback that passes metadata and playback-state changes into the
 * view-update methods. Button and seekbar listeners send transport commands (play, pause, stop,
 * skip, seek and a custom speed action) back through that controller. A single-thread scheduler
 * posts position ticks to a main-thread handler, which works out the seekbar position from the
 * last stored playback state. Items whose title StreamCatalog reports as live hide the seek, skip
 * and speed controls, and their play/pause button stops playback.
 */
package net.selvabex.afr.ui;

import app.playback2.FullScreenPlayerActivityTag;

import app.device.TagLogger;

import app.media.MediaLibrary;

import app.media.StreamCatalog;

import queue.QueueUtils;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.selvabex.afr.R;
import net.selvabex.afr.core.audioplayer.MediaService;

public final class FullScreenPlayerActivity extends AppCompatActivity {
    /**
     * Created and connected in onCreate. Its onConnected callback supplies the session token that
     * connectToSession needs, so no controller exists before then.
     */
    private MediaBrowserCompat mediaBrowser;
    private ProgressBar loadingView;
    private TextView dateView;
    private TextView descriptionView;
    private TextView statusView;
    private TextView titleView;
    private TextView startTimeView;
    private TextView endTimeView;
    private SeekBar seekbar;
    private ImageView playPauseButton;
    private ImageView skipNextButton;
    private ImageView skipPrevButton;
    private ImageView back30Button;
    private ImageView forward30Button;
    private ImageButton speedButton;
    private View spacerView;
    private View controllersView;
    private CastContext castContext;
    private MenuItem castMenuItem;
    private MenuItem shareItem;
    private Toolbar toolbar;
    private FirebaseAnalytics firebaseAnalytics;
    private String shareUrl;
    private String shareTitle;
    private ImageView backgroundImage;
    /**
     * The most recent non-null state seen by updatePlaybackUi. updateSeekbarPosition reads it, and
     * updateSpeedIndex falls back to it when handed null.
     */
    private PlaybackStateCompat lastPlaybackState;
    /**
     * Index into speedOptions, starting at 0 (1.0x). onSpeedClick cycles it and updateSpeedIndex
     * resyncs it from the speed the session reports.
     */
    private int speedIndex;
    private final List<SpeedOption> speedOptions;
    private final MediaLibrary mediaRepository = MediaLibrary.Companion.getInstance();
    /**
     * Bound to the main looper so scheduler ticks, which run on the executor thread, touch views
     * only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionRunnable;
    /**
     * Holds at most one pending task because startProgressUpdates cancels the previous one first.
     * Shut down in onDestroy, after which no new ticks are scheduled.
     */
    private final ScheduledExecutorService executor;
    private ScheduledFuture progressTask;
    private final MediaControllerCompat.Callback controllerCallback;
    private final MediaBrowserCompat.ConnectionCallback connectionCallback;

    public FullScreenPlayerActivity() {
        positionRunnable = () -> FullScreenPlayerActivity.syncSeekbar(FullScreenPlayerActivity.this);
        executor = Executors.newSingleThreadScheduledExecutor();
        // The list order is the cycle order for the speed button: 1.0, 1.5, 2.0, 0.75, then back
        // to 1.0. A session speed not in this list, such as 1.25, leaves speedIndex where it was.
        speedOptions = CollectionsKt.listOf(new SpeedOption[]{new SpeedOption(1.0F, R.drawable.ic_speed_1x), new SpeedOption(1.5F, R.drawable.ic_speed_1_5x), new SpeedOption(2.0F, R.drawable.ic_speed_2x), new SpeedOption(0.75F, R.drawable.ic_speed_0_75x)});
        controllerCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                super.onMetadataChanged(metadata);
                if (metadata != null) {
                    MediaDescriptionCompat description = metadata.getDescription();
                    // updateDescription looks the item up in MediaLibrary and throws
                    // IllegalArgumentException when its mediaId is unknown there.
                    applyDescription(FullScreenPlayerActivity.this, description);
                    applyMetadata(FullScreenPlayerActivity.this, metadata);
                }

            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                TagLogger.INSTANCE.debug(FullScreenPlayerActivityTag.getTag(), "onPlaybackState changed: " + state);
                // updatePlaybackUi stores the state and sets skip visibility from the state's
                // actions. updateControlVisibility then runs and sets those same buttons from
                // live-stream and queue position whenever metadata is present, so its result is
                // what stays on screen.
                applyPlaybackStatus(FullScreenPlayerActivity.this, state);
                FullScreenPlayerActivity.this.updateControlVisibility();
                applyPlaybackState(FullScreenPlayerActivity.this, state);
            }
        };
        connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                TagLogger.INSTANCE.debug(FullScreenPlayerActivityTag.getTag(), "onConnected");
                // By the time onConnected fires, the browser holds the session token, which is
                // then used to attach a controller.
                MediaBrowserCompat browser = getMediaBrowser(FullScreenPlayerActivity.this);
                MediaSessionCompat.Token token = browser.getSessionToken();
                onSessionTokenReceived(FullScreenPlayerActivity.this, token);
            }
        };
    }

    /**
     * Static forwarders like this one let the anonymous listener and callback objects reach
     * private instance methods.
     */
    public static final void onSeekEnd(FullScreenPlayerActivity activity) {
        activity.startProgressUpdates();
    }

    public static final void onSeekStart(FullScreenPlayerActivity activity) {
        activity.cancelProgressUpdates();
    }

    public static final void applyMetadata(FullScreenPlayerActivity activity, MediaMetadataCompat metadata) {
        activity.updateDuration(metadata);
    }

    public static final void applyDescription(FullScreenPlayerActivity activity, MediaDescriptionCompat description) {
        activity.updateDescription(description);
    }

    public static final void applyPlaybackState(FullScreenPlayerActivity activity, PlaybackStateCompat state) {
        activity.updateSpeedIndex(state);
    }

    public static final void applyPlaybackStatus(FullScreenPlayerActivity activity, PlaybackStateCompat state) {
        activity.updatePlaybackUi(state);
    }

    /**
     * Reuses a controller already attached to the activity, if any, so the token is only used when
     * none exists. Without metadata yet, the title, duration and control visibility wait for
     * onMetadataChanged.
     */
    private final void connectToSession(MediaSessionCompat.Token token) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            controller = new MediaControllerCompat(this, token);
        }

        MediaControllerCompat.setMediaController(this, controller);
        // Registering here means every later state or metadata change is routed through
        // controllerCallback until onDestroy unregisters it.
        controller.registerCallback(this.controllerCallback);
        this.updatePlaybackUi(controller.getPlaybackState());
        // Runs after updatePlaybackUi, so its null fallback is the state just stored.
        this.updateSpeedIndex(controller.getPlaybackState());
        if (controller.getMetadata() != null) {
            this.updateControlVisibility();
            this.updateDescription(controller.getMetadata().getDescription());
            this.updateDuration(controller.getMetadata());
        }

        // This reads lastPlaybackState, which updatePlaybackUi has just stored, so it must stay
        // after that call.
        this.updateSeekbarPosition();
        if (controller.getPlaybackState() != null && ArraysKt.contains(new Integer[]{PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING}, controller.getPlaybackState().getState())) {
            // Ticking starts only while playing or buffering.
            this.startProgressUpdates();
        }

    }

    /**
     * Does nothing when the metadata has no album-art URI or the activity is already destroyed.
     * The previous image stays in that case.
     */
    private final void loadBackgroundArt(MediaMetadataCompat metadata) {
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) != null && !this.isDestroyed()) {
            Glide.with(this).load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).apply(new RequestOptions().centerInside()).transition(DrawableTransitionOptions.withCrossFade()).into(this.backgroundImage);
        }

    }

    /**
     * If the browser has not connected yet there is no controller, and the tap does nothing.
     */
    private static final void onSkipNextClick(FullScreenPlayerActivity activity, View view) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                controls.skipToNext();
            }
        }

    }

    private static final void onSkipPrevClick(FullScreenPlayerActivity activity, View view) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                controls.skipToPrevious();
            }
        }

    }

    /**
     * Seekbar progress is in milliseconds, because updateDuration sets the maximum to the duration
     * in ms. For example, progress 45000 seeks to 15000. Progress 20000 is at most 30000, so it
     * seeks to 0 instead of -10000.
     */
    private static final void onBack30Click(FullScreenPlayerActivity activity, View view) {
        if (activity.seekbar.getProgress() <= 30000) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            if (controller != null) {
                MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                if (controls != null) {
                    controls.seekTo(0L);
                }
            }
        } else {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            if (controller != null) {
                MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                if (controls != null) {
                    int progress = activity.seekbar.getProgress();
                    long newPosition = (long) progress - 30000L;
                    controls.seekTo(newPosition);
                }
            }
        }

        // Restarts the ticker so the seekbar follows the new position. This happens even when no
        // controller exists.
        activity.startProgressUpdates();
    }

    /**
     * Clamps the target to the seekbar maximum. With max 600000 and progress 590000, 620000
     * becomes 600000. Unlike the back button, this does not restart the ticker.
     */
    private static final void onForward30Click(FullScreenPlayerActivity activity, View view) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                int progress = activity.seekbar.getProgress();
                long newPosition = (long) progress + 30000L;
                int max = activity.seekbar.getMax();
                controls.seekTo(RangesKt.coerceAtMost(newPosition, (long) max));
            }
        }

    }

    /**
     * States 0, 1 and 2 (none, stopped, paused) start playback. Active states (playing,
     * fast-forwarding, rewinding, buffering, connecting, skipping) pause on-demand items and stop
     * live streams or items with no title. State 7 (error) is not listed and only logs. Before the
     * browser has connected, or while the session has no playback state, the tap does nothing.
     */
    private static final void onPlayPauseClick(FullScreenPlayerActivity activity, View view) {
        MediaControllerCompat pbController = MediaControllerCompat.getMediaController(activity);
        if (pbController == null || pbController.getPlaybackState() == null) {
            return;
        }
        int pbState = pbController.getPlaybackState().getState();
        switch (pbState) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED: {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                if (controller != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    if (controls != null) {
                        controls.play();
                    }
                }

                // The ticker starts at once instead of waiting for the session to report
                // STATE_PLAYING.
                activity.startProgressUpdates();
                return;
            }
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM: {
                // Ticks stop before the pause or stop command, so the seekbar freezes at its last
                // value.
                activity.cancelProgressUpdates();
                MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(activity).getMetadata();
                CharSequence title = null;
                if (metadata != null) {
                    MediaDescriptionCompat description = metadata.getDescription();
                    if (description != null) {
                        title = description.getTitle();
                    }
                }

                // A null title skips both the pause branch and the back navigation and falls
                // through to stop.
                if (title != null) {
                    // On-demand items are paused and the method returns here, so stop is not sent.
                    if (!StreamCatalog.Companion.isLiveStream(metadata.getDescription().getTitle())) {
                        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                        if (controller != null) {
                            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                            if (controls != null) {
                                controls.pause();
                            }
                        }
                        return;
                    }

                    // For a live stream, back navigation is triggered, and then the code falls
                    // through to the stop command below.
                    activity.getOnBackPressedDispatcher().onBackPressed();
                }

                MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                if (controller != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    if (controls != null) {
                        controls.stop();
                    }
                }
                return;
            }
            // Reached for STATE_ERROR and any state value not listed above. Only a warning is
            // logged.
            default:
                TagLogger.INSTANCE.warn(FullScreenPlayerActivityTag.getTag(), "onClick with state PlaybackStateCompat.STATE_ERROR");
        }

    }

    /**
     * Wraps with the modulo. With 4 options, index 3 (0.75x) becomes (3 + 1) % 4 = 0, which is
     * 1.0x.
     */
    private static final void onSpeedClick(FullScreenPlayerActivity activity, View view) {
        int currentIndex = activity.speedIndex;
        int optionCount = activity.speedOptions.size();
        activity.speedIndex = (currentIndex + 1) % optionCount;
        activity.applySpeed();
    }

    /**
     * Cancelling first keeps a single ticker alive. The first tick comes after 100 ms, then every
     * 1000 ms measured from the end of one tick to the start of the next. The executor thread only
     * posts positionRunnable; the seekbar is set on the main thread.
     */
    private final void startProgressUpdates() {
        this.cancelProgressUpdates();
        if (!this.executor.isShutdown()) {
            this.progressTask = this.executor.scheduleWithFixedDelay(() -> FullScreenPlayerActivity.postPositionUpdate(FullScreenPlayerActivity.this), 100L, 1000L, TimeUnit.MILLISECONDS);
        }

    }

    private static final void postPositionUpdate(FullScreenPlayerActivity activity) {
        activity.handler.post(activity.positionRunnable);
    }

    /**
     * The shared text is the title, a space and the URL. onOptionsItemSelected calls this only
     * when shareUrl is non-null.
     */
    private final void shareCurrent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, this.shareTitle + " " + this.shareUrl);
        this.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * cancel(false) lets a tick that is already running finish. The field keeps the cancelled
     * future, which a later cancel treats as a no-op.
     */
    private final void cancelProgressUpdates() {
        ScheduledFuture task = this.progressTask;
        if (task != null) {
            task.cancel(false);
        }

    }

    /**
     * The duration in milliseconds is narrowed to int for the seekbar. The end label uses whole
     * seconds through integer division: 125500 ms becomes 125 s, shown as 2:05.
     */
    private final void updateDuration(MediaMetadataCompat metadata) {
        if (metadata != null) {
            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            this.seekbar.setMax(duration);
            this.endTimeView.setText(DateUtils.formatElapsedTime((long) (duration / 1000)));
        }
    }

    /**
     * On API 33 and above, the class-typed getParcelableExtra is used; older releases use the
     * untyped form with a cast. A missing extra or null intent leaves the views untouched.
     */
    private final void handleIntentDescription(Intent intent) {
        if (intent != null) {
            MediaDescriptionCompat description;
            if (Build.VERSION.SDK_INT >= 33) {
                description = intent.getParcelableExtra("net.selvabex.afr.CURRENT_MEDIA_DESCRIPTION", MediaDescriptionCompat.class);
            } else {
                description = (MediaDescriptionCompat) intent.getParcelableExtra("net.selvabex.afr.CURRENT_MEDIA_DESCRIPTION");
            }

            if (description != null) {
                this.updateDescription(description);
            }

        }
    }

    /**
     * A null description is ignored. A null mediaId is looked up as an empty string, and a failed
     * lookup throws instead of clearing the views.
     */
    private final void updateDescription(MediaDescriptionCompat description) {
        if (description != null) {
            MediaLibrary repository = this.mediaRepository;
            String mediaId;
            if (description.getMediaId() != null) {
                mediaId = description.getMediaId();
            } else {
                mediaId = "";
            }

            MediaMetadataCompat metadata = repository.getMetadata(mediaId);
            if (metadata == null) {
                throw new IllegalArgumentException("Invalid mediaId " + description.getMediaId());
            } else {
                this.titleView.setText(description.getTitle());
                // Reformats a slash-separated year/month/day date into an abbreviated month, day
                // and year. If parsing fails, the error is logged and the raw string is shown
                // unchanged.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                String date = metadata.getString(MediaMetadataCompat.METADATA_KEY_DATE);
                if (date != null) {
                    try {
                        Date parsedDate = inputFormat.parse(date);
                        date = outputFormat.format(parsedDate);
                    } catch (ParseException e) {
                        TagLogger.INSTANCE.error(FullScreenPlayerActivityTag.getTag(), "Could not parse date: " + date, e);
                    }

                    this.dateView.setText(date);
                }

                // Title comes from the description, but date, subtitle, share URL and art come
                // from MediaLibrary's metadata for that id, not from the session's copy.
                this.descriptionView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
                this.shareUrl = metadata.getString("__site_url__");
                // String.valueOf turns a null title into the text "null".
                this.shareTitle = String.valueOf(description.getTitle());
                // Triggers onPrepareOptionsMenu, which shows or hides the share item based on the
                // shareUrl just set.
                this.invalidateOptionsMenu();
                this.loadBackgroundArt(metadata);
            }
        }
    }

    /**
     * The icon changes at once, before the session answers. The session's reply arrives as a
     * playback state, and updateSpeedIndex then realigns the index with the speed actually
     * reported.
     */
    private final void applySpeed() {
        SpeedOption option = this.speedOptions.get(this.speedIndex);
        this.speedButton.setImageResource(option.getIconResId());
        Bundle extras = new Bundle();
        extras.putFloat("EXTRA_PLAYBACK_SPEED", option.getSpeed());
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                controls.sendCustomAction("CMD_PLAYBACK_SPEED", extras);
            }
        }

    }

    /**
     * Uses the given state, or else lastPlaybackState, or 1.0 when both are null. The reported
     * speed is then matched against speedOptions to find its index.
     */
    private final void updateSpeedIndex(PlaybackStateCompat state) {
        float currentSpeed;
        if (state == null && this.lastPlaybackState == null) {
            currentSpeed = 1.0F;
        } else {
            currentSpeed = (state != null ? state : this.lastPlaybackState).getPlaybackSpeed();
        }

        Iterator<SpeedOption> iterator = this.speedOptions.iterator();
        int index = 0;

        int indexOfSpeed;
        while (true) {
            if (!iterator.hasNext()) {
                indexOfSpeed = -1;
                break;
            }

            // The comparison is exact float equality. A reported 1.5 matches index 1, but any
            // value that differs even slightly finds no match, and the index and icon stay as they
            // were.
            if (iterator.next().getSpeed() == currentSpeed) {
                indexOfSpeed = index;
                break;
            }

            ++index;
        }

        if (indexOfSpeed != -1) {
            this.speedIndex = indexOfSpeed;
            this.speedButton.setImageResource(this.speedOptions.get(this.speedIndex).getIconResId());
        }

    }

    /**
     * A null state is ignored entirely. Otherwise the state is kept as lastPlaybackState, which
     * feeds seekbar extrapolation and the speed fallback.
     */
    private final void updatePlaybackUi(PlaybackStateCompat state) {
        if (state != null) {
            this.lastPlaybackState = state;
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
            // The status line changes only when the controller has extras. A missing cast name
            // clears it to an empty string.
            if ((controller != null ? controller.getExtras() : null) != null) {
                String castName = controller.getExtras().getString("net.selvabex.afr.CAST_NAME");
                String status;
                if (castName == null) {
                    status = "";
                } else {
                    status = this.getResources().getString(R.string.casting_to, castName);
                }

                this.statusView.setText(status);
            }

            int playbackState = state.getState();
            // Only these four states change the play button, spinner and ticker. Error,
            // connecting, skipping and the other states leave them as they were.
            switch (playbackState) {
                // Unlike PAUSED, these states do not make controllersView visible.
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    this.loadingView.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    this.playPauseButton.setImageResource(R.drawable.ic_play);
                    this.cancelProgressUpdates();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    this.controllersView.setVisibility(View.VISIBLE);
                    this.loadingView.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    this.playPauseButton.setImageResource(R.drawable.ic_play);
                    this.cancelProgressUpdates();
                    break;
                case PlaybackStateCompat.STATE_PLAYING: {
                    this.loadingView.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    MediaMetadataCompat currentMetadata = controller != null ? controller.getMetadata() : null;
                    CharSequence currentTitle = null;
                    if (currentMetadata != null) {
                        MediaDescriptionCompat description = currentMetadata.getDescription();
                        if (description != null) {
                            currentTitle = description.getTitle();
                        }
                    }

                    // Live streams show a stop icon because the play/pause handler stops them
                    // rather than pausing.
                    if (!StreamCatalog.Companion.isLiveStream(currentTitle)) {
                        this.playPauseButton.setImageResource(R.drawable.ic_pause);
                    } else {
                        this.playPauseButton.setImageResource(R.drawable.ic_stop);
                    }

                    this.controllersView.setVisibility(View.VISIBLE);
                    this.startProgressUpdates();
                    break;
                }
                // Buffering overwrites the status line, including any casting text set above, and
                // stops the ticker until PLAYING restarts it.
                case PlaybackStateCompat.STATE_BUFFERING:
                    this.loadingView.setVisibility(View.VISIBLE);
                    this.statusView.setText(R.string.loading);
                    this.cancelProgressUpdates();
                    break;
            }

            int visibility;
            // skip-to-next action available
            if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            this.skipNextButton.setVisibility(visibility);
            // skip-to-previous action available
            if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            this.skipPrevButton.setVisibility(visibility);
            // Alpha is reset on every state, but a button disabled earlier is not re-enabled here;
            // updateControlVisibility does that.
            this.skipPrevButton.setImageAlpha(255);
            this.skipNextButton.setImageAlpha(255);
            MediaMetadataCompat controllerMetadata = controller != null ? controller.getMetadata() : null;
            String mediaId = null;
            if (controllerMetadata != null) {
                MediaDescriptionCompat description = controllerMetadata.getDescription();
                if (description != null) {
                    mediaId = description.getMediaId();
                }
            }

            if (mediaId != null) {
                MediaMetadataCompat queueMetadata = controller.getMetadata();
                CharSequence title = null;
                if (queueMetadata != null) {
                    MediaDescriptionCompat description = queueMetadata.getDescription();
                    if (description != null) {
                        title = description.getTitle();
                    }
                }

                if (!StreamCatalog.Companion.isLiveStream(title) && controller.getQueue() != null) {
                    List queue = controller.getQueue();
                    MediaDescriptionCompat currentDescription = controller.getMetadata().getDescription();
                    String currentMediaId = currentDescription != null ? currentDescription.getMediaId() : null;
                    // Position 0 dims and disables prev, and the last position dims and disables
                    // next. With a one-item queue the position is 0, so because of the else-if
                    // only prev is dimmed.
                    int pos = QueueUtils.indexOfMediaId(queue, currentMediaId);
                    if (pos == 0) {
                        this.skipPrevButton.setEnabled(false);
                        this.skipPrevButton.setImageAlpha(126);
                    } else if (pos == controller.getQueue().size() - 1) {
                        this.skipNextButton.setEnabled(false);
                        this.skipNextButton.setImageAlpha(126);
                    }
                }
            }
        }

    }

    /**
     * Works out the current position from the last known state. Unless paused, elapsed time times
     * speed is added. For example, position 60000 with 2500 ms elapsed at 1.5x gives 60000 + 3750
     * = 63750 ms.
     */
    private final void updateSeekbarPosition() {
        PlaybackStateCompat state = this.lastPlaybackState;
        if (state != null) {
            long position = state.getPosition();
            if (state.getState() != PlaybackStateCompat.STATE_PAUSED) {
                long timeDiff = (long) ((int) (SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()));
                position += (long) ((float) timeDiff * state.getPlaybackSpeed());
            }

            this.seekbar.setProgress((int) position);
        }

    }

    /**
     * Runs on the main thread through handler, posted by each scheduler tick.
     */
    private static final void syncSeekbar(FullScreenPlayerActivity activity) {
        activity.updateSeekbarPosition();
    }

    public static final void onSessionTokenReceived(FullScreenPlayerActivity activity, MediaSessionCompat.Token token) {
        activity.connectToSession(token);
    }

    public static final MediaBrowserCompat getMediaBrowser(FullScreenPlayerActivity activity) {
        return activity.mediaBrowser;
    }

    public static final TextView getStartTimeView(FullScreenPlayerActivity activity) {
        return activity.startTimeView;
    }

    /**
     * Does nothing until the controller has metadata. For on-demand items it first restores every
     * control to visible, enabled and full alpha, and then applies the queue-boundary dimming.
     */
    public final void updateControlVisibility() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if ((controller != null ? controller.getMetadata() : null) != null) {
            StreamCatalog.Companion catalog = StreamCatalog.Companion;
            if (catalog.isLiveStream(controller.getMetadata().getDescription().getTitle())) {
                this.back30Button.setVisibility(View.GONE);
                this.forward30Button.setVisibility(View.GONE);
                this.startTimeView.setVisibility(View.GONE);
                this.endTimeView.setVisibility(View.GONE);
                this.seekbar.setVisibility(View.GONE);
                this.skipNextButton.setVisibility(View.GONE);
                this.skipPrevButton.setVisibility(View.GONE);
                this.speedButton.setVisibility(View.GONE);
                this.spacerView.setVisibility(View.GONE);
            } else {
                this.back30Button.setVisibility(View.VISIBLE);
                this.forward30Button.setVisibility(View.VISIBLE);
                this.startTimeView.setVisibility(View.VISIBLE);
                this.endTimeView.setVisibility(View.VISIBLE);
                this.seekbar.setVisibility(View.VISIBLE);
                this.skipPrevButton.setImageAlpha(255);
                this.skipPrevButton.setVisibility(View.VISIBLE);
                this.skipPrevButton.setEnabled(true);
                this.skipNextButton.setVisibility(View.VISIBLE);
                this.skipNextButton.setImageAlpha(255);
                this.skipNextButton.setEnabled(true);
                this.speedButton.setVisibility(View.VISIBLE);
                this.spacerView.setVisibility(View.VISIBLE);
            }

            // Same boundary rule as updatePlaybackUi: first item disables prev, last disables
            // next, and other positions keep both enabled.
            if (controller.getMetadata().getDescription().getMediaId() != null && !catalog.isLiveStream(controller.getMetadata().getDescription().getTitle()) && controller.getQueue() != null) {
                List queue = controller.getQueue();
                String mediaId = controller.getMetadata().getDescription().getMediaId();
                int pos = QueueUtils.indexOfMediaId(queue, mediaId);
                if (pos == 0) {
                    this.skipPrevButton.setEnabled(false);
                    this.skipPrevButton.setImageAlpha(126);
                } else if (pos == controller.getQueue().size() - 1) {
                    this.skipNextButton.setEnabled(false);
                    this.skipNextButton.setImageAlpha(126);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_full_screen_player);
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar;
        if ((actionBar = this.getSupportActionBar()) != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if ((actionBar = this.getSupportActionBar()) != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        if ((actionBar = this.getSupportActionBar()) != null) {
            actionBar.setTitle("");
        }

        BaseNavigationActivity.Companion navigation = BaseNavigationActivity.Companion;
        // The status is stored on BaseNavigationActivity's companion, where other screens can read
        // it.
        navigation.setPlayServicesStatus(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this));
        // SUCCESS enables Cast. SERVICE_UPDATING or SERVICE_VERSION_UPDATE_REQUIRED shows the
        // Play services dialog. Any other code leaves castContext null, so the cast button is never
        // set up.
        if (navigation.getPlayServicesStatus() == ConnectionResult.SUCCESS) {
            this.castContext = CastContext.getSharedInstance(this.getApplicationContext());
        } else if (navigation.getPlayServicesStatus() == ConnectionResult.SERVICE_UPDATING || navigation.getPlayServicesStatus() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // Request code 0, and a null dialog is skipped without logging.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, navigation.getPlayServicesStatus(), 0);
            if (dialog != null) {
                dialog.show();
            }
        }

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.backgroundImage = this.findViewById(R.id.background_image);
        this.playPauseButton = this.findViewById(R.id.play_pause);
        this.skipNextButton = this.findViewById(R.id.next);
        this.skipPrevButton = this.findViewById(R.id.prev);
        this.back30Button = this.findViewById(R.id.back_30);
        this.forward30Button = this.findViewById(R.id.forward_30);
        this.startTimeView = this.findViewById(R.id.start_time);
        this.endTimeView = this.findViewById(R.id.end_time);
        this.seekbar = this.findViewById(R.id.seekbar);
        this.titleView = this.findViewById(R.id.title);
        this.dateView = this.findViewById(R.id.date);
        this.descriptionView = this.findViewById(R.id.description);
        this.statusView = this.findViewById(R.id.status);
        this.loadingView = this.findViewById(R.id.progress);
        this.controllersView = this.findViewById(R.id.controllers);
        this.speedButton = this.findViewById(R.id.speed);
        this.spacerView = this.findViewById(R.id.spacer);
        // Must come before any updateDescription call, including the one from
        // handleIntentDescription at the end of onCreate, because that method reads metadata from
        // this repository.
        this.mediaRepository.init(this);
        this.mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), this.connectionCallback, null);
        // The connection is asynchronous, so taps before onConnected find no controller and do
        // nothing.
        this.mediaBrowser.connect();
        this.skipNextButton.setOnClickListener(v -> onSkipNextClick(this, v));
        this.skipPrevButton.setOnClickListener(v -> onSkipPrevClick(this, v));
        this.back30Button.setOnClickListener(v -> onBack30Click(this, v));
        this.forward30Button.setOnClickListener(v -> onForward30Click(this, v));
        this.playPauseButton.setOnClickListener(v -> onPlayPauseClick(this, v));
        this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView startView = getStartTimeView(FullScreenPlayerActivity.this);
                // Any progress change, whether from the user or from updateSeekbarPosition,
                // refreshes the elapsed label in whole seconds.
                startView.setText(DateUtils.formatElapsedTime((long) (progress / 1000)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping ticks during a drag keeps updateSeekbarPosition from moving the thumb
                // under the finger.
                FullScreenPlayerActivity.onSeekStart(FullScreenPlayerActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null) {
                    MediaControllerCompat controller = MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this);
                    if (controller != null) {
                        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                        if (controls != null) {
                            // Seeks to the dragged position in ms, then restarts the ticker so the
                            // bar follows playback again.
                            controls.seekTo(seekBar.getProgress());
                        }
                    }

                    FullScreenPlayerActivity.onSeekEnd(FullScreenPlayerActivity.this);
                }

            }
        });
        this.speedButton.setOnClickListener(v -> onSpeedClick(this, v));
        // Only on first creation. After recreation the description comes from the session metadata
        // once connectToSession runs.
        if (savedInstanceState == null) {
            this.handleIntentDescription(this.getIntent());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TagLogger.INSTANCE.debug(FullScreenPlayerActivityTag.getTag(), "onCreateOptionsMenu: " + (this.castContext != null));
        if (menu != null) {
            this.getMenuInflater().inflate(R.menu.menu_full_screen_player, menu);
            // The cast button is set up only when onCreate obtained a CastContext.
            if (this.castContext != null)
            this.castMenuItem = CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), menu, R.id.media_route_menu_item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled before shutdown so no more ticks are posted. Then the browser is
        // disconnected and the controller callback removed, so no late updates reach destroyed
        // views.
        this.cancelProgressUpdates();
        this.executor.shutdown();
        this.mediaBrowser.disconnect();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(this.controllerCallback);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item is consumed even when there is no URL, so the superclass never sees it.
        if (item.getItemId() == R.id.action_share) {
            if (this.shareUrl != null) {
                this.shareCurrent();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.shareItem = menu.findItem(R.id.action_share);
        // Hidden until updateDescription finds a site URL for the current item.
        this.shareItem.setVisible(this.shareUrl != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = new Bundle();
        // Logs the screen on every resume, not only the first one.
        extras.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Full Screen Activity");
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, extras);
    }

    /**
     * Value type pairing a playback-speed multiplier with the drawable shown on the speed button.
     * Equality and hashing cover both fields.
     */
    public static final class SpeedOption {
        private final float speed;
        private final int iconResId;

        public SpeedOption(float speed, int iconResId) {
            this.speed = speed;
            this.iconResId = iconResId;
        }

        @Override
        public String toString() {
            return "SpeedOption(speed=" + this.speed + ", iconResId=" + this.iconResId + ")";
        }

        @Override
        public int hashCode() {
            int result = 0;
            result = result * 31 + Float.hashCode(this.speed);
            result = result * 31 + Integer.hashCode(this.iconResId);
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof SpeedOption)) {
                return false;
            } else {
                SpeedOption that = (SpeedOption) other;
                // Float.compare is used instead of ==, so NaN equals NaN and 0.0 differs from
                // -0.0, in line with Float.hashCode.
                if (Float.compare(this.speed, that.speed) != 0) {
                    return false;
                } else {
                    return this.iconResId == that.iconResId;
                }
            }
        }

        public final float getSpeed() {
            return this.speed;
        }

        public final int getIconResId() {
            return this.iconResId;
        }
    }
}
