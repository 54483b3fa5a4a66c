/*
 * Runs the check-in flow on a simulated phone against the backend's store: take or choose a photo,
 * pick, search for or add a venue, set a busy level and message, then post. Photos are written as
 * temporary JPEGs carrying an EXIF orientation tag, and the app's processed file in
 * MyApp.treatedPicFile is measured by decoding only its bounds. The store is then read for the
 * posted media, occupancy reports, feed items, new scenes and points, and the map and details
 * screens are checked for the new occupancy and photo.
 */
package com.raltavel.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.raltavel.managers.MyLocationManager;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;
import standin.backend.Store;
import standin.phone.HostRunner;
import standin.phone.Phone;

/** Check in at a venue with a photo, pick or name the venue, post it and report occupancy. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInTest {
    static final String ANN = "ann@banter.example";
    Phone phone;
    Store store;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        store = Backend.store();
        // Location permission is granted up front so the app can read the position the phone
        // reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone = new Phone();
        phone.location(37.7651, -122.4216); // at The Foggy Pint
    }

    /** Signed in as ann, the parameters loaded as the splash loads them, the device's fix known. */
    private void signedIn() throws Exception {
        // The order matters: splash parameters and sign-in come first, then connectLocationClient
        // posts the last known location to the main looper, and settle runs that post so
        // getMyLocation is set before a screen needs it.
        Session.splash(phone);
        Session.signIn(ANN);
        MyLocationManager.getInstance().connectLocationClient(RuntimeEnvironment.getApplication());
        phone.settle();
    }

    /** A JPEG of w x h with the given EXIF orientation. */
    private static String picture(int w, int h, int orientation) throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank bitmap is enough, since only the size and the EXIF tag matter.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // saveAttributes rewrites the file with the orientation tag, which is what the app turns
        // the photo by.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f.getAbsolutePath();
    }

    private static String size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    private List<String> rows() {
        android.widget.ListView list = (android.widget.ListView) phone.top().findViewById(com.thebanterapp.banter.R.id.listViewOfVenues);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's place is either a venue name or an action label, such as the search and
            // add rows.
            rows.add(((PreCheckinStep2.PlacesItems) list.getItemAtPosition(i)).place);
        }
        return rows;
    }

    /** Busy, with a message, then Post. */
    private void post() {
        phone.click("radioOcc4");
        phone.type("editMessage", "Packed bar tonight");
        phone.click("Post");
    }

    private boolean earned(String action) throws Exception {
        // store.points holds one JSON object per award, with username and action fields.
        for (JSONObject p : store.points) {
            if (p.getString("username").equals(ANN) && p.getString("action").equals(action)) return true;
        }
        return false;
    }

    @Test
    public void aCheckInFromTheMapPostsThePhotoAndTheOccupancyTheMapAndTheDetailsShow() throws Exception {
        UserManager.getInstance().updateLocalUserData(new JSONObject().put("email", ANN).put("birthday", ""));
        UserManager.getInstance().currentUser = null;
        phone.launch();
        // Launch may land on the feed; back returns to the screen with the check-in button.
        if (phone.top() instanceof Feed) phone.back();

        phone.click("imageCheckin");
        phone.click("imageTutorial");
        phone.click("Take a photo");
        // The venue at the phone's position is listed first.
        assertEquals("The Foggy Pint", rows().get(0));
        phone.item("listViewOfVenues", 0, null);
        phone.click("Next");
        post();

        assertTrue(phone.top() instanceof Postcheckin);
        JSONObject media = store.media.get(store.media.size() - 1);
        assertEquals(101, media.getInt("scene_id"));
        assertEquals("Packed bar tonight", media.getString("message"));
        // The picture field is a storage URI; stripping its prefix leaves the object key, which is
        // 14 digits, then "sc" and the scene id.
        String key = media.getString("picture").replace("s3://bucket:banter-posts-media//file:", "");
        assertTrue(key, key.matches("\\d{14}sc101\\.jpg"));
        // The camera's 720x960 picture, scaled to the 360x480 the app sends
        Bitmap sent = BitmapFactory.decodeByteArray(store.mediaObjects.get(key), 0, store.mediaObjects.get(key).length);
        assertEquals(360, sent.getWidth());
        JSONObject report = store.occupancy.get(store.occupancy.size() - 1);
        // One string compares the event id, reporter and value of the last occupancy report at
        // once.
        assertEquals("101 " + ANN + " busy", report.getInt("event_id") + " " + report.getString("user") + " " + report.getString("value"));
        JSONObject item = store.feed.get(store.feed.size() - 1);
        assertEquals("The Foggy Pint busy", item.getString("scenename") + " " + item.getString("occupancy_info"));
        assertTrue(earned("create-a-post"));

        // The map reloaded its tile: the happy hour at the venue tells the new occupancy
        phone.back();
        Event happyHour = null;
        // After back, the global event list holds event 1001 at the venue, and its val1 carries
        // the new occupancy.
        for (Event e : MyApp.getGlobalEventListUntouchable()) {
            if (e.event_id == 1001) happyHour = e;
        }
        assertEquals("busy", happyHour.val1);
        phone.click("1001");
        // If a popup appears, clicking its lower zone goes on to the details screen.
        if (phone.popup() != null) phone.click("lowerzone");
        TicketDetailsComments details = (TicketDetailsComments) phone.top();
        assertEquals(1, details.mediaItemsList.size());
        // The photo shows at a height of 480, the height of the 360x480 picture that was sent.
        assertEquals(480, details.mediaItemsList.get(0).imageView.getHeight());
    }

    @Test
    public void theCameraPhotoIsTurnedUprightAndScaledTheGalleryPhotoIsKept() throws Exception {
        signedIn();
        phone.picture(picture(720, 960, ExifInterface.ORIENTATION_ROTATE_90));
        // Marks the first-time tutorial as seen so Precheckin opens straight to the photo choices.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.raltavel.around", 0).edit().putBoolean("checkFirstTime", false).commit();
        phone.start("Precheckin");
        phone.click("Take a photo");
        // Worked: 720x960 tagged rotate-90 becomes 960x720 once turned upright, then is scaled by
        // half to 480x360.
        assertEquals("480x360", size(MyApp.treatedPicFile));

        phone.picture(picture(300, 200, ExifInterface.ORIENTATION_ROTATE_180));
        phone.back();
        phone.start("Precheckin");
        phone.click("Take a photo");
        // 300x200 tagged rotate-180 keeps its size: a half turn swaps neither side, and no scaling
        // happens at this size.
        assertEquals("300x200", size(MyApp.treatedPicFile));

        // From the gallery: its own file, upright
        File fromCamera = MyApp.treatedPicFile;
        phone.picture(picture(400, 600, ExifInterface.ORIENTATION_ROTATE_270));
        phone.back();
        phone.start("Precheckin");
        phone.click("Choose from library");
        assertTrue(phone.top() instanceof PreCheckinStep2);
        assertFalse(fromCamera.equals(MyApp.treatedPicFile));
        // The gallery's 400x600 tagged rotate-270 comes back as 600x400, turned but not scaled,
        // and in a file other than the camera's.
        assertEquals("600x400", size(MyApp.treatedPicFile));

        // A gallery file that is no picture: the screen says so and closes
        phone.picture(File.createTempFile("notes", ".jpg").getAbsolutePath());
        phone.back();
        phone.start("Precheckin");
        phone.click("Choose from library");
        assertEquals("This picture can't be used", phone.toasts().get(phone.toasts().size() - 1));
        // After the error toast the screen finishes, so Precheckin is no longer on top.
        assertFalse(phone.top() instanceof Precheckin);
    }

    @Test
    public void theSearchFiltersTheVenuesAndAPickedVenueKeepsItsOwnPosition() throws Exception {
        // A copy of scene 101 with a new id and name and a latitude slightly north gives a second
        // nearby venue.
        store.scenes.put(201, new JSONObject(store.scenes.get(101).toString()).put("scene_id", 201)
                .put("name", "Mission Vinoteca Annex").put("latitude", "37.7660"));
        // Between the two venues: 0.0004 degrees from the first and 0.0005 from the new one, so
        // both are listed, the nearer first.
        phone.location(37.7655, -122.4216);
        signedIn();
        phone.start("Precheckin");
        phone.click("imageTutorial");
        phone.click("Take a photo");
        assertEquals("[The Foggy Pint, Mission Vinoteca Annex, Search more places…, Add a new place…]", rows().toString());

        // The filter ignores case, since "p" matches "Pint": "vino" keeps only the new venue,
        // "vinx" keeps none, and the search and add rows stay at the end each time.
        phone.type("editTextSearch", "vino");
        assertEquals("[Mission Vinoteca Annex, Search more places…, Add a new place…]", rows().toString());
        phone.type("editTextSearch", "vinx");
        assertEquals("[Search more places…, Add a new place…]", rows().toString());
        phone.type("editTextSearch", "p");
        assertEquals("[The Foggy Pint, Search more places…, Add a new place…]", rows().toString());

        phone.item("listViewOfVenues", 0, null);
        phone.click("Next");
        // Next keeps the picked venue's own coordinates, 37.7651, and not the phone's 37.7655.
        assertEquals("37.7651,-122.4216", MyApp.globalNewSceneTemp.latitude + "," + MyApp.globalNewSceneTemp.longitude);
    }

    @Test
    public void aNamedVenueIsAddedWhereTheUserIsAndAGooglePlaceTheBackendKnowsIsThatVenue() throws Exception {
        phone.location(37.7670, -122.4216); // 200 m from The Foggy Pint: not listed, but nearby for Google
        signedIn();
        phone.start("Precheckin");
        phone.click("imageTutorial");
        phone.click("Take a photo");
        // Cancelling the name dialog leaves no venue chosen, so Next stays on the venue list.
        phone.click("Add a new place…");
        phone.click("Cancel");
        phone.click("Next");
        assertEquals(PreCheckinStep2.class, phone.top().getClass());

        phone.click("Add a new place…");
        assertTrue(phone.screen().contains("Name of the venue"));
        // The typed name has spaces around it; the stored scene name is trimmed.
        phone.type("dialog_edit_editText", "  Rooftop Garden ");
        phone.click("OK");
        phone.click("Next");
        post();
        JSONObject added = store.scenes.get(108);
        // The new scene 108 gets the trimmed name and the phone's position, with the latitude
        // stored as 37.767.
        assertEquals("Rooftop Garden 37.767 -122.4216", added.getString("name") + " " + added.getString("latitude") + " " + added.getString("longitude"));
        assertEquals(108, store.media.get(store.media.size() - 1).getInt("scene_id"));

        phone.back();
        phone.start("Precheckin");
        phone.click("Take a photo");
        phone.click("Search more places…");
        // After searching further, the places search result for the nearby venue sits after the
        // search row and before the add row.
        assertEquals("[Rooftop Garden, Search more places…, The Foggy Pint, Add a new place…]", rows().toString());
        phone.item("listViewOfVenues", 2, null);
        phone.click("Next");
        // The picked result is marked as coming from the places search, yet the post goes to the
        // existing scene 101 and adds no scene, so the count stays at 8.
        assertEquals("google_places", MyApp.globalNewSceneTemp.origin);
        post();
        assertEquals(8, store.scenes.size());
        assertEquals(101, store.media.get(store.media.size() - 1).getInt("scene_id"));
    }

    @Test
    public void aCheckInStartedWithoutPointsEarnsNoneAndNoOccupancyPostsNothing() throws Exception {
        signedIn();
        // mode=no-points starts a check-in that earns no points.
        phone.start("Precheckin", "mode=no-points");
        phone.click("imageTutorial"); // the screen starts again after the tutorial, still without points
        phone.click("Take a photo");
        phone.item("listViewOfVenues", 0, null);
        phone.click("Next");
        int items = store.feed.size();
        // Post with no busy level chosen is refused with a toast; the CheckIn screen stays on top
        // and no feed item is added.
        phone.click("Post");
        assertEquals("Please tell how busy it is", phone.toasts().get(phone.toasts().size() - 1));
        assertTrue(phone.top() instanceof CheckIn);
        assertEquals(items, store.feed.size());

        post();
        assertTrue(phone.top() instanceof Postcheckin);
        assertEquals(items + 1, store.feed.size());
        // The full post afterwards adds one feed item but no create-a-post points.
        assertFalse(earned("create-a-post"));
    }
}
