/*
 * Keeps internal-storage scroll positions keyed by folder path, where removing a folder also drops
 * every entry below it. PathCacheKey pairs a path with an optional cloud storage so the pair can
 * serve as a map key.
 */
package com.pridefen.uem.encryption.navigationpannel.engine;

import com.pridefen.uem.encryption.enums.CloudStorages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScrollCache {

    private Map<String, ScrollCacheInfo> internalCache;
    private Map<String, ScrollCacheInfo> externalCache;
    private Map<CloudStorages, Map<String, ScrollCacheInfo>> cloudCaches;
    private Map<String, ScrollCacheInfo> decryptedCache;
    private Map<String, ScrollCacheInfo> bookmarksCache;

    public ScrollCache() {
        this.internalCache = new HashMap<>();
    }

    /**
     * A null path is ignored, so the map never holds a null key; a null ScrollCacheInfo is stored
     * as given.
     */
    public void putInternalCache(String path, ScrollCacheInfo scrollCacheInfo) {
        if (path == null) {
            return;
        }
        internalCache.put(path, scrollCacheInfo);
    }

    public ScrollCacheInfo getInternalCache(String key) {
        if (key == null) {
            return null;
        }
        return internalCache.get(key);
    }

    /**
     * Nothing happens unless the key itself is cached. Otherwise the key and every key under it
     * are removed: removing /a also removes /a/b and /a/b/c but keeps /ab, because the prefix
     * tested is /a/. A null key finds nothing, since null is never stored.
     */
    public void removeInternalCacheInfo(String key) {
        if (internalCache.containsKey(key)) {
            internalCache.remove(key);
            // Keys are copied first so entries can be removed while looping.
            Set<String> keys = new HashSet<>(internalCache.keySet());
            String prefix = key.endsWith("/") ? key : key + "/";
            for (String internalKey : keys) {
                if (internalKey.startsWith(prefix)) {
                    internalCache.remove(internalKey);
                }
            }
        }
    }

    public static class PathCacheKey {
        private String path;
        private CloudStorages storage;

        public PathCacheKey(String path, CloudStorages storage) {
            init(path, storage);
        }

        public PathCacheKey(String path) {
            init(path, null);
        }

        private void init(String path, CloudStorages storage) {
            this.path = path;
            this.storage = storage;
        }

        /**
         * path must be non-null for equals and hashCode; storage is compared by reference, and two
         * keys with null storage match on path alone.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PathCacheKey)) return false;

            PathCacheKey that = (PathCacheKey) o;

            if (!path.equals(that.path)) return false;
            if (storage != that.storage) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = path.hashCode();
            result = 31 * result + (storage != null ? storage.hashCode() : 0);
            return result;
        }

        public String getPath() {
            return path;
        }

        public CloudStorages getStorage() {
            return storage;
        }
    }
}
