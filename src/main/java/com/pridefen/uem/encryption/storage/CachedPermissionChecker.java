/*
 * Caches whether paths are writable, so each distinct path is checked on disk at most once per
 * instance; a path lying under a directory already granted is granted without any disk check.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.util.HashSet;

public class CachedPermissionChecker {

    /**
     * Every path ever queried, granted or not; a path in here is never checked again, so a later
     * change in its permission is not seen.
     */
    private HashSet<String> checkedPathesCache;

    /**
     * Paths found writable, directly or through a granted parent; for any checked path, the answer
     * is its membership here.
     */
    private HashSet<String> pathesWithPermissionCache;

    public CachedPermissionChecker() {
        checkedPathesCache = new HashSet<>();
        pathesWithPermissionCache = new HashSet<>();
    }

    public boolean checkPathHasPermission(String path, Context context) {

        if (!checkedPathesCache.contains(path)) {

            checkedPathesCache.add(path);

            if (pathesWithPermissionCache.size() > 0) {

                // Example: with /sdcard/A granted, /sdcard/A/b.txt is granted because the
                // character after the prefix is '/', but /sdcard/AB is not and goes on to the disk
                // check.
                for (String maybeParent : pathesWithPermissionCache) {

                    // Any granted path that is a parent directory of this path grants it too,
                    // with no disk check.
                    if (path.startsWith(maybeParent) && (maybeParent.endsWith("/")
                            || path.length() == maybeParent.length()
                            || path.charAt(maybeParent.length()) == '/')) {
                        pathesWithPermissionCache.add(path);
                        return true;
                    }
                }
            }

            boolean hasPermission = PridefenFileUtils.checkIsPathWritable(path, context);
            Log.i("pridefen.encryption",
                    getClass().getSimpleName() + " call for checkIsPathwritable for " + path + " is initiated");

            if (hasPermission) {
                pathesWithPermissionCache.add(path);
            }
        }
        // Reached on first and repeated calls alike; a path that failed its first check stays
        // absent, so every later call returns false for it.
        return pathesWithPermissionCache.contains(path);

    }

}
