/*
 * Stand-in for the host platform: the file service that holds saved attachments, a plain map.
 */
package kd.bos.fileservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;

/**
 * Saved files by permanent url.
 */
public final class FileService {

    private static final Map<String, byte[]> FILES = new HashMap<>();

    private FileService() {
    }

    /**
     * Saves a file and gives its permanent url.
     */
    public static String upload(String fileName, byte[] data) {
        String url = "attachment/" + ID.genLongId() + "/" + fileName;
        FILES.put(url, data);
        return url;
    }

    public static byte[] download(String url) {
        return FILES.get(url);
    }
}
