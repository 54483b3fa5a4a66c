package com.raltavel.managers;

/**
 * The feed items the user liked.
 */
public class LikesCache {

    public void clearCache() {
    }
}
