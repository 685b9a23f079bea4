package stubs;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stands in for Android's media session service (system_server), which Robolectric does not run:
 * it joins a session and its controllers the way that service does. A controller's transport
 * commands and media buttons reach the session's callback with the caller's identity, and what
 * the session publishes (metadata, playback state, extras, queue title) reaches every controller.
 */
public final class SystemMediaSessions {
    public static void join(MediaSessionCompat session, MediaControllerCompat... controllers) {
        MediaSession fwSession = (MediaSession) session.getMediaSession();
        Object callback = get(fwSession, "mCbStub");
        List<ShadowMediaController> shadows = new ArrayList<>();
        CharSequence[] queueTitle = {null};
        set(fwSession, "mBinder", proxy(ISession.class, (p, m, a) -> {
            for (ShadowMediaController shadow : shadows) {
                if (m.getName().equals("setMetadata")) {
                    shadow.setMetadata((MediaMetadata) a[0]);
                    shadow.executeOnMetadataChanged((MediaMetadata) a[0]);
                } else if (m.getName().equals("setPlaybackState")) {
                    shadow.setPlaybackState((PlaybackState) a[0]);
                    shadow.executeOnPlaybackStateChanged((PlaybackState) a[0]);
                } else if (m.getName().equals("setExtras")) {
                    shadow.setExtras((Bundle) a[0]);
                }
            }
            if (m.getName().equals("setQueueTitle")) queueTitle[0] = (CharSequence) a[0];
            return m.getName().equals("getBinderForSetQueue") ? new Binder() : null;
        }));
        for (MediaControllerCompat controller : controllers) {
            MediaController fwController = (MediaController) controller.getMediaController();
            shadows.add(Shadows.shadowOf(fwController));
            set(fwController, "mSessionBinder", proxy(ISessionController.class, (p, m, a) -> {
                if (m.getName().equals("getQueueTitle")) return queueTitle[0];
                command(callback, m.getName(), a);
                Class<?> type = m.getReturnType();
                return type == boolean.class ? (Object) true : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
            }));
        }
    }

    /** playFromMediaId(pkg, id, extras) reaches onPlayFromMediaId(pkg, pid, uid, id, extras), and so on. */
    private static void command(Object callback, String name, Object[] a) throws ReflectiveOperationException {
        if (a == null || a.length == 0) return;
        if (name.equals("sendMediaButton")) {
            name = "onMediaButtonFromController";
            a = new Object[] {a[0], new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1])};
        } else {
            name = name.equals("sendCustomAction") ? "onCustomAction" : name.equals("skipToQueueItem") ? "onSkipToTrack"
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        for (Method target : ISessionCallback.class.getMethods()) {
            if (target.getName().equals(name) && target.getParameterCount() == a.length + 2) {
                Object[] args = new Object[a.length + 2];
                args[0] = a[0];
                args[1] = Process.myPid();
                args[2] = Process.myUid();
                System.arraycopy(a, 1, args, 3, a.length - 1);
                target.invoke(callback, args);
            }
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                m.getName().equals("hashCode") ? (Object) System.identityHashCode(p)
                        : m.getName().equals("equals") ? (Object) (p == a[0])
                        : m.getName().equals("toString") ? type.getSimpleName() + " stand-in"
                        : handler.invoke(p, m, a));
    }

    private static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private SystemMediaSessions() {}
}
