/*
 * Writes messages through android.util.Log under tags that begin with "AFR_". getTag builds a tag
 * from a class's simple name through makeTag. warn and error pass their varargs to log at WARN or
 * ERROR level with no throwable, and debug writes nothing. log checks Log.isLoggable before it
 * builds any text.
 */
package app.device;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class TagLogger {
    public static final TagLogger INSTANCE = new TagLogger();

    private TagLogger() {
    }

    private static void log(String tag, int level, Throwable t, Object... messages) {
        // Checked first, so the string is only built when this level is enabled for the tag.
        if (Log.isLoggable(tag, level)) {
            String message;
            // A lone message with no throwable is printed as String.valueOf gives it ("null" for
            // null), skipping the builder.
            if (t == null && messages.length == 1) {
                message = String.valueOf(messages[0]);
            } else {
                StringBuilder sb = new StringBuilder();
                // Parts are joined with no separator, so ("count=", 3) gives "count=3".
                for (Object part : messages) {
                    sb.append(part);
                }
                // When a throwable is given, its stack trace follows the text on a new line.
                if (t != null) {
                    sb.append("\n");
                    sb.append(Log.getStackTraceString(t));
                }
                message = sb.toString();
                Intrinsics.checkNotNull(message);
            }
            Log.println(level, tag, message);
        }
    }

    private static String makeTag(String name) {
        // Keeps the prefixed tag short enough for Android's tag length limit
        if (name.length() > 19) {
            String substring = name.substring(0, 18);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            return "AFR_" + substring;
        }
        return "AFR_" + name;
    }

    public static String getTag(Class<?> cls) {
        Intrinsics.checkNotNullParameter(cls, "cls");
        // For an anonymous class getSimpleName returns "", so the tag is just "AFR_".
        String simpleName = cls.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "getSimpleName(...)");
        return makeTag(simpleName);
    }

    // Debug output is disabled; the arguments are only checked.
    public static void debug(String tag, Object... messages) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(messages, "messages");
    }

    public static void warn(String tag, Object... messages) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(messages, "messages");
        log(tag, Log.WARN, null, messages);
    }

    public static void error(String tag, Object... messages) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(messages, "messages");
        log(tag, Log.ERROR, null, messages);
    }
}
