package com.pridefen.uem.encryption.navigationpannel.engine;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one scroll position per path key. A null or empty key is ignored by every method except
 * getScrollCacheInfo.
 */
public class GenericScrollInfoProvider implements ScrollInfoProvider {
    private HashMap<String, ScrollCacheInfo> cacheMap;

    public GenericScrollInfoProvider() {
        this.cacheMap = new HashMap<>();
    }

    /**
     * path key cant be null or empty
     *
     * @param pathKey         associates with filemanager fragment and with ScrollCacheInfo
     */
    @Override
    public void rememberScrollPosition(String pathKey, ScrollCacheInfo scrollCacheInfo) {
        if (TextUtils.isEmpty(pathKey)) {
            return;
        }
        // A null info is dropped, so an existing entry is never overwritten with null.
        if (scrollCacheInfo == null) {
            return;
        }
        cacheMap.put(pathKey, scrollCacheInfo);
    }

    /**
     * @param pathKey what to remove
     */
    @Override
    public void removeScrollCacheInfo(String pathKey) {
        if (TextUtils.isEmpty(pathKey)) {
            return;
        }
        cacheMap.remove(pathKey);
    }

    /**
     * @param pathKey fragment content key
     */
    @Override
    public void truncateScrollCacheInfo(String pathKey) {
        if (TextUtils.isEmpty(pathKey)) {
            return;
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        Set<String> keys = new HashSet<>(cacheMap.keySet());
        for (String key : keys) {
            // Only strictly longer keys are removed, so the pathKey entry itself is kept. For
            // example, "/a" removes "/a/b" but not "/a".
            if (key.length() > pathKey.length()) {
                if (key.startsWith(pathKey)) {
                    removeScrollCacheInfo(key);
                }
            }
        }
    }

    /**
     * @param key to delete all (parent) ScrollCacheInfos wich are contains
     */
    @Override
    public void eraseParentScrollCacheInfo(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Set<String> keys = new HashSet<>(cacheMap.keySet());
        for (String parentPath : keys) {
            // Removes every cached key that is a prefix of key, including key itself. For example,
            // "/a/b" removes "/a" and "/a/b".
            if (key.startsWith(parentPath)) {
                removeScrollCacheInfo(parentPath);
            }
        }
    }

    /**
     * @param key is cloud path or local path
     */
    @Override
    public ScrollCacheInfo getScrollCacheInfo(String key) {
        // Only null is rejected. An empty string is looked up like any other key.
        if (key == null) {
            throw new IllegalArgumentException(" path key is empty");
        }
        return cacheMap.get(key);
    }

    @Override
    public void clearScrollCacheInfo() {
        cacheMap.clear();
    }
}
