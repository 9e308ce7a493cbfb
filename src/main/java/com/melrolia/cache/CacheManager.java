/*
 * Keeps one lazily created CacheManager; synchronization makes concurrent first calls share a
 * single instance.
 */
package com.melrolia.cache;

public class CacheManager {
    private static CacheManager sCacheManager = null;
    private CacheManager() {
    }

    public static synchronized CacheManager createNewInstance() {
        if (sCacheManager == null) {
            sCacheManager = new CacheManager();
        }
        return sCacheManager;
    }
    
}
