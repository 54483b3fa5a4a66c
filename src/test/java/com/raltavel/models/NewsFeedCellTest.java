/*
 * Reads feed-item JSON through NewsFeedCell.fromJSON and checks the fields it fills. Counts given
 * as numbers come out as strings, so likes_count 2 reads "2". Missing picture_url and likes_count
 * give "" rather than null. The id comes from feed_id, else from id, so a numeric id of 42 reads
 * "42". A text_post takes area_description as its country unless a country is given; other types
 * leave it "". hasValidInfo holds with only a user or only a timestamp, but not with only a
 * message.
 */
package com.raltavel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.phone.HostRunner;

/** How NewsFeedCell reads each kind of feed item. */
@RunWith(HostRunner.class)
public class NewsFeedCellTest {

    /**
     * Fills a fresh cell each time, so no field carries over between reads.
     */
    private static NewsFeedCell read(JSONObject o) {
        NewsFeedCell cell = new NewsFeedCell();
        cell.fromJSON(o);
        return cell;
    }

    @Test
    public void aCheckinAndAnOccupancyPostGiveWhoWhereWhatAndTheCounts() throws Exception {
        NewsFeedCell checkin = read(new JSONObject().put("feed_id", "8").put("feed_type", "checkin")
                .put("user", "bob@banter.example").put("firstname", "Bob").put("lastname", "Stone").put("nickname", "bobby")
                .put("scenename", "The Foggy Pint").put("country", "US").put("latitude", "37.7651").put("longitude", "-122.4216")
                .put("message", "Wings").put("picture_url", "https://prod.app.example/images/a.png")
                .put("timestamp", "2016-05-01 18:00:00").put("likes_count", 2).put("comments_count", "1"));
        assertEquals("8", checkin.id);
        assertEquals("Bob", checkin.first_name);
        assertEquals("Stone", checkin.last_name);
        assertEquals("The Foggy Pint", checkin.scenename);
        assertEquals("US", checkin.country);
        assertEquals("https://prod.app.example/images/a.png", checkin.picture_url);
        assertEquals("2", checkin.likesCount);
        assertEquals("1", checkin.commentsCount);
        assertFalse(checkin.liked);

        NewsFeedCell occupancy = read(new JSONObject().put("feed_id", "3").put("feed_type", "occupancy")
                .put("user", "cara@banter.example").put("occupancy_info", "Quiet, live band"));
        assertEquals("Quiet, live band", occupancy.occupancy_info);
        assertEquals("", occupancy.picture_url);
        // An item without likes_count reads "", not "0".
        assertEquals("", occupancy.likesCount);
    }

    @Test
    public void aTextPostKeepsItsAreaAsTheCountryUnlessOneIsGiven() throws Exception {
        JSONObject post = new JSONObject().put("feed_id", "7").put("feed_type", "text_post").put("user", "cara@banter.example")
                .put("title", "Trivia").put("message", "Who is in?").put("area_description", "San Francisco");
        NewsFeedCell cell = read(post);
        assertEquals("San Francisco", cell.country);
        assertEquals("Trivia", cell.title);
        assertEquals("Who is in?", cell.message);
        // put changes post itself, so country stays in it after this line. It is removed below
        // before the checkin case is read.
        assertEquals("US", read(post.put("country", "US")).country);
        // Only a text post has an area
        post.remove("country");
        // area_description is still present, yet a checkin's country comes out "".
        assertEquals("", read(post.put("feed_type", "checkin")).country);
    }

    @Test
    public void theIdFallsBackToIdAndAnItemNeedsATypeTimeOrUser() throws Exception {
        assertEquals("42", read(new JSONObject().put("id", 42).put("user", "ann@banter.example")).id);
        // feed_id wins when both are given.
        assertEquals("5", read(new JSONObject().put("feed_id", "5").put("id", "9")).id);
        // A message alone is not enough to count as a valid item.
        assertFalse(read(new JSONObject().put("message", "hi")).hasValidInfo());
        assertTrue(read(new JSONObject().put("user", "ann@banter.example")).hasValidInfo());
        assertTrue(read(new JSONObject().put("timestamp", "2016-05-01 18:00:00")).hasValidInfo());
    }
}
