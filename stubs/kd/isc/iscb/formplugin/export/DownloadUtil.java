// Replaces the base library (kd.isc.iscb), which cannot be had here: downloads of exported files.
package kd.isc.iscb.formplugin.export;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

public class DownloadUtil {

    /** The zip saved in the temp file cache under the name, and its URL. */
    public static String getZipUrl(InputStream zip, String name) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".zip", zip, 600);
    }
}
