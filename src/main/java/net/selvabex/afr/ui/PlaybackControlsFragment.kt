/*
 * Keeps the bottom controls in step with the hosting activity's media controller. Every method
 * looks the controller up afresh through MediaControllerCompat.getMediaController and never holds
 * it. onConnected paints the current metadata and state, then registers one callback that repaints
 * on each later change. It is reached from onStart when the controller already exists, or from the
 * activity once it connects, and onStop unregisters the callback. Button taps go back through the
 * same controller's transport controls.
 */
package net.selvabex.afr.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.device.TagLogger
import app.playback2.PlaybackControlsFragmentTag
import com.bumptech.glide.Glide
import net.selvabex.afr.R

/**
 * The mini controls at the bottom of every MediaControllerActivity screen: art, title and artist
 * of what plays, and a play/pause button. A tap elsewhere opens the full-screen player.
 */
class PlaybackControlsFragment : Fragment() {
    private lateinit var playPause: ImageButton
    private lateinit var title: TextView
    private lateinit var artist: TextView
    private lateinit var albumArt: ImageView

    /**
     * Forwards each session change to the same painting methods that onConnected uses for the
     * first picture.
     */
    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            showState(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            showMetadata(metadata)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_playback_controls, container, false)
        playPause = view.findViewById(R.id.play_pause)
        title = view.findViewById(R.id.title)
        artist = view.findViewById(R.id.artist)
        albumArt = view.findViewById(R.id.album_art)
        playPause.setOnClickListener { onPlayPauseClick() }
        view.setOnClickListener { openFullScreenPlayer() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // A controller that connected before this start is followed at once.
        if (MediaControllerCompat.getMediaController(requireActivity()) != null) {
            onConnected()
        }
    }

    override fun onStop() {
        super.onStop()
        // This pairs with onConnected's registration; if the controller is already gone, there is
        // nothing to remove.
        MediaControllerCompat.getMediaController(requireActivity())?.unregisterCallback(callback)
    }

    /** Called by MediaControllerActivity once its media controller exists. */
    fun onConnected() {
        val controller = MediaControllerCompat.getMediaController(requireActivity()) ?: return
        TagLogger.debug(PlaybackControlsFragmentTag.getTag(), "onConnected")
        showMetadata(controller.metadata)
        showState(controller.playbackState)
        // Removing before adding keeps a single registration when onConnected runs twice, once
        // from onStart and once from the activity.
        controller.unregisterCallback(callback)
        controller.registerCallback(callback)
    }

    private fun showMetadata(metadata: MediaMetadataCompat?) {
        // Session callbacks can arrive after the fragment has left its activity, and the isAdded
        // check keeps them from touching views and Glide then. A null metadata leaves the last
        // text on screen.
        if (metadata == null || !isAdded) {
            return
        }
        title.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        artist.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        Glide.with(this).load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).into(albumArt)
    }

    private fun showState(state: PlaybackStateCompat?) {
        if (state == null || !isAdded) {
            return
        }
        playPause.setImageResource(if (isActive(state)) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /**
     * Buffering and connecting count as active, so while a stream loads the button shows pause and
     * a tap pauses it rather than asking for play again. A null state is inactive.
     */
    private fun isActive(state: PlaybackStateCompat?): Boolean =
        state != null && (state.state == PlaybackStateCompat.STATE_PLAYING ||
            state.state == PlaybackStateCompat.STATE_BUFFERING ||
            state.state == PlaybackStateCompat.STATE_CONNECTING)

    private fun onPlayPauseClick() {
        val controller = MediaControllerCompat.getMediaController(requireActivity()) ?: return
        if (isActive(controller.playbackState)) {
            controller.transportControls.pause()
        } else {
            controller.transportControls.play()
        }
    }

    private fun openFullScreenPlayer() {
        // With nothing loaded there is nothing to show full-screen, so the tap does nothing.
        // SINGLE_TOP reuses a player already on top, and the extra hands it the current
        // description.
        val metadata = MediaControllerCompat.getMediaController(requireActivity())?.metadata ?: return
        val intent = Intent(requireActivity(), FullScreenPlayerActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("net.selvabex.afr.CURRENT_MEDIA_DESCRIPTION", metadata.description)
        startActivity(intent)
    }
}
