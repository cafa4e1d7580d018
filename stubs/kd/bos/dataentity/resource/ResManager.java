/*
 * Stand-in for the host platform: localized texts. The stand-in has one language, so the text given is the text.
 */
package kd.bos.dataentity.resource;

/**
 * Localized texts.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * The key and project are ignored here; the platform looks the text up by its key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
