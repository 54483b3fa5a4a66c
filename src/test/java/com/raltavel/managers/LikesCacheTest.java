/*
 * Checks LikesCache storage: the liked ids live as a JSON array under "userLikes" in the
 * "com.raltavel.around" preferences. Each new instance reads them back, so a like made through one
 * instance is seen by the next. A repeated like is stored once, an unlike removes only its own id,
 * and both clearCache and UserManager.logoutUser forget them.
 */
package com.raltavel.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.phone.HostRunner;

/** The feed items the user liked: kept across instances, once each, cleared on log out. */
@RunWith(HostRunner.class)
public class LikesCacheTest {

    /**
     * Reads the raw stored text, with "" when the key is absent.
     */
    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0).getString("userLikes", "");
    }

    @Test
    public void likesAreKeptOnceEachAndAnUnlikeRemovesOnlyItsItem() throws Exception {
        LikesCache cache = new LikesCache();
        cache.addLike("7");
        cache.addLike("7");
        cache.addLike("12");
        assertTrue(new LikesCache().wasLiked("7"));
        assertTrue(new LikesCache().wasLiked("12"));
        assertFalse(new LikesCache().wasLiked("1"));
        assertFalse(new LikesCache().wasLiked(""));
        // Two entries although "7" was added twice.
        assertEquals(2, new JSONArray(stored()).length());

        new LikesCache().addUnlike("7");
        assertFalse(new LikesCache().wasLiked("7"));
        assertTrue(new LikesCache().wasLiked("12"));
    }

    @Test
    public void loggingOutForgetsTheLikes() throws Exception {
        LikesCache cache = new LikesCache();
        cache.addLike("7");
        cache.clearCache();
        assertFalse(cache.wasLiked("7"));

        new LikesCache().addLike("3");
        UserManager.getInstance().logoutUser();
        assertFalse(new LikesCache().wasLiked("3"));
        // Either removed or emptied: with "" as the helper's default, both read the same here.
        assertEquals("", stored());
    }
}
