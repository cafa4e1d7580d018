/*
 * Stand-in for the host platform: the temp-file cache that holds fresh uploads, a plain map.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;

/**
 * Fresh uploads under tempfile/ urls.
 */
public final class TempFileCache {

    private static final Map<String, byte[]> FILES = new HashMap<>();

    private TempFileCache() {
    }

    /**
     * Keeps an upload and gives its temporary url.
     */
    public static String saveAsUrl(String fileName, byte[] data) {
        String url = "tempfile/" + ID.genLongId() + "/" + fileName;
        FILES.put(url, data);
        return url;
    }

    /**
     * The upload, or null when it is gone.
     */
    public static byte[] getBytes(String url) {
        return FILES.get(url);
    }

    public static void remove(String url) {
        FILES.remove(url);
    }
}
