/*
 * Drives the chat list and chat screens on a simulated phone against the local backend. The tests
 * cover rooms listed after an RSVP, sending and polling messages, leaving a room and blocking a
 * direct message, paging in older messages, failures while the server is down, and picture rows
 * that get recycled. Messages from the other side are sent to the chat service over HTTPS by a
 * helper, as another device would send them, and the open chat shows them after its next poll.
 * Smaller tests call Chat's grouping method, Utils' 12-hour time formatting and CustomRequest's
 * query building directly.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.thebanterapp.banter.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import standin.backend.Backend;
import standin.phone.HostRunner;
import standin.phone.Phone;

@RunWith(HostRunner.class)
public class ChatTest {

    Phone phone;

    @Before
    public void setUp() {
        // Starting and then resetting gives each test the same starting data, so attendees, mutes
        // and messages changed in one test do not carry into the next.
        Backend.start();
        Backend.reset();
        PostRequester.setupBaseURL("https://prod.app.example/data_models/", false);
        phone = new Phone();
    }

    /** A GET to the chat service stand-in, as another user's phone would send it. */
    private static JSONObject chatService(String pathAndQuery) throws Exception {
        // The \\A delimiter matches only at the start of the input, so next() returns the whole
        // response body as one token.
        try (InputStream in = new URL("https://prod.chatservice.example/data_models/" + pathAndQuery).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the chat list, going past the tutorial shown on the first visit. */
    private ListView openChats() {
        phone.start("ChatsOpen");
        // On a first visit the tutorial image screen is on top of the list; backing out of it
        // reveals the list.
        if (phone.top() instanceof ShowImage) phone.back();
        return (ListView) phone.top().findViewById(R.id.listChats);
    }

    /**
     * Returns the index of the row whose chat name matches, or -1, which the tests use to assert
     * that a row is gone.
     */
    private static int row(ListView list, String chatName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatsOpen.ChatsCell) list.getAdapter().getItem(i)).chatname.equals(chatName)) return i;
        }
        return -1;
    }

    @Test
    public void aNewUsersEventRoomIsListedAfterTheRsvpAndTheTutorialShowsOnce() throws Exception {
        Session.signIn("admin@banter.example");
        phone.start("ChatsOpen");
        // A user with no rooms first sees the chat tutorial, and after it an empty-state header.
        assertEquals(ShowImage.class, phone.top().getClass());
        assertEquals("chat_tutorial", phone.top().getIntent().getStringExtra("image"));
        phone.back();
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.textEmptyHeader).getVisibility());
        phone.back();

        // Adding the user to event 1002's attendees in the store acts as the RSVP; on the next
        // start the tutorial is not shown again, the room is listed and the empty header is
        // hidden.
        Backend.store().events.get(1002).attendees.add("admin@banter.example");
        phone.start("ChatsOpen");
        assertEquals(ChatsOpen.class, phone.top().getClass());
        ListView list = (ListView) phone.top().findViewById(R.id.listChats);
        assertEquals(View.GONE, phone.top().findViewById(R.id.textEmptyHeader).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Pub Trivia", ((ChatsOpen.ChatsCell) list.getAdapter().getItem(0)).chatname);

        // The room is empty when opened; the other side's first message comes with the next poll.
        phone.item("listChats", 0, "cell_containterLayout");
        chatService("chat/add?event_id=1002&email=bob%40banter.example&text=First+round+on+me");
        pollOnce();
        assertTrue(phone.screen().contains("First round on me"));
        phone.back();
    }

    /** The chat's 20 s timer ticks once. */
    private void pollOnce() {
        ((Chat) phone.top()).scanTask.run();
        phone.settle();
    }

    @Test
    public void aMessageSentIsInTheNextFetchWithTheOtherSidesAndInTheList() throws Exception {
        Session.signIn("ann@banter.example");
        // The count of requests the backend saw without TLS before the flow; it must be unchanged
        // at the end, so every chat request, pictures included, went over HTTPS.
        int plain = Backend.plainRequests();
        ListView list = openChats();
        phone.item("listChats", row(list, "Happy Hour"), "cell_containterLayout");
        Chat chat = (Chat) phone.top();
        // The header is the chat name followed by " - " and more text, so only the prefix is
        // checked.
        assertTrue(((TextView) chat.findViewById(R.id.textChatName)).getText().toString().startsWith("Happy Hour - "));
        assertTrue(phone.screen().contains("Wings are on their way"));

        chatService("chat/add?event_id=1001&email=bob%40banter.example&text=Nachos+too%3F");
        pollOnce();
        assertTrue(phone.screen().contains("Nachos too?"));
        // The text holds spaces, +, & and %, which reach the server unchanged only if they are
        // encoded exactly once.
        String text = "See you at 8 + bring a friend & 100% fun";
        phone.type("editJoin", text);
        phone.click("imageArrowBottom");

        ArrayList<String> shown = new ArrayList<String>();
        for (Chat.ChatCell c : chat.listOfCommentsArray) shown.add(c.text);
        // The sent message is last and the polled one from the other side is just before it, so
        // sending appends after the messages the poll added.
        assertEquals(text, shown.get(shown.size() - 1));
        assertEquals("Nachos too?", shown.get(shown.size() - 2));
        // Reading the room back from the chat service shows that the server stored the same text,
        // not only the local list.
        JSONArray chats = chatService("chat/get?event_id=1001").getJSONArray("chats");
        assertEquals(text, chats.getJSONObject(chats.length() - 1).getString("text"));

        phone.click("imageMute");
        // Mute sets this user's status for the room on the chat service to "disable".
        assertEquals("disable", chatService("chat/status?event_id=1001&email=ann%40banter.example").getString("status"));
        phone.click("imageChatters");
        assertEquals(ListOfAttendees.class, phone.top().getClass());
        // In an event room the chatters button opens the attendee list for that event id.
        assertEquals("1001", phone.top().getIntent().getStringExtra("event_id"));
        phone.back();
        phone.back();

        list = (ListView) phone.top().findViewById(R.id.listChats);
        // Back on the list, the room's row shows the latest message text.
        assertEquals(text, ((ChatsOpen.ChatsCell) list.getAdapter().getItem(row(list, "Happy Hour"))).textComment);
        assertEquals("the chats, their messages and pictures go over TLS", plain, Backend.plainRequests());
        phone.item("listChats", row(list, "Happy Hour"), "cell_containterLayout");
        // Reopening the room reads the mute state back as "disable".
        assertEquals("disable", ((Chat) phone.top()).mutingStatus);
        phone.back();
    }

    @Test
    public void leavingARoomRemovesItAndABlockedDirectMessageRefusesASend() throws Exception {
        Session.signIn("ann@banter.example");
        ListView list = openChats();
        phone.item("listChats", row(list, "Happy Hour"), "imageDots");
        // The dots menu of an event room offers leaving, which also removes the user from the
        // event's attendees in the store.
        assertTrue(phone.screen().contains(string(R.string.leaveUnrsvp)));
        phone.click("textDeleteBlock");
        assertEquals(ChatsOpen.class, phone.top().getClass());
        assertFalse(Backend.store().events.get(1001).attendees.contains("ann@banter.example"));
        // The same ListView shows the removal without the screen being reopened.
        assertEquals(-1, row(list, "Happy Hour"));

        phone.item("listChats", row(list, "Bob Stone"), "imageDots");
        assertTrue(phone.screen().contains(string(R.string.block)));
        phone.click("textDeleteBlock");
        assertEquals(-1, row(list, "Bob Stone"));
        // After the block, the chat service refuses a message from the other side of direct
        // message 501 with the error "blocked".
        assertEquals("blocked", chatService("chat/add?directmessage_id=501&email=bob%40banter.example&text=hey").getString("error"));

        // Reopening the blocked conversation from its extras: the send shows the blocked toast and
        // stores nothing, so the last stored message is still the earlier one.
        phone.start("Chat", "chat_name=Bob Stone", "directmessage_id=501", "email=bob@banter.example");
        phone.type("editJoin", "Still on for trivia?");
        phone.click("imageArrowBottom");
        assertTrue(phone.toasts().contains(string(R.string.chatBlocked)));
        JSONArray chats = chatService("chat/get?directmessage_id=501").getJSONArray("chats");
        assertEquals("Count me in", chats.getJSONObject(chats.length() - 1).getString("text"));

        // In a direct message the chatters button opens the other person's profile rather than an
        // attendee list.
        phone.click("imageChatters");
        assertEquals(Profile.class, phone.top().getClass());
        assertEquals("bob@banter.example", phone.top().getIntent().getStringExtra("email"));
        phone.back();
        phone.back();
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() throws Exception {
        Session.signIn("ann@banter.example");
        // 25 new messages plus the conversation's existing ones are more than the 20 the chat
        // shows first.
        for (int i = 1; i <= 25; i++) chatService("chat/add?directmessage_id=501&email=bob%40banter.example&text=m" + i);
        phone.start("Chat", "chat_name=Bob Stone", "directmessage_id=501", "email=bob@banter.example");
        Chat chat = (Chat) phone.top();
        assertEquals(20, chat.listOfCommentsArray.size());
        // Selecting row 0 and then reporting scroll state 0, which is SCROLL_STATE_IDLE, acts like
        // the user stopping at the top, and that loads the older page.
        chat.listChat.setSelection(0);
        phone.settle();
        chat.onScrollStateChanged(chat.listChat, 0);
        phone.settle();
        ArrayList<String> shown = new ArrayList<String>();
        for (Chat.ChatCell c : chat.listOfCommentsArray) if (c.typeOfCell.equals("comment")) shown.add(c.text);
        // 27 comment cells, date cells excluded: the 25 added plus 2 existing ones, oldest first,
        // so after the older page the whole conversation is shown.
        assertEquals(27, shown.size());
        assertEquals("Trivia tomorrow?", shown.get(0));
        assertEquals("m25", shown.get(26));
        phone.back();
    }

    @Test
    public void aServerThatCannotBeReachedShowsAnErrorOnTheList() throws Exception {
        Session.signIn("ann@banter.example");
        // Stopping the backend makes the list load fail; finally restarts it so the rest of this
        // test and the later tests still have a server.
        Backend.stop();
        try {
            openChats();
            assertTrue(phone.toasts().contains(string(R.string.somethingWentWrong)));
        } finally {
            Backend.start();
        }
        // a chat whose refresh fails stops spinning and can still send
        phone.item("listChats", row(openChats(), "Happy Hour"), "cell_containterLayout");
        Chat chat = (Chat) phone.top();
        Backend.stop();
        try {
            // Pull to refresh while the server is down; afterwards the spinner must be off and the
            // send arrow still clickable.
            phone.pull("swipeContainer");
        } finally {
            Backend.start();
        }
        assertFalse(((SwipeRefreshLayout) chat.findViewById(R.id.swipeContainer)).isRefreshing());
        assertTrue(chat.imageArrowBottom.isClickable());
    }

    @Test
    public void aPictureFetchedForARowSinceRecycledIsNeitherShownNorKeptForTheRowsNewUser() throws Exception {
        Session.signIn("ann@banter.example");
        ListView list = openChats();
        ChatsOpen chats = (ChatsOpen) phone.top();
        // A standalone ImageView plays the list row, and its tag names the user the row currently
        // shows.
        ImageView row = new ImageView(chats);
        row.setTag("bob@banter.example");
        ChatsOpen.DownloadImagesTask listFetch = chats.new DownloadImagesTask();
        // doInBackground and onPostExecute are called directly on the test thread, so the row's
        // tag can change between them, as a scroll would change it.
        Bitmap bob = listFetch.doInBackground(row);
        row.setTag("dan@banter.example"); // scrolled meanwhile: the row is dan's now
        listFetch.onPostExecute(bob);
        // The picture is neither set on the row nor cached under the user the row now shows.
        assertNull(row.getDrawable());
        assertFalse(chats.myPicCache.hasPic("dan@banter.example"));

        // The same check for the chat screen's own picture task.
        phone.item("listChats", row(list, "Happy Hour"), "cell_containterLayout");
        Chat chat = (Chat) phone.top();
        row.setTag("bob@banter.example");
        Chat.DownloadImagesTask chatFetch = chat.new DownloadImagesTask();
        bob = chatFetch.doInBackground(row);
        row.setTag("dan@banter.example");
        chatFetch.onPostExecute(bob);
        assertNull(row.getDrawable());
        assertFalse(chat.myPicCache.hasPic("dan@banter.example"));
    }

    private Chat.ChatCell message(Chat chat, String email, String gmt) throws Exception {
        // email and nickname hold the same value, so the shape string reads the same whichever
        // field the cell shows.
        return chat.new ChatCell(new JSONObject().put("email", email).put("nickname", email).put("text", "hi").put("timestamp", gmt));
    }

    @Test
    public void messagesGroupBySenderWithinAnHourAndADayRowSeparatesDays() throws Exception {
        // A Chat that was never started is enough, since only its grouping method is called.
        Chat chat = new Chat();
        ArrayList<Chat.ChatCell> in = new ArrayList<Chat.ChatCell>();
        in.add(message(chat, "ann", "2016-05-02 12:00:00"));
        in.add(message(chat, "ann", "2016-05-02 12:30:00"));
        in.add(message(chat, "bob", "2016-05-02 12:40:00"));
        in.add(message(chat, "bob", "2016-05-02 13:20:00"));
        in.add(message(chat, "bob", "2016-05-02 14:30:00"));
        in.add(message(chat, "bob", "2016-05-03 12:10:00"));

        ArrayList<Chat.ChatCell> out = chat.addDayOfWeekAndGroupCellsV2(in, 0);
        StringBuilder shape = new StringBuilder();
        for (Chat.ChatCell c : out) {
            // Day rows print as [dayOfWeek]; message rows print as the username, with + when
            // grouped with the previous message.
            shape.append(c.typeOfCell.equals("date") ? "[" + c.dayOfWeek + "] " : c.username + (c.grouped ? "+ " : " "));
        }
        // Trace: the 2nd message is 30 min after the 1st from the same sender, so it groups; the
        // 3rd changes sender; the 4th is 40 min after the 3rd and groups; the 5th is 70 min after
        // the 4th, over an hour, so it starts a new group; the 6th is on the next day, so a day
        // row comes first and it starts fresh.
        assertEquals("ann ann+ bob bob+ bob [May-03] bob ", shape.toString());
        // Regrouping the shown list (as each poll does) adds no second day row.
        assertEquals(out.size(), chat.addDayOfWeekAndGroupCellsV2(out, 0).size());
    }

    @Test
    public void messageTimesReadAmAndPmAroundMidnightAndNoon() {
        // Hour 00 reads as 12am and hour 12 as 12pm; later hours subtract 12 and drop the leading
        // zero.
        assertEquals("12:05am", Utils.from24h2ampm("00:05:00"));
        assertEquals("12:05pm", Utils.from24h2ampm("12:05:00"));
        assertEquals("1:05pm", Utils.from24h2ampm("13:05:00"));
    }

    @Test
    public void customRequestPutsEachParamIntoTheQueryStringEncodedOnce() throws Exception {
        // The values hold +, &, =, %, spaces, a non-ASCII letter and ?, each of which needs
        // percent-encoding; LinkedHashMap keeps the order for the equality check.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("email", "ann+chat@banter.example");
        params.put("text", "fish & chips = 100% café?");
        CustomRequest plain = new CustomRequest(Request.Method.GET, "http://prod.chatservice.example/data_models/chat/add", params, null, null);
        CustomRequest more = new CustomRequest(Request.Method.GET, "http://prod.chatservice.example/data_models/chat/get?asc=1", params, null, null);

        // Decoding each value once must give back params, which holds only if each value was
        // encoded exactly once, since double encoding would decode to leftover %-escapes.
        String query = plain.getUrl().substring(plain.getUrl().indexOf('?') + 1);
        Map<String, String> back = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            back.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        assertEquals(params, back);
        // A URL that already has a query gets the same encoded params appended after &.
        assertEquals("http://prod.chatservice.example/data_models/chat/get?asc=1&" + query, more.getUrl());
    }
}
