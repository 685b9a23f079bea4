/*
 * Routes media-session traffic between sessions and controllers within one process. Sessions
 * records each session that gets a callback, stores what it publishes per token, and pushes
 * metadata and state to the controllers of that token. Controllers registers each new controller
 * and seeds it from the stored values. Controls finds the newest registered session for a
 * controller's token and calls its callback binder. All shared lists and maps are static and
 * guarded by the sessions list's monitor.
 */
package net.selvabex.afr;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The system's part of a media session under Robolectric: a controller's transport controls reach
 * the session they name, through the session's callback binder, and the session's metadata, state
 * and queue reach its controllers, as system_server routes them on a device (Robolectric on its own
 * only records them). Tests that play use
 * {@code @Config(shadows = {SessionRouting.Sessions.class, SessionRouting.Controllers.class,
 * SessionRouting.Controls.class})}.
 */
public final class SessionRouting {
    /**
     * Ordered by latest setCallback, so the end of the list holds the session most recently given
     * a callback; Controls.send searches from that end.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();
    /**
     * Every controller built while the shadow is active, matched to sessions by token equality in
     * controllersOf.
     */
    private static final List<MediaController> controllers = new ArrayList<>();
    /** What each session last published, for controllers made later (they read it at once). */
    private static final Map<MediaSession.Token, MediaMetadata> metadataOf = new HashMap<>();
    /**
     * Last state per token; a later controller reads it in its constructor and gets null if the
     * session has not published one.
     */
    private static final Map<MediaSession.Token, PlaybackState> stateOf = new HashMap<>();
    /**
     * Last queue per token, read on demand by Controllers.getQueue.
     */
    private static final Map<MediaSession.Token, List<MediaSession.QueueItem>> queueOf = new HashMap<>();

    private SessionRouting() {
    }

    /** Knows every session that has a callback, as the session manager does. */
    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Calls the framework's own setCallback through the @Direct reflector, so the real
            // callback binding still happens and this shadow does not recurse into itself.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            synchronized (sessions) {
                // Removing first keeps the list free of duplicates and moves a session that sets a
                // new callback to the end.
                sessions.remove(session);
                sessions.add(session);
            }
        }

        /** The session's metadata reaches the controllers of its token, as the session manager sends it. */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            synchronized (sessions) {
                metadataOf.put(session.getSessionToken(), metadata);
            }
            // controllersOf returns a copy taken under the lock, so the callbacks run without the
            // lock, and a callback that builds a new controller cannot disturb this loop.
            for (ShadowMediaController controller : controllersOf(session)) {
                controller.setMetadata(metadata);
                controller.executeOnMetadataChanged(metadata);
            }
        }

        /** And so does its playback state. */
        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, session).setPlaybackState(state);
            synchronized (sessions) {
                stateOf.put(session.getSessionToken(), state);
            }
            for (ShadowMediaController controller : controllersOf(session)) {
                controller.setPlaybackState(state);
                controller.executeOnPlaybackStateChanged(state);
            }
        }

        /** And its queue, which controllers read when they need it. */
        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            // The queue is stored but not sent to controllers; Controllers.getQueue looks it up by
            // token.
            reflector(SessionReflector.class, session).setQueue(queue);
            synchronized (sessions) {
                queueOf.put(session.getSessionToken(), queue);
            }
        }
    }

    private static List<ShadowMediaController> controllersOf(MediaSession session) {
        List<ShadowMediaController> targets = new ArrayList<>();
        synchronized (sessions) {
            for (MediaController controller : controllers) {
                if (controller.getSessionToken().equals(session.getSessionToken())) {
                    targets.add(Shadow.extract(controller));
                }
            }
        }
        return targets;
    }

    /** Knows every controller, to send it what its session publishes. */
    @Implements(MediaController.class)
    public static class Controllers extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            synchronized (sessions) {
                // Registration happens under the same lock that guards the stored values. A
                // session publishing at the same moment either has already stored what this
                // controller is seeded with, or finds the controller through controllersOf.
                controllers.add(controller);
                // Seeds the new controller with what its session last published, so a controller
                // made after playback started still sees the current metadata and state; with
                // nothing stored these are null.
                setMetadata(metadataOf.get(token));
                setPlaybackState(stateOf.get(token));
            }
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            synchronized (sessions) {
                return queueOf.get(controller.getSessionToken());
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setQueue(List<MediaSession.QueueItem> queue);
    }

    /** Sends each command to the session's callback binder, with this app as the caller. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {
        private void send(String method, ClassParameter<?>... args) {
            // TransportControls is an inner class of MediaController, and this$0 is Java's field
            // for the enclosing instance, so this recovers the controller whose token names the
            // target session.
            MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
            MediaSession target = null;
            synchronized (sessions) {
                // Searching from the end picks the session that most recently set a callback when
                // several share a token; the loop stops at the first match.
                for (int i = sessions.size() - 1; i >= 0 && target == null; i--) {
                    if (sessions.get(i).getSessionToken().equals(controller.getSessionToken())) {
                        target = sessions.get(i);
                    }
                }
            }
            if (target == null) {
                return;
            }
            Object stub = ReflectionHelpers.getField(target, "mCbStub");
            // The binder methods take the caller's package, pid and uid ahead of the command's own
            // arguments, so for playFromMediaId, with two arguments, the array holds five entries.
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 3];
            all[0] = ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName());
            all[1] = ClassParameter.from(int.class, Process.myPid());
            all[2] = ClassParameter.from(int.class, Process.myUid());
            System.arraycopy(args, 0, all, 3, args.length);
            // Calls the named method on the session's callback binder by reflection, so the
            // session handles it as a command from this app's process.
            ReflectionHelpers.callInstanceMethod(stub, method, all);
        }

        @Override
        @Implementation
        protected void play() {
            send("onPlay");
        }

        @Override
        @Implementation
        protected void pause() {
            send("onPause");
        }

        @Override
        @Implementation
        protected void stop() {
            send("onStop");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send("onPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Override
        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send("onPlayFromSearch", ClassParameter.from(String.class, query), ClassParameter.from(Bundle.class, extras));
        }

        @Override
        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            send("onPlayFromUri", ClassParameter.from(Uri.class, uri), ClassParameter.from(Bundle.class, extras));
        }

        @Override
        @Implementation
        protected void skipToNext() {
            // The binder's method names differ from the controller's: skipToNext maps to onNext
            // here, and skipToQueueItem maps to onSkipToTrack below.
            send("onNext");
        }

        @Override
        @Implementation
        protected void skipToPrevious() {
            send("onPrevious");
        }

        @Override
        @Implementation
        protected void skipToQueueItem(long id) {
            send("onSkipToTrack", ClassParameter.from(long.class, id));
        }

        @Override
        @Implementation
        protected void seekTo(long position) {
            send("onSeekTo", ClassParameter.from(long.class, position));
        }

        @Override
        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send("onCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}
