/*
 * Shows the app's global event list as a scrollable, text-searchable list and routes taps on a row
 * to detail, invite and ticket screens. onCreate copies MyApp's global events, drops occupancy
 * entries without a usable status through cleanInvalid, and hands the result to
 * VenueCellArrayAdapter2, whose getView fills each row's icon, time, distance and occupancy
 * categories. The activity's localEventList, the adapter's filteredData and, until the first
 * search, its data all point at one list of events. Each published filter pass replaces the first
 * two together. Every keystroke in the search box starts a filter pass, which narrows the previous
 * results or restarts from data when the query no longer extends the last one. The other public
 * methods are click handlers that start another activity and mostly finish this one.
 */
package com.raltavel.around;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.globals.Constants;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements BaseActivity's ProgressDialogTimeoutListener, whose only callback, dialogDidTimeOut,
 * does nothing here.
 */
public class ListOfVenues extends BaseActivity implements BaseActivity.ProgressDialogTimeoutListener {

    /**
     * Built in onCreate over the cleaned list; its filter also reassigns this activity's
     * localEventList on each published pass.
     */
    VenueCellArrayAdapter2 venueAdapter;
    ListView listVenueCell;
    EditText editTextSearch;
    ImageView imageFilter;
    ImageView imageMoreScreen;
	ImageView imageListView;


    /**
     * getView reads rows from this list by position, so after each filter pass it is set to the
     * same list as the adapter's filteredData; before any search it is the cleaned global list.
     */
    private ArrayList<Event> localEventList = new ArrayList<Event>();
    private ArrayList<Event> localEventListUntouched = new ArrayList<Event>();
    final int TIMEOUT = 5000;
    /**
     * Filled by getDimensions; getView scales the occupancy separator image from displayWidth, so
     * these must be set before the list first draws.
     */
    int displayWidth;
    int displayHeight;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_venue_list);

        // Runs before the adapter is attached, so displayWidth is ready for the first getView.
        getDimensions();

        imageFilter = (ImageView)findViewById(R.id.imageFilter);
        imageMoreScreen = (ImageView)findViewById(R.id.imageMoreScreen);
		imageListView = (ImageView)findViewById(R.id.imageListView);

        editTextSearch = (EditText)findViewById(R.id.editTextSearch);
        checkNotificationsPending();
        if(MyApp.globalFilter!=16383) {
            imageFilter.setImageResource(R.drawable.navbarfioffap);
        } else {
            imageFilter.setImageResource(R.drawable.navbarfioff);
        }




        // cleanInvalid reads this field, so the global list must be stored here first; the next
        // assignment swaps in the new filtered list and leaves the global list itself unchanged.
        localEventList = MyApp.getGlobalEventList();
        localEventList = cleanInvalid();

        // The same list object becomes the adapter's data and filteredData, so until the first
        // search all three names refer to one list.
        venueAdapter = new VenueCellArrayAdapter2(this, R.layout.cell_venue2, localEventList);
        listVenueCell = (ListView)findViewById(R.id.listVenueCell);

        listVenueCell.setAdapter(venueAdapter);

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text, not just the edit; filtering runs on
                // the Filter's worker and results come back through publishResults.
                venueAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



    }


    /**
     * Looks the view up again instead of trusting the field, so it works whenever setContentView
     * has run; the icon with the notification mark is chosen when MyApp.notificationsPending() is
     * true.
     */
    public void checkNotificationsPending(){
        imageMoreScreen = (ImageView)findViewById(R.id.imageMoreScreen);

        if(MyApp.notificationsPending()) {
            imageMoreScreen.setImageResource(R.drawable.navbarmooffnotif);
        } else {
            imageMoreScreen.setImageResource(R.drawable.navbarmooff);
        }
    }

    /**
     * Builds and returns a new list without changing localEventList. Events whose type is not
     * occupancy, compared case-insensitively, are always kept. An occupancy event is kept only
     * when MyApp.getOccupancySpecialStatus returns exactly On or Off and val1 is non-empty. For
     * example, an occupancy event with status On and an empty val1 is dropped, while one with
     * status Off and a non-empty val1 is kept.
     */
    public ArrayList<Event> cleanInvalid() {
        ArrayList<Event> aux = new ArrayList<Event>();
        Boolean insertar;
        for (int i = 0; i < localEventList.size(); i++) {
            insertar = false;
            if (!localEventList.get(i).type.toLowerCase().equals("occupancy")) {
                insertar = true;
            } else {
                String status = MyApp.getOccupancySpecialStatus(localEventList.get(i));
                if ((status.equals("On") || status.equals("Off")) && !localEventList.get(i).val1.equals("")) {
                    insertar = true;
                }
            }

            if (insertar)
                aux.add(localEventList.get(i));
        }
        return aux;
    }

    /**
     * Finishes first, then sets the transition and starts ProfilePoints; overridePendingTransition
     * only takes effect when called right after finish or startActivity.
     */
    public void filterBtnClicked(View v) {
        finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);
        Intent intent = new Intent(this, ProfilePoints.class);
        startActivity(intent);
    }

    /**
     * The transition is set before startActivity and finish comes last, so ProfileSettings
     * replaces this screen on the back stack.
     */
    public void moreScreenBtnClicked(View v) {
        overridePendingTransition(R.anim.slide_in_left, R.anim.push_down_out);
        Intent intent = new Intent(this, ProfileSettings.class);
        startActivity(intent);
        finish();

    }

	/**
	 * Only finishes, returning to whichever activity lies below this one.
	 */
	public void listViewBtnClicked(View v) {
		finish();
	}	
	

    private void displayMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
    }

    /**
     * Display.getSize reports the app's usable area in pixels, which can leave out system bars.
     */
    public void getDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
    }

    /**
     * A progress dialog timeout needs no action on this screen.
     */
    @Override
    public void dialogDidTimeOut() {
    }

    /**
     * Stores the status string on the shared Communicator singleton before starting Precheckin,
     * then closes this screen.
     */
    public void checkinClicked(View v){
        Communicator.getInstance().setStatus("didRefreshTile");
        Intent intent = new Intent(this, Precheckin.class);
        startActivity(intent);
        finish();

    }

    /**
     * Starts Feed with request code 2 and a slide-up animation, then finishes this screen.
     */
    public void feedBtnClicked(View view) {
        Intent intent = new Intent(this, Feed.class);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.push_up_in, 0);
        finish();
    }

    /**
     * getCount and getItem are overridden to read filteredData, so the visible rows shrink with
     * each search. data keeps the full cleaned list for restarting searches and for findPosition.
     * getView takes each row's event from the activity's localEventList, which publishResults
     * keeps equal to filteredData.
     */
    public class VenueCellArrayAdapter2 extends ArrayAdapter<Event> {

        private Context context;
        private int layoutResourceId;
        private ArrayList<Event> data;
        private ArrayList<Event> filteredData;
        public boolean isInEditMode = false;
        /**
         * Scratch values that getView and the row click overwrite with the last texts read and the
         * last position drawn.
         */
        String messageG = "";
        String descriptionG = "";
        int positionG = 0;
        /**
         * The previous query, kept so performFiltering can tell whether the new text only extends
         * it.
         */
        int lastSequenceLength = 0;
        String lastSequence = "";

        /**
         * The base ArrayAdapter is given data too, but counts and items come from the overrides
         * below.
         */
        public VenueCellArrayAdapter2(Context context, int layoutResourceId, ArrayList<Event> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            this.filteredData = data;
        }

        /**
         * Reuses convertView when the ListView offers one, with its view lookups cached in a
         * VenueCell stored as the row tag. A recycled row still shows its previous event, so every
         * field set below must be reset on each call. Click listeners are attached on every call
         * and replace the earlier ones.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            VenueCell cell;
            positionG = position;

            ImageView imageInvite;
            ImageView imageTicketfly;
            RelativeLayout rowPanel;
            // Only a newly inflated row needs lookups; messageG and descriptionG get the layout's
            // default texts at this point.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                cell = new VenueCell();
                cell.txtMessage = (TextView) row.findViewById(R.id.txtMessage);
                cell.txtTime = (TextView) row.findViewById(R.id.txtTime);
                cell.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
                cell.txtDistance = (TextView) row.findViewById(R.id.txtDistance);
                cell.imageVenue = (ImageView)row.findViewById(R.id.imageVenue);
                cell.imageInvite = (ImageView)row.findViewById(R.id.imageInvite);
                cell.imageTicketfly = (ImageView)row.findViewById(R.id.imageTicketfly);
                cell.textTicketfly = (TextView)row.findViewById(R.id.textTicketfly);

                imageInvite = (ImageView)row.findViewById(R.id.imageInvite);
                imageTicketfly = (ImageView)row.findViewById(R.id.imageTicketfly);
                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);

                messageG = cell.txtMessage.getText().toString();
                descriptionG = cell.txtDescription.getText().toString();

                cell.imageCat1 = (ImageView)row.findViewById(R.id.imageCat1);
                cell.imageCat2 = (ImageView)row.findViewById(R.id.imageCat2);
                cell.imageCat3 = (ImageView)row.findViewById(R.id.imageCat3);
                cell.imageCat4 = (ImageView)row.findViewById(R.id.imageCat4);
                cell.imageCat5 = (ImageView)row.findViewById(R.id.imageCat5);
                cell.imageSeparator1 = (ImageView)row.findViewById(R.id.imageSeparator1);
                cell.imageSeparator2 = (ImageView)row.findViewById(R.id.imageSeparator2);
                cell.imageSeparator3 = (ImageView)row.findViewById(R.id.imageSeparator3);
                cell.imageSeparator4 = (ImageView)row.findViewById(R.id.imageSeparator4);

                cell.textCat1 = (TextView)row.findViewById(R.id.textCat1);
                cell.textCat2 = (TextView)row.findViewById(R.id.textCat2);
                cell.textCat3 = (TextView)row.findViewById(R.id.textCat3);
                cell.textCat4 = (TextView)row.findViewById(R.id.textCat4);
                cell.textCat5 = (TextView)row.findViewById(R.id.textCat5);

                cell.lowerZone = (RelativeLayout)row.findViewById(R.id.lowerzone);

                row.setTag(cell);
                // Each button's tag carries the row position as a string. It is written in both
                // branches because a recycled row now stands for another position, and the click
                // listeners parse it back to pick the item.
                imageInvite.setTag(Integer.toString(position));
                imageTicketfly.setTag(Integer.toString(position));
            }
            else {
                // A recycled row keeps its VenueCell in the tag, but the two buttons and the lower
                // panel are looked up again.
                cell = (VenueCell) row.getTag();
                imageInvite = (ImageView)row.findViewById(R.id.imageInvite);
                imageTicketfly = (ImageView)row.findViewById(R.id.imageTicketfly);
                rowPanel = (RelativeLayout)row.findViewById(R.id.lowerzone);
                imageInvite.setTag(Integer.toString(position));
                imageTicketfly.setTag(Integer.toString(position));
            }

            // Fill the row with the event at this position.

            if (data.size() >= position && data.size() != 0) {

                // Reads localEventList, the list last published by the filter, so the row matches
                // getItem(position) as long as the two point at the same list.
                Event dataToDisplay = localEventList.get(position);

                if (dataToDisplay != null) {

                    cell.txtMessage.setText(dataToDisplay.getMessage());
                    cell.txtTime.setText(dataToDisplay.start + " - " + dataToDisplay.end);
                    cell.txtDescription.setText(dataToDisplay.getName());
                    // The distance text is made by passing the Double.toString output through
                    // Utils.parteEntera and Utils.parteDecimal, joining the parts with a dot and
                    // adding the mi suffix.
                    String tempDistance = Double.toString(dataToDisplay.calculateDistanceToUser());
                    cell.txtDistance.setText(Utils.parteEntera(tempDistance) + "." + Utils.parteDecimal(tempDistance) + " mi");


                    // A non-empty tf_event_status shows the ticket icon and label. Otherwise both
                    // are set to GONE, which also frees their layout space.
                    if (!dataToDisplay.tf_event_status.equals("")) {
                        cell.textTicketfly.setText(dataToDisplay.tf_event_status);
                        cell.imageTicketfly.setVisibility(View.VISIBLE);
                        cell.textTicketfly.setVisibility(View.VISIBLE);
                    } else {
                        cell.imageTicketfly.setVisibility(View.GONE);
                        cell.textTicketfly.setVisibility(View.GONE);
                    }

                    // Status 1 picks the drawable whose name ends in g, status 2 the plain one,
                    // and any other value leaves imageVenue as it was. The type checks below are
                    // not exclusive, so a later match such as the generic or occupancy check
                    // overrides an earlier icon.
                    int tmpStatus = Utils.calculateStatus(dataToDisplay);

                    if (dataToDisplay.type.equals(Constants.FoodTruck)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinftg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinft);
                    }
                    if (dataToDisplay.type.equals(Constants.LiveBand)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinlmg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinlm);
                    }
                    if (dataToDisplay.type.equals(Constants.HappyHour)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinhhg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinhh);
                    }
                    if (dataToDisplay.type.equals(Constants.LiveDjs)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinldg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinld);
                    }
                    if (dataToDisplay.type.equals(Constants.LunchSpecial)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinlsg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinls);
                    }
                    if (dataToDisplay.type.equals(Constants.DramaComedy)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pindcg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pindc);
                    }
                    if (dataToDisplay.type.equals(Constants.Karaoke)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinkrg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinkr);
                    }
                    if (dataToDisplay.type.equals(Constants.OpenMic)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinomg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinom);
                    }
                    if (dataToDisplay.type.equals(Constants.TriviaNight)) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pintng);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pintn);
                    }

                    if (dataToDisplay.type.equals("santacon")) {
                        if (tmpStatus == 1)
                            cell.imageVenue.setImageResource(R.drawable.pinscg);
                        if (tmpStatus == 2)
                            cell.imageVenue.setImageResource(R.drawable.pinsc);
                    }

                    // Generic types get a bitmap from MyApp.getGenericIcon instead of a resource;
                    // status 1 asks for variant 1 and status 2 for variant 0.
                    if (MyApp.inGeneric(dataToDisplay.type)) {
                        if (tmpStatus == 1) {
                            cell.imageVenue.setImageBitmap(MyApp.getGenericIcon(dataToDisplay.type, 1));
                        }
                        if (tmpStatus == 2) {
                            cell.imageVenue.setImageBitmap(MyApp.getGenericIcon(dataToDisplay.type, 0));
                        }
                    }


                    // Occupancy first uses MyApp.getOccupancyPic2, and type_ext picks a pinoc
                    // drawable only when that returns R.drawable.icon. Level 0 has a single
                    // picture. Levels 1 to 5 use the plain picture when the special status is On
                    // and the g picture for any other status. A type_ext outside 0 to 5 keeps
                    // R.drawable.icon.
                    if (dataToDisplay.type.equals("occupancy")) {
                        int auxResource0 = MyApp.getOccupancyPic2(dataToDisplay, true);
                        cell.imageVenue.setImageResource(auxResource0);

                        if (auxResource0 == R.drawable.icon) {
                            String tmpSpecialStatus = MyApp.getOccupancySpecialStatus(dataToDisplay);
                            if (dataToDisplay.type_ext.equals("0")) {
                                cell.imageVenue.setImageResource(R.drawable.pinoc0);
                            }
                            if (dataToDisplay.type_ext.equals("1")) {
                                if (tmpSpecialStatus.equals("On")) {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc1);
                                } else {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc1g);
                                }
                            }
                            if (dataToDisplay.type_ext.equals("2")) {
                                if (tmpSpecialStatus.equals("On")) {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc2);
                                } else {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc2g);
                                }
                            }
                            if (dataToDisplay.type_ext.equals("3")) {
                                if (tmpSpecialStatus.equals("On")) {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc3);
                                } else {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc3g);
                                }
                            }
                            if (dataToDisplay.type_ext.equals("4")) {
                                if (tmpSpecialStatus.equals("On")) {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc4);
                                } else {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc4g);
                                }
                            }
                            if (dataToDisplay.type_ext.equals("5")) {
                                if (tmpSpecialStatus.equals("On")) {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc5);
                                } else {
                                    cell.imageVenue.setImageResource(R.drawable.pinoc5g);
                                }
                            }
                        }
                    }

                    // All five category icons and labels start hidden on every call, so a recycled
                    // row never keeps another event's categories; the branch below shows only the
                    // ones with data.
                    cell.imageCat1.setVisibility(View.GONE);
                    cell.imageCat2.setVisibility(View.GONE);
                    cell.imageCat3.setVisibility(View.GONE);
                    cell.imageCat4.setVisibility(View.GONE);
                    cell.imageCat5.setVisibility(View.GONE);
                    cell.textCat1.setVisibility(View.GONE);
                    cell.textCat2.setVisibility(View.GONE);
                    cell.textCat3.setVisibility(View.GONE);
                    cell.textCat4.setVisibility(View.GONE);
                    cell.textCat5.setVisibility(View.GONE);


                    if (dataToDisplay.type.equals("occupancy")) {
                    }

                    Event myLocalEvent = dataToDisplay;
                    if (MyApp.withOccupancyInfo(myLocalEvent)) {

                        // One separator bitmap is built per call and shared by all four
                        // separators. Its width is the image's own width times 3.5 percent of
                        // displayWidth, truncated, and its height is unchanged. On a
                        // 1080-pixel-wide display the factor is 37.8, so a 2-pixel-wide image
                        // becomes 75 pixels wide.
                        Bitmap sample = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.separator_blank);
                        float ratio = displayWidth * 0.035F;
                        int myWidth = (int) (ratio * sample.getWidth()) ;
                        int myHeight = sample.getHeight();
                        // The final false turns off bilinear filtering while scaling.
                        Bitmap bm = Bitmap.createScaledBitmap(sample, myWidth, myHeight, false);
                        cell.imageSeparator1.setImageBitmap(bm);
                        cell.imageSeparator2.setImageBitmap(bm);
                        cell.imageSeparator3.setImageBitmap(bm);
                        cell.imageSeparator4.setImageBitmap(bm);

                        // Values shorter than blanker are left-padded with spaces from aligner to
                        // blanker characters so the labels line up. A val1 of 42 becomes six
                        // spaces followed by 42, and a value of eight or more characters is kept
                        // as it is. aligner must stay at least blanker characters long or
                        // substring throws.
                        String aligner = "                ";
                        int blanker = 8;
                        // The status derived from occ_timestamp decides whether the categories
                        // show and is also passed to every getOccupancyIcon call.
                        String myStatus = MyApp.statusAccordingToAge(myLocalEvent.occ_timestamp);

                        // With status None or all five char fields null, only the message line is
                        // made visible and the time keeps its start - end text. Otherwise the time
                        // line is replaced by occ_timestamp in local time.
                        if (myStatus.equals("None") || (myLocalEvent.char1 == null && myLocalEvent.char2 == null && myLocalEvent.char3 == null && myLocalEvent.char4 == null && myLocalEvent.char5 == null)) {
                            cell.txtMessage.setVisibility(View.VISIBLE);

                        } else {
                            cell.txtTime.setText(Utils.getLocalTimeFromGMT(myLocalEvent.occ_timestamp));

                            String tmp;

                            // Slots 1 to 5 all follow this rule. A slot shows only when its char
                            // field is non-null and non-empty. It then uses its val field as the
                            // label and, together with the char field and the status, to pick its
                            // icon. The val field must be non-null then, because its length is
                            // read.
                            if (myLocalEvent.char1 == null || myLocalEvent.char1.equals("")) {

                            } else {
                                cell.imageCat1.setVisibility(View.VISIBLE);
                                cell.textCat1.setVisibility(View.VISIBLE);
                                tmp = myLocalEvent.val1;
                                if (myLocalEvent.val1.length() < blanker) {
                                    tmp = aligner.substring(0, blanker - myLocalEvent.val1.length()) + myLocalEvent.val1;
                                }
                                cell.textCat1.setText(tmp);
                                cell.imageCat1.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char1, myLocalEvent.val1, myStatus));
                            }

                            if (myLocalEvent.char2 == null || myLocalEvent.char2.equals("")) {

                            } else {
                                cell.imageCat2.setVisibility(View.VISIBLE);
                                cell.textCat2.setVisibility(View.VISIBLE);
                                tmp = myLocalEvent.val2;
                                if (myLocalEvent.val2.length() < blanker) {
                                    tmp = aligner.substring(0, blanker - myLocalEvent.val2.length()) + myLocalEvent.val2;
                                }
                                cell.textCat2.setText(tmp);
                                cell.imageCat2.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char2, myLocalEvent.val2, myStatus));
                            }

                            if (myLocalEvent.char3 == null || myLocalEvent.char3.equals("")) {

                            } else {
                                cell.imageCat3.setVisibility(View.VISIBLE);
                                cell.textCat3.setVisibility(View.VISIBLE);
                                tmp = myLocalEvent.val3;
                                if (myLocalEvent.val3.length() < blanker) {
                                    tmp = aligner.substring(0, blanker - myLocalEvent.val3.length()) + myLocalEvent.val3;
                                }
                                cell.textCat3.setText(tmp);
                                cell.imageCat3.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char3, myLocalEvent.val3, myStatus));
                            }

                            if (myLocalEvent.char4 == null || myLocalEvent.char4.equals("")) {

                            } else {
                                cell.imageCat4.setVisibility(View.VISIBLE);
                                cell.textCat4.setVisibility(View.VISIBLE);
                                tmp = myLocalEvent.val4;
                                if (myLocalEvent.val4.length() < blanker) {
                                    tmp = aligner.substring(0, blanker - myLocalEvent.val4.length()) + myLocalEvent.val4;
                                }
                                cell.textCat4.setText(tmp);
                                cell.imageCat4.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char4, myLocalEvent.val4, myStatus));
                            }


                            if (myLocalEvent.char5 == null || myLocalEvent.char5.equals("")) {

                            } else {
                                cell.imageCat5.setVisibility(View.VISIBLE);
                                cell.textCat5.setVisibility(View.VISIBLE);
                                tmp = myLocalEvent.val5;
                                if (myLocalEvent.val5.length() < blanker) {
                                    tmp = aligner.substring(0, blanker - myLocalEvent.val5.length()) + myLocalEvent.val5;
                                }
                                cell.textCat5.setText(tmp);
                                cell.imageCat5.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char5, myLocalEvent.val5, myStatus));
                            }


                        }


                    }

                }


                // getItem reads filteredData, the list these tagged positions refer to.
                imageInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = Integer.parseInt(v.getTag().toString());
                        Event e = getItem(i);
                        // inviteFriends reads an occupancy row's label from the global event
                        MyApp.setGlobalEvent(e);
                        inviteFriends(e.type, e.getName(), e.start, e.end, e.getMessage());
                    }
                });

                // Opens tf_ticket_purchase_url in whatever app handles ACTION_VIEW. A failure to
                // start it, such as ActivityNotFoundException when nothing can handle the URL, is
                // caught and shown as a toast.
                imageTicketfly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = Integer.parseInt(v.getTag().toString());
                        Event e = getItem(i);
                        String url = e.tf_ticket_purchase_url;
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (Exception e2) {
                            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                // Finds the tapped event by its shown texts instead of by position. findViewById
                // searches only v and its descendants, so txtMessage and txtDescription must sit
                // inside the lowerzone panel.
                rowPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView textMessage = (TextView)v.findViewById(R.id.txtMessage);
                        TextView textDescription = (TextView)v.findViewById(R.id.txtDescription);
                        messageG = ((TextView) v.findViewById(R.id.txtMessage)).getText().toString();
                        descriptionG = ((TextView) v.findViewById(R.id.txtDescription)).getText().toString();


                        if(v.getId() == R.id.imageInvite) {
                            Event e = data.get(findPosition(textMessage.getText().toString(), textDescription.getText().toString()));
                            MyApp.setGlobalEvent(e);
                            inviteFriends(e.type, e.getName(), e.start, e.end, e.getMessage());
                        } else {
                            // findPosition searches data, the full cleaned list, by name and
                            // message. The global event must be set before displayTicketDetail,
                            // which reads it. The hosting activity is finished before the detail
                            // screen starts.
                            MyApp.setGlobalEvent(data.get(findPosition(textMessage.getText().toString(), textDescription.getText().toString())));
                            ((Activity) context).finish();
                            displayTicketDetail();
                        }

                    }
                });

            }
            else {
                // Reached when data is empty or position is past its size; the row is returned
                // without being filled or given listeners.
                Log.e(getClass().getSimpleName(), "ERROR: NO DATA");
            }

            return row;
        }

        @Override
        public int getCount() {
            // A null filteredData counts as an empty list.
            return filteredData != null ? filteredData.size() : 0;
        }

        @Override
        public Event getItem(int position) {
            // Positions index the filtered results, not data.
            return filteredData.get(position);
        }

        /**
         * Reads the event from MyApp.getGlobalEvent, so callers must set it first. Any exception
         * while building the property object is logged and swallowed, and the detail screen still
         * opens. Each call also increments MyApp.interactionIndicator.
         */
        public void displayTicketDetail() {
            try {
                JSONObject props = new JSONObject();
                props.put("User", UserManager.getInstance().currentUser.email);
                props.put("Event", MyApp.getGlobalEvent().getName());
                props.put("Type", MyApp.getGlobalEvent().type);
                props.put("OnGoing", MyApp.getGlobalEvent().is_ongoing);
                props.put("ComingUp", MyApp.getGlobalEvent().is_upcoming);
                props.put("From", "ListView");
            } catch (Exception e) {
                Log.d("Exception", "MapActivity.markerTurn");
                e.printStackTrace();
            }
            MyApp.interactionIndicator++;
            Intent intent = new Intent(context, TicketDetailsComments.class);
            context.startActivity(intent);
        }

        /**
         * Scans data in order and stops at the first event whose name equals description and whose
         * message equals message. With no match it returns 0, so the first event in data is used.
         * Two events with the same name and message always resolve to the earlier one.
         */
        public int findPosition(String message, String description) {
            int retorno = 0;
            boolean flag = false;

            for(int i = 0; i < data.size() && !flag; i++) {
                if(data.get(i).getName().equals(description) && data.get(i).getMessage().equals(message)) {
                    flag = true;
                    retorno = i;
                }
            }
            return retorno;
        }

        /**
         * Maps the known type constants to display labels; types without a mapping, such as
         * Constants.Karaoke, pass through unchanged. For occupancy the label becomes the global
         * event's type_ext and the second line uses Utils.getOccupancyLevelText of it, so MyApp's
         * global event must be set before this runs.
         */
        public void inviteFriends(String type, String name, String start, String end, String message) {
            String localType = type;

            if (type.equals(Constants.FoodTruck)) {
                localType = "Food Truck";
            }
            if (type.equals(Constants.HappyHour)) {
                localType = "Happy Hour";
            }
            if (type.equals(Constants.LiveBand)) {
                localType = "Live Music";
            }
            if (type.equals(Constants.LunchSpecial)) {
                localType = "Food special";
            }
            if (type.equals(Constants.LiveDjs)) {
                localType = "Live DJ";
            }
            if (type.equals(Constants.DramaComedy)) {
                localType = "Comedy shows";
            }

            if (type.equals("santacon")) {
                localType = "SantaCon";
            }

            if (type.equals("occupancy")) {
                localType = MyApp.getGlobalEvent().type_ext;
            }

            String intermediateMessage = localType;
            if (type.equals("occupancy")) {
                intermediateMessage = Utils.getOccupancyLevelText(MyApp.getGlobalEvent().type_ext);
            }
            // The order is header, newline, name, newline, label with start - end, newline,
            // message, then the footer with no separator. For a Happy Hour from 5pm to 7pm the
            // third line reads Happy Hour 5pm - 7pm.
            String shareBody = MyApp.getParameterByField("share_event_header") + "\n" + name + "\n" + intermediateMessage + " " + start + " - " + end + "\n" + message;
            shareBody = shareBody + MyApp.getParameterByField("share_event_footer");

            // The share details reach InviteFriends2 through MyApp static fields rather than
            // intent extras, so they must be set before startActivity.
            MyApp.modeToShare = "shareEvent";
            MyApp.messageToShare = shareBody;
            MyApp.typeToShare = localType;
            MyApp.timeToShare = start + " - " + end;
            MyApp.placeToShare = name;

            Intent intent = new Intent(context, InviteFriends2.class);
            context.startActivity(intent);

            // Built after the invite screen has started; a failure here is only logged and does
            // not affect the share.
            try {
                JSONObject props = new JSONObject();
                props.put("User", UserManager.getInstance().currentUser.email);
                props.put("Event", name);
                props.put("Type", localType);
                props.put("Time", start + " - " + end);
                props.put("From", "ListView");
            } catch (Exception e) {
                Log.d("Exception", "VenueCellArrayAdapter2.inviteFriends");
                e.printStackTrace();
            }
        }

        Filter filter;
        /**
         * One Filter, kept in filter, is returned on every call, so its one worker runs the passes
         * in the order typed. Any state shared between passes lives in the adapter:
         * lastSequenceLength, lastSequence and localEventList.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<Event> filterResultsData = new ArrayList<Event>();
                    Boolean refresh = false;
                    // A query that does not go on from the previous one means characters were
                    // deleted or changed, so the search restarts from the full cleaned list. Without this, the narrowed
                    // localEventList could never grow back.
                    if(lastSequenceLength > charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)) {
                        // For example, typing b and then ba keeps narrowing the b results, while
                        // deleting back to b, or typing c after ba, sets refresh.
                        refresh = true;
                    }

                    // Updated even for an empty query, so clearing the box resets lastSequence to
                    // empty and the next query counts as an extension. That empty pass publishes
                    // data itself, so the next search still narrows from the full list.
                    lastSequenceLength = charSequence.toString().length();
                    lastSequence = charSequence.toString();

                    if(charSequence != null && charSequence.length() != 0) {
                        // A local list: this runs off the UI thread, and getView reads the field,
                        // which only publishResults changes
                        ArrayList<Event> localEventList = ListOfVenues.this.localEventList;
                        if(refresh) {
                            results.values = data;
                            results.count = data.size();
                            localEventList = data;
                        }

                        // An event matches when the upper-cased query occurs in its upper-cased
                        // name, message, start, end or address1. Locale.ENGLISH keeps the case
                        // mapping independent of the device locale.
                        for(int i = 0; i < localEventList.size(); i++) {
                            if(localEventList.get(i).getName().toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    localEventList.get(i).getMessage().toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    localEventList.get(i).start.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    localEventList.get(i).end.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH)) ||
                                    localEventList.get(i).getAddress1().toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))) {
                                Event e = localEventList.get(i);
                                filterResultsData.add(e);
                            }
                        }
                        results.values = filterResultsData;
                        results.count = filterResultsData.size();
                    } else {
                        // An empty query brings back the full cleaned list.
                        results.values = data;
                        results.count = data.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread. Pointing filteredData and the activity's
                    // localEventList at the same list keeps getItem and getView on the same
                    // positions. A null result makes getCount return 0 and leaves localEventList
                    // unchanged.
                    filteredData = (ArrayList<Event>) filterResults.values;

                    if(filteredData != null) {
                        localEventList = filteredData;
                        listVenueCell.invalidate();
                        notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }

        /**
         * Caches one row's child views, stored as the row's tag, so a recycled row skips these
         * findViewById calls.
         */
        private class VenueCell {
            public TextView txtMessage;
            public TextView txtTime;
            public TextView txtDescription;
            public ImageView imageVenue;
            public ImageView imageInvite;
            public ImageView imageTicketfly;
            public TextView textTicketfly;
            public TextView txtDistance;
            public ImageView imageCat1;
            public ImageView imageCat2;
            public ImageView imageCat3;
            public ImageView imageCat4;
            public ImageView imageCat5;
            public TextView textCat1;
            public TextView textCat2;
            public TextView textCat3;
            public TextView textCat4;
            public TextView textCat5;
            public ImageView imageSeparator1;
            public ImageView imageSeparator2;
            public ImageView imageSeparator3;
            public ImageView imageSeparator4;

            public RelativeLayout lowerZone;
        }
    }
}
