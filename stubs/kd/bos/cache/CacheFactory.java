// Stand-in for the host platform (kd.bos), which cannot be had here: the host's caches; here only the temp file cache.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory FACTORY = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return FACTORY;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
