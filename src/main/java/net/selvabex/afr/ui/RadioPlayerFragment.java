/*
 * Runs a two-station radio player screen with a play/stop button, two station toggles and a
 * station image. A toggle tap sets the static currentStation, stops active playback, asks
 * QueueManager to queue that station if the session is on a different one, and restarts
 * NowPlayingPoller with index 0 for talk or 1 for music. While the fragment is started, two local
 * broadcasts arrive here: now-playing updates fill the title and time text, and a
 * controller-connected broadcast attaches mediaCallback to the activity's MediaControllerCompat.
 * That callback keeps the toggles, image and poller in step when the session itself switches
 * station, and swaps the button drawable on state changes. Because currentStation is static,
 * onCreateView reads it to restore the chosen station when the view is rebuilt.
 */
package net.selvabex.afr.ui;

import app.device.TagLogger;
import app.lineup.MediaSessionUtils;
import app.media.StreamCatalog;
import app.network.NowPlayingPoller;
import app.playback.QueueManager;
import app.playback2.RadioPlayerFragmentTag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import net.selvabex.afr.R;

public final class RadioPlayerFragment extends Fragment {

    /**
     * Single accessor object for the static currentStation; mediaCallback reads and writes the
     * station through it rather than the field.
     */
    public static final Companion Companion = new Companion();
    private ImageButton mediaButton;
    private RadioButton talkButton;
    private RadioButton musicButton;
    private ImageView networkImage;
    /**
     * Shared by every instance of this fragment and kept while the process lives. This class only
     * ever assigns "AFR Talk" or "AFR Music"; playCurrentStation starts nothing for any other
     * value.
     */
    private static String currentStation = "AFR Talk";
    /**
     * Attached to the controller by controllerReceiver and detached in onDestroy, so it only fires
     * after the controller-connected broadcast has arrived.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaDescriptionCompat description;
            super.onMetadataChanged(metadata);
            // The controller can call back after the fragment is detached; with no context,
            // requireActivity below would throw, so the update is dropped.
            if (RadioPlayerFragment.this.getContext() == null) {
                return;
            }
            // Null when metadata or its description is missing; a null title skips all station
            // handling.
            CharSequence title = (metadata == null || (description = metadata.getDescription()) == null) ? null : description.getTitle();
            if (title != null) {
                StreamCatalog.Companion companion = StreamCatalog.Companion;
                MediaDescriptionCompat description2 = metadata.getDescription();
                // Only titles StreamCatalog reports as live streams are treated as a station
                // change; other media leave the UI as it is.
                if (companion.isLiveStream(description2 != null ? description2.getTitle() : null)) {
                    TagLogger tagLogger = TagLogger.INSTANCE;
                    String tag = RadioPlayerFragmentTag.getTag();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Received metadata change to media ");
                    MediaDescriptionCompat description3 = metadata.getDescription();
                    sb.append(description3 != null ? description3.getMediaId() : null);
                    tagLogger.debug(tag, sb.toString());
                    // The currentStation check makes the echo of a user tap a no-op:
                    // onTalkButtonClick sets "AFR Talk" before the session reports the "AFR Talk"
                    // title, so the toggle, image and poller are not reset a second time.
                    if (Intrinsics.areEqual(metadata.getDescription().getTitle(), "AFR Talk") && !Intrinsics.areEqual(RadioPlayerFragment.Companion.getCurrentStation(), "AFR Talk")) {
                        RadioPlayerFragment.Companion.setCurrentStation("AFR Talk");
                        RadioButton radioButton = RadioPlayerFragment.this.talkButton;
                        if (radioButton == null) {
                            // This call throws, so the null assignment never takes effect;
                            // reaching here means onCreateView has not bound the view yet.
                            Intrinsics.throwUninitializedPropertyAccessException("talkButton");
                            radioButton = null;
                        }
                        radioButton.setChecked(true);
                        ImageView imageView = RadioPlayerFragment.this.networkImage;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("networkImage");
                            imageView = null;
                        }
                        imageView.setImageResource(R.drawable.network_afrtalk);
                        NowPlayingPoller nowPlayingPoller = NowPlayingPoller.provider.getInstance();
                        FragmentActivity requireActivity = RadioPlayerFragment.this.requireActivity();
                        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                        // Index 0 is the same poller index onTalkButtonClick passes, so talk is
                        // polled the same way whether the user or the session picked it.
                        nowPlayingPoller.startWithIndex(0, requireActivity);
                        return;
                    }
                    // Any other live title leaves the toggles and poller untouched.
                    if (Intrinsics.areEqual(metadata.getDescription().getTitle(), "AFR Music")) {
                        if (Intrinsics.areEqual(RadioPlayerFragment.Companion.getCurrentStation(), "AFR Music")) {
                            return;
                        }
                        RadioPlayerFragment.Companion.setCurrentStation("AFR Music");
                        RadioButton radioButton = RadioPlayerFragment.this.musicButton;
                        if (radioButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("musicButton");
                            radioButton = null;
                        }
                        radioButton.setChecked(true);
                        ImageView imageView = RadioPlayerFragment.this.networkImage;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("networkImage");
                            imageView = null;
                        }
                        imageView.setImageResource(R.drawable.network_afrmusic);
                        NowPlayingPoller nowPlayingPoller = NowPlayingPoller.provider.getInstance();
                        FragmentActivity requireActivity = RadioPlayerFragment.this.requireActivity();
                        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                        // Index 1 matches the one onMusicButtonClick passes for music.
                        nowPlayingPoller.startWithIndex(1, requireActivity);
                    }
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Logged before the context check, so state changes show in the log even while
            // detached.
            TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "Received state change: " + state);
            if (RadioPlayerFragment.this.getContext() == null) {
                return;
            }
            // A null controller means the activity has none attached yet; updatePlaybackState
            // would then query session state that is not there.
            if (MediaControllerCompat.getMediaController(RadioPlayerFragment.this.requireActivity()) == null) {
                return;
            }
            // The drawable choice, play or stop, is made entirely in updatePlaybackState.
            RadioPlayerFragment.this.updatePlaybackState(state);
        }
    };
    private final BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "Now Playing Updated");
            // An "error" extra of true means the update failed; the previous title and time stay
            // on screen.
            if (RadioPlayerFragment.this.getContext() == null || intent == null || intent.getBooleanExtra("error", false)) {
                return;
            }
            // Both views are looked up in the activity's hierarchy on every broadcast rather than
            // kept in fields.
            TextView streamTitle = RadioPlayerFragment.this.requireActivity().findViewById(R.id.streamTitle);
            TextView streamTime = RadioPlayerFragment.this.requireActivity().findViewById(R.id.streamTime);
            streamTitle.setText(intent.getStringExtra("title"));
            streamTime.setText(intent.getStringExtra("time"));
        }
    };
    private final BroadcastReceiver controllerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaControllerCompat mediaController;
            TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "Media Controller Connected");
            // The controller lookup is part of the guard; with no controller, nothing is
            // registered.
            if (RadioPlayerFragment.this.getContext() == null || (mediaController = MediaControllerCompat.getMediaController(RadioPlayerFragment.this.requireActivity())) == null) {
                return;
            }
            mediaController.registerCallback(RadioPlayerFragment.this.mediaCallback);
            // The current state is applied right away, so the button is correct before the first
            // callback arrives.
            RadioPlayerFragment.this.updatePlaybackState(mediaController.getPlaybackState());
        }
    };

    /**
     * Toggles playback: stops when the session is playing, buffering or connecting and a title is
     * set; in every other case starts the current station.
     */
    private void onMediaButtonClick(View view) {
        int state;
        if (getContext() == null) {
            return;
        }
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(requireActivity());
        PlaybackStateCompat playbackState = mediaController != null ? mediaController.getPlaybackState() : null;
        if (playbackState != null) {
            state = playbackState.getState();
        } else {
            // No controller or no state counts as STATE_NONE, which leads to the play branch.
            state = PlaybackStateCompat.STATE_NONE;
        }
        // When the controller is null the state is STATE_NONE, the first test fails, and the stop
        // call is never reached on a null controller.
        if (ArraysKt.contains(new Integer[]{PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING}, Integer.valueOf(state)) && MediaSessionUtils.checker.isTitleSet(requireActivity())) {
            mediaController.getTransportControls().stop();
        } else {
            playCurrentStation();
        }
    }

    private void onTalkButtonClick(View view) {
        // Set before switchStation so its different-station check and the later metadata echo both
        // see the new station.
        currentStation = "AFR Talk";
        ImageView imageView = this.networkImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("networkImage");
            imageView = null;
        }
        imageView.setImageResource(R.drawable.network_afrtalk);
        // Selects and queues only; switchStation turns autoplay off, so audio starts from the
        // media button.
        switchStation("Radio$/Christian$|afrtalkstream", 0);
    }

    private void onMusicButtonClick(View view) {
        currentStation = "AFR Music";
        ImageView imageView = this.networkImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("networkImage");
            imageView = null;
        }
        imageView.setImageResource(R.drawable.network_afrmusic);
        // Same as the talk handler, with the music media id and poller index 1.
        switchStation("Radio$/Christian$|afrmusicstream", 1);
    }

    /**
     * Maps the static station name to its media id and poller index and then starts it.
     */
    private final void playCurrentStation() {
        if (getContext() == null) {
            return;
        }
        String station = currentStation;
        if (Intrinsics.areEqual(station, "AFR Talk")) {
            switchStationAndPlay("Radio$/Christian$|afrtalkstream", 0);
        } else if (Intrinsics.areEqual(station, "AFR Music")) {
            switchStationAndPlay("Radio$/Christian$|afrmusicstream", 1);
        }
    }

    /**
     * switchStation first stops active playback and may queue the station with autoplay off;
     * playFromMediaId with the same id then starts it. With no controller only the switch happens.
     */
    private final void switchStationAndPlay(String station, int networkType) {
        switchStation(station, networkType);
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(requireActivity());
        MediaControllerCompat.TransportControls transportControls = mediaController != null ? mediaController.getTransportControls() : null;
        if (transportControls != null) {
            transportControls.playFromMediaId(station, null);
        }
    }

    /**
     * Shows the play drawable when no title is set or the state is paused, stopped or none; any
     * other state, for example STATE_BUFFERING with a title, shows stop.
     */
    private final void updatePlaybackState(PlaybackStateCompat state) {
        TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "playbackStateChanged " + state);
        // A null state leaves the current drawable unchanged.
        if (getContext() == null || state == null) {
            return;
        }
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
        boolean isTitleSet = MediaSessionUtils.checker.isTitleSet(requireActivity);
        if (!isTitleSet || ArraysKt.contains(new Integer[]{PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_NONE}, Integer.valueOf(state.getState()))) {
            ImageView imageView = this.mediaButton;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaButton");
                imageView = null;
            }
            imageView.setImageResource(R.drawable.placebtn_selector);
        } else {
            ImageView imageView = this.mediaButton;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaButton");
                imageView = null;
            }
            imageView.setImageResource(R.drawable.stopbtn_selector);
        }
    }

    /**
     * Stops only when a title is set and the state is in activeStates. That list is wider than the
     * media button's three states, so a paused or seeking session is also stopped before a switch.
     */
    private final void stopPlayback() {
        if (getContext() == null) {
            return;
        }
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(requireActivity());
        PlaybackStateCompat playbackState = mediaController != null ? mediaController.getPlaybackState() : null;
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
        boolean isTitleSet = MediaSessionUtils.checker.isTitleSet(requireActivity);
        Integer[] activeStates = {PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_REWINDING, PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM, PlaybackStateCompat.STATE_FAST_FORWARDING};
        if (isTitleSet && ArraysKt.contains(activeStates, Integer.valueOf(state)) && mediaController != null) {
            MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
            if (transportControls != null) {
                transportControls.stop();
            }
        }
    }

    /**
     * Order matters: stop first, then queue if needed, then restart the poller. The poller
     * restarts even when the session already plays this station.
     */
    private final void switchStation(String station, int networkType) {
        stopPlayback();
        Resources resources = requireActivity().getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        // A fresh QueueManager is built on each switch, with null as the second argument.
        QueueManager queueManager = QueueManager.Companion.create(resources, null);
        MediaSessionUtils.MediaSessionChecker mediaSessionChecker = MediaSessionUtils.checker;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        // Compares against the static currentStation, not the station argument; every caller sets
        // or reads currentStation first, so both name the same station.
        if (mediaSessionChecker.isPlayingDifferentStation(currentStation, activity)) {
            // Autoplay is off so queueing alone does not start audio; switchStationAndPlay starts
            // it explicitly.
            queueManager.setAutoPlay(false);
            FragmentActivity requireActivity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
            queueManager.playStation(station, requireActivity);
        }
        NowPlayingPoller nowPlayingPoller = NowPlayingPoller.provider.getInstance();
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
        // networkType is passed straight through as the poller index: 0 for talk, 1 for music.
        nowPlayingPoller.startWithIndex(networkType, requireActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.radio_player, container, false);
        Intrinsics.checkNotNullExpressionValue(rootView, "inflate(...)");
        this.mediaButton = rootView.findViewById(R.id.mediaButton);
        // The talk toggle is bound to networkButtonFREE and the music toggle to networkButtonPAID.
        this.talkButton = rootView.findViewById(R.id.networkButtonFREE);
        this.musicButton = rootView.findViewById(R.id.networkButtonPAID);
        this.networkImage = rootView.findViewById(R.id.networkImage);
        // Only "AFR Music" shows the music image; any other value, including the default, shows
        // the talk image.
        if (Intrinsics.areEqual(currentStation, "AFR Music")) {
            ImageView imageView = this.networkImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("networkImage");
                imageView = null;
            }
            imageView.setImageResource(R.drawable.network_afrmusic);
        } else {
            ImageView imageView = this.networkImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("networkImage");
                imageView = null;
            }
            imageView.setImageResource(R.drawable.network_afrtalk);
        }
        ImageView networkLogo = rootView.findViewById(R.id.networklogo);
        Intrinsics.checkNotNullExpressionValue(networkLogo, "findViewById(...)");
        networkLogo.setImageResource(R.drawable.network_afrlogo);
        ImageButton imageButton = this.mediaButton;
        if (imageButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaButton");
            imageButton = null;
        }
        // Listeners are set after the initial checked state below, so that setup does not run the
        // click handlers.
        imageButton.setOnClickListener(view -> onMediaButtonClick(view));
        RadioButton radioButton = this.talkButton;
        if (radioButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("talkButton");
            radioButton = null;
        }
        // The toggle of the station in currentStation is checked, matching the logo above.
        (Intrinsics.areEqual(currentStation, "AFR Music") ? this.musicButton : radioButton).setChecked(true);
        RadioButton radioButton2 = this.talkButton;
        if (radioButton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("talkButton");
            radioButton2 = null;
        }
        radioButton2.setOnClickListener(view -> onTalkButtonClick(view));
        RadioButton radioButton3 = this.musicButton;
        if (radioButton3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("musicButton");
            radioButton3 = null;
        }
        radioButton3.setOnClickListener(view -> onMusicButtonClick(view));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "onStart");
        if (getContext() == null) {
            return;
        }
        // Registered in onStart and removed in onStop, so updates reach this fragment only while
        // it is started.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.nowPlayingReceiver, new IntentFilter("net.selvabex.afr.NOW_PLAYING_UPDATED"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.controllerReceiver, new IntentFilter("net.selvabex.afr.MEDIA_CONTROLLER_CONNECTED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        TagLogger.INSTANCE.debug(RadioPlayerFragmentTag.getTag(), "onStop");
        if (getContext() == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onStart returned early without a context; that case is only
        // logged.
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(this.nowPlayingReceiver);
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(this.controllerReceiver);
        } catch (IllegalArgumentException e) {
            TagLogger.INSTANCE.warn(RadioPlayerFragmentTag.getTag(), "Receiver not registered: " + e.getMessage());
        }
    }

    /**
     * Detaches the callback that controllerReceiver attached, so the controller no longer holds or
     * calls this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the controller the callback was registered on, as long as the activity still
        // holds it.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(requireActivity());
        if (mediaController != null) {
            mediaController.unregisterCallback(this.mediaCallback);
        }
    }

    /**
     * Static accessor for Java callers; it reads the same field as Companion.getCurrentStation.
     */
    public static String getCurrentStation() {
        return currentStation;
    }

    public static final class Companion {
        public final String getCurrentStation() {
            return RadioPlayerFragment.currentStation;
        }

        public final void setCurrentStation(String station) {
            // A null station is rejected with an exception before the static field changes.
            Intrinsics.checkNotNullParameter(station, "<set-?>");
            RadioPlayerFragment.currentStation = station;
        }

        /**
         * The private constructor leaves the Companion field as the only instance.
         */
        private Companion() {
        }
    }
}
