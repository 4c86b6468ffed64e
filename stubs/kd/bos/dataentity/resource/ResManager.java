package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's multi-language text resources: there are no translations, so a
 * text comes back as the default text the caller gives, with format arguments applied.
 */
public final class ResManager {

    private ResManager() {
    }

    /** The default text, with any arguments applied as in {@link #loadResFormat}. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    /** The format text with the arguments put in for {0}, {1} ... (or for %s, %d when it has no {n}). */
    public static String loadResFormat(String format, String resId, String project, Object... args) {
        return format(format, args);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String out = text;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out.equals(text) && out.matches("(?s).*%[sd].*") ? String.format(out, args) : out;
    }
}
