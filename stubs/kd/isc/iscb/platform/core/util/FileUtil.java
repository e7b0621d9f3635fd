// Replaces the base library (kd.isc.iscb), which cannot be had here: file names and download grants.
package kd.isc.iscb.platform.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileUtil {

    /** Each granted URL, with the entity and the app that it was granted for. */
    public static final Map<String, String> DOWNLOAD_PERMISSIONS = new LinkedHashMap<>();

    /** The name without the characters that a file name can't hold. */
    public static String removeIllegalChar(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "");
    }

    public static void addDownloadPermission(String entity, String url, String appId) {
        DOWNLOAD_PERMISSIONS.put(url, entity + "@" + appId);
    }
}
