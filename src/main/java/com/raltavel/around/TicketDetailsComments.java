/*
 * Shows the details screen for the event that MyApp holds as its global event. onCreate binds the
 * views, fills the text fields and picks a map pin from the event type and status. When the event
 * carries occupancy data, it also shows up to five padded category labels with icons. If hasMedia
 * is "Y", getMedia posts a request, and handlePostResponse turns the reply into MediaRecords that
 * hold placeholder bitmaps. processS3Downloads then starts a chain of DownloadS3 tasks that share
 * the currentPicToDownload index: each task fetches one image from S3 off the UI thread and starts
 * the next, until proceedAfterMediaDownload hands the list to GalleryImageAdapter. Without media,
 * reduceLayout hides the gallery and gives its height to the upper layout, while the map, browser,
 * call and background-tap paths set the Communicator status to "ticketdetailsOff" and finish.
 */
package com.raltavel.around;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.raltavel.around.array_adapters.FeedCellArrayAdapter2;
import com.raltavel.globals.Constants;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;
import com.raltavel.models.FeedCell;
import com.thebanterapp.banter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PostResponder so the reply to getMedia comes back through handlePostResponse, and
 * ProgressDialogTimeoutListener so the media-search dialog opened in processS3Downloads reports
 * its timeout to dialogDidTimeOut.
 */
public class TicketDetailsComments extends BaseActivity implements PostRequester.PostResponder, BaseActivity.ProgressDialogTimeoutListener {

    /**
     * Starts as an empty Event, but onCreate replaces it with MyApp's global event before any view
     * is filled, and every method below reads that replacement.
     */
    Event myLocalEvent = new Event();
    ListView listFeedCell;
    FeedCellArrayAdapter2 adapter;
    ArrayList<FeedCell> feedCell;
    TextView txtTime;
    TextView txtMessage;
    TextView txtDistance;
    TextView txtDescription;
    TextView txtAddress1;
    TextView txtAddress2;
    TextView txtPhoneNumber;
    TextView txtOpenHours;
    TextView txtOpenHours1;
    TextView txtOpenHours2;
    TextView textPriceLevel;
    ImageView imageYelpStars;
    ImageView imageOccupancy;
    ImageView imageVenue;
    ImageView imageCat1;
    ImageView imageCat2;
    ImageView imageCat3;
    ImageView imageCat4;
    ImageView imageCat5;
    ImageView imageCrawler;
    ImageView imageSeparator1;
    ImageView imageSeparator2;
    ImageView imageSeparator3;
    ImageView imageSeparator4;
    TextView textCat1;
    TextView textCat2;
    TextView textCat3;
    TextView textCat4;
    TextView textCat5;
    // Gallery variables
    private Gallery gallery;
    private int selectedImagePosition = 0;

    /**
     * Full display size, read in onCreate; adjustAddressTopMargin takes its margin step from
     * height.
     */
    int height;
    int width;
    /**
     * Filled by getDimensions with the same display size as width and height; the separator
     * scaling, reduceLayout and the gallery item size all depend on it, so getDimensions must run
     * first.
     */
    int displayWidth;
    int displayHeight;

    /**
     * initiateTimer posts refreshRunnable on this handler after the configured pause.
     */
    private Handler refreshHandler = new Handler();
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
        }
    };
    RelativeLayout upperRelative;
    LinearLayout layUpper;
    RelativeLayout galleryRelative;

    // //////////////////////////////////////////////////////////////////////////////////
    // Media Download //////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////
    int numberOfPicsToDownload;
    int currentPicToDownload;
    /**
     * Built in onCreate with the credentials given there; download_Image uses it together with
     * bucketNameGlobal, which comes from the app parameter "media-bucket".
     */
    TransferManager transferManager;
    String bucketNameGlobal;
    /**
     * Replaced as a whole in handlePostResponse; list positions follow the server's order and are
     * the indices used by the download chain and the gallery.
     */
    ArrayList<MediaRecord> mediaItemsList;
    private GalleryImageAdapter galImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global event is fetched before anything else, because every field filled below reads
        // myLocalEvent.
        myLocalEvent = MyApp.getGlobalEvent();
        // Marks the screen as open; each closing path below sets "ticketdetailsOff" before calling
        // finish.
        Communicator.getInstance().setStatus("ticketdetails");

        setContentView(R.layout.popup_venue2complete);

        Display display = getWindowManager().getDefaultDisplay();
        // Fills displayWidth and displayHeight, which the separator scaling and reduceLayout later
        // in this method need.
        getDimensions();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;


        // ////////////////////////////////////////////////////////////////
        // Initializes s3 /////////////////////////////////////////
        // ////////////////////////////////////////////////////////////////

        AWSCredentials myCredentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY");
        // The transfer manager must exist before any DownloadS3 runs, and that only happens after
        // the getMedia reply arrives.
        transferManager = new TransferManager(myCredentials);

        bucketNameGlobal = MyApp.getParameterByField("media-bucket");

        // ////////////////////////////////////////////////////////////////

        makeAssociations();
        initiateTimer();

        // Users that Utils.authorized rejects for "occupancy" lose both the occupancy and crawler
        // icons.
        if (!Utils.authorized(UserManager.getInstance().currentUser.email, "occupancy")) {
            imageOccupancy.setVisibility(View.GONE);
            imageCrawler.setVisibility(View.GONE);
        }

        feedCell = new ArrayList<FeedCell>();


        txtAddress1.setText(myLocalEvent.getAddress1());
        txtAddress2.setText(myLocalEvent.getAddress2());
        // A second address line that trims to a lone comma is cleared; for example " , " trims to
        // "," and becomes empty.
        if (txtAddress2.getText().toString().trim().equals(",")) {
            txtAddress2.setText("");
        }
        txtPhoneNumber.setText(myLocalEvent.getPhone());

        // The "Open today: " label appears only when the morning hours are non-empty, and
        // afternoon hours equal to the morning hours are cleared so the same range is not shown
        // twice.
        txtOpenHours1.setText(myLocalEvent.getHours("morning"));
        if (txtOpenHours1.getText().toString().equals("")) {
            txtOpenHours.setText("");
        } else {
            txtOpenHours.setText("Open today: ");
        }
        txtOpenHours2.setText(myLocalEvent.getHours("afternoon"));
        if (txtOpenHours2.getText().toString().equals(txtOpenHours1.getText().toString())) {
            txtOpenHours2.setText("");
        }
        txtDescription.setText(myLocalEvent.getName());
        txtTime.setText(myLocalEvent.start + " - " + myLocalEvent.end);
        txtMessage.setText(myLocalEvent.getMessage());

        textPriceLevel.setText(myLocalEvent.getFormattedPriceLevel());

        imageYelpStars.setImageResource(myLocalEvent.getGoogleRating());

        // Calculate distance
        String tempDistance = Double.toString(myLocalEvent.calculateDistanceToUser());
        txtDistance.setText(Utils.parteEntera(tempDistance) + "." + Utils.parteDecimal(tempDistance) + " mi");

        // Each known type below has its own pair of pins: one when Utils.calculateStatus returns 1
        // and one otherwise. These are independent if blocks, so a later match (generic or
        // occupancy) overwrites the image set by an earlier one.
        if (myLocalEvent.type.equals(Constants.FoodTruck)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinftg);
            } else {
                imageVenue.setImageResource(R.drawable.pinft);
            }
        }

        if (myLocalEvent.type.equals(Constants.LiveBand)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinlmg);
            } else {
                imageVenue.setImageResource(R.drawable.pinlm);
            }
        }

        if (myLocalEvent.type.equals(Constants.HappyHour)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinhhg);
            } else {
                imageVenue.setImageResource(R.drawable.pinhh);
            }
        }

        if (myLocalEvent.type.equals(Constants.DramaComedy)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pindcg);
            } else {
                imageVenue.setImageResource(R.drawable.pindc);
            }
        }

        if (myLocalEvent.type.equals(Constants.LunchSpecial)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinlsg);
            } else {
                imageVenue.setImageResource(R.drawable.pinls);
            }
        }

        if (myLocalEvent.type.equals(Constants.LiveDjs)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinldg);
            } else {
                imageVenue.setImageResource(R.drawable.pinld);
            }
        }

        if (myLocalEvent.type.equals(Constants.Karaoke)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinkrg);
            } else {
                imageVenue.setImageResource(R.drawable.pinkr);
            }
        }

        if (myLocalEvent.type.equals(Constants.OpenMic)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinomg);
            } else {
                imageVenue.setImageResource(R.drawable.pinom);
            }
        }

        if (myLocalEvent.type.equals(Constants.TriviaNight)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pintng);
            } else {
                imageVenue.setImageResource(R.drawable.pintn);
            }
        }

        if (myLocalEvent.type.equals("santacon")) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageResource(R.drawable.pinscg);
            } else {
                imageVenue.setImageResource(R.drawable.pinsc);
            }
        }

        // Generic types get a bitmap from MyApp.getGenericIcon, passing 1 or 0 from the same
        // status check; this runs after the fixed types, so it wins if a type also matched above.
        if (MyApp.inGeneric(myLocalEvent.type)) {
            if (Utils.calculateStatus(myLocalEvent) == 1) {
                imageVenue.setImageBitmap(MyApp.getGenericIcon(myLocalEvent.type, 1));
            } else {
                imageVenue.setImageBitmap(MyApp.getGenericIcon(myLocalEvent.type, 0));
            }
        }

        // The pin is looked up once, then looked up again after MyApp.getOccupancySpecialStatus
        // has run on the event, and the second result is what stays on screen.
        if (myLocalEvent.type.equals("occupancy")) {

            int auxResource = MyApp.getOccupancyPic2(myLocalEvent, true);
            imageVenue.setImageResource(auxResource);

            MyApp.getOccupancySpecialStatus(myLocalEvent);

            auxResource = MyApp.getOccupancyPic2(myLocalEvent, true);

            imageVenue.setImageResource(auxResource);


        }

        if (MyApp.withOccupancyInfo(myLocalEvent)) {

            // One separator bitmap is decoded and stretched only in width. For example,
            // displayWidth 1080 gives a scale of 37.8, so a sample 2 pixels wide becomes (int)
            // 75.6 = 75 pixels; the same bitmap is shared by all four separators.
            Bitmap sample = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.separator_blank);
            float scale = displayWidth * 0.035f;
            int myWidth = (int) (sample.getWidth() * scale);
            int myHeight = sample.getHeight();

            Bitmap bm = Bitmap.createScaledBitmap(sample, myWidth, myHeight, false);
            imageSeparator1.setImageBitmap(bm);
            imageSeparator2.setImageBitmap(bm);
            imageSeparator3.setImageBitmap(bm);
            imageSeparator4.setImageBitmap(bm);



            // Short values are left-padded with spaces up to blanker characters
            String aligner = "                ";
            int blanker = 8;

            // The age-based status from MyApp decides both whether the categories show and which
            // icon MyApp.getOccupancyIcon returns for each one.
            String myStatus = MyApp.statusAccordingToAge(myLocalEvent.occ_timestamp);

            String tmp;
            String tmpTr;
            // With status "None", or with all five chars null, only the message is made visible.
            // Otherwise the time line is replaced by the local time of the occupancy reading and
            // each non-empty char slot is shown; chars that are all empty strings take that branch
            // but show no row.
            if (myStatus.equals("None") || (myLocalEvent.char1 == null && myLocalEvent.char2 == null && myLocalEvent.char3 == null && myLocalEvent.char4 == null && myLocalEvent.char5 == null)) {
                txtMessage.setVisibility(View.VISIBLE);
            } else {
                txtTime.setText(Utils.getLocalTimeFromGMT(myLocalEvent.occ_timestamp));

                // Each of the five slots works the same way: the value is translated into the
                // current language, left-padded to eight characters, and paired with an icon built
                // from the char, the value and the status.
                if (myLocalEvent.char1 != null && !myLocalEvent.char1.equals("")) {
                    imageCat1.setVisibility(View.VISIBLE);
                    textCat1.setVisibility(View.VISIBLE);
                    tmpTr = MyApp.directTranslation(myLocalEvent.val1, MyApp.getLanguage());
                    // Padding example: "Busy" has length 4, so aligner.substring(0, 4) adds four
                    // spaces, giving "    Busy". Values of eight or more characters are kept as
                    // they are.
                    if (tmpTr.length() < blanker) {
                        tmp = aligner.substring(0, blanker - tmpTr.length()) + tmpTr;
                    } else {
                        tmp = tmpTr;
                    }

                    textCat1.setText(tmp);
                    imageCat1.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char1, myLocalEvent.val1, myStatus));
                }

                if (myLocalEvent.char2 != null && !myLocalEvent.char2.equals("")) {
                    imageCat2.setVisibility(View.VISIBLE);
                    textCat2.setVisibility(View.VISIBLE);
                    tmpTr = MyApp.directTranslation(myLocalEvent.val2, MyApp.getLanguage());
                    if (tmpTr.length() < blanker) {
                        tmp = aligner.substring(0, blanker - tmpTr.length()) + tmpTr;
                    } else {
                        tmp = tmpTr;
                    }
                    textCat2.setText(tmp);
                    imageCat2.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char2, myLocalEvent.val2, myStatus));
                }

                if (myLocalEvent.char3 != null && !myLocalEvent.char3.equals("")) {
                    imageCat3.setVisibility(View.VISIBLE);
                    textCat3.setVisibility(View.VISIBLE);
                    tmpTr = MyApp.directTranslation(myLocalEvent.val3, MyApp.getLanguage());

                    if (tmpTr.length() < blanker) {
                        tmp = aligner.substring(0, blanker - tmpTr.length()) + tmpTr;
                    } else {
                        tmp = tmpTr;
                    }

                    textCat3.setText(tmp);
                    imageCat3.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char3, myLocalEvent.val3, myStatus));
                }

                if (myLocalEvent.char4 != null && !myLocalEvent.char4.equals("")) {
                    imageCat4.setVisibility(View.VISIBLE);
                    textCat4.setVisibility(View.VISIBLE);
                    tmpTr = MyApp.directTranslation(myLocalEvent.val4, MyApp.getLanguage());
                    if (tmpTr.length() < blanker) {
                        tmp = aligner.substring(0, blanker - tmpTr.length()) + tmpTr;
                    } else {
                        tmp = tmpTr;
                    }

                    textCat4.setText(tmp);
                    imageCat4.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char4, myLocalEvent.val4, myStatus));
                }

                if (myLocalEvent.char5 != null && !myLocalEvent.char5.equals("")) {
                    imageCat5.setVisibility(View.VISIBLE);
                    textCat5.setVisibility(View.VISIBLE);
                    tmpTr = MyApp.directTranslation(myLocalEvent.val5, MyApp.getLanguage());
                    if (tmpTr.length() < blanker) {
                        tmp = aligner.substring(0, blanker - tmpTr.length()) + tmpTr;
                    } else {
                        tmp = tmpTr;
                    }
                    textCat5.setText(tmp);
                    imageCat5.setImageBitmap(MyApp.getOccupancyIcon(myLocalEvent.char5, myLocalEvent.val5, myStatus));
                }


            }
        }


        // Tapping the upper zone closes the details screen.
        layUpper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Communicator.getInstance().setStatus("ticketdetailsOff");
                finish();
            }
        });

        ImageView imageInvite = findViewById(R.id.imageInvite);

        imageInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inviteFriends();
            }
        });

        // hasMedia is upper-cased with Locale.ENGLISH, so "y" counts too; any other value
        // collapses the gallery area instead of fetching media.
        if (myLocalEvent.hasMedia.toUpperCase(Locale.ENGLISH).equals("Y")) {
            getMedia();

        } else {
            reduceLayout();
        }


    }


    /**
     * Fills the gallery with a single record holding the bar_crawl drawable and sets the adapter
     * directly, with no request and no download.
     */
    public void getMediaSimulator() {

        MediaRecord m = new MediaRecord();
        m.imageView = BitmapFactory.decodeResource(getResources(), R.drawable.bar_crawl);
        mediaItemsList = new ArrayList<MediaRecord>();
        mediaItemsList.add(m);

        galImageAdapter = new GalleryImageAdapter(TicketDetailsComments.this, mediaItemsList);
        gallery.setAdapter(galImageAdapter);

    }

    /**
     * Runs when the 30000 ms progress dialog from processS3Downloads times out; it only shows a
     * toast, and nothing here stops the download chain.
     */
    public void dialogDidTimeOut() {
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads the same display size that onCreate reads, but into displayWidth and displayHeight.
     */
    public void getDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        displayWidth = size.x;
        displayHeight = size.y;

    }

    /**
     * Maps the event type to a readable label; types not listed here, such as Karaoke, OpenMic,
     * TriviaNight or generic types, keep the empty label.
     */
    public void inviteFriends() {

        String localType = "";

        if (myLocalEvent.type.equals(Constants.FoodTruck)) {
            localType = "Food Truck";
        }

        if (myLocalEvent.type.equals(Constants.HappyHour)) {
            localType = "Happy Hour";
        }

        if (myLocalEvent.type.equals(Constants.LiveBand)) {
            localType = "Live Music";
        }


        if (myLocalEvent.type.equals(Constants.LunchSpecial)) {
            localType = "Food Special";
        }

        if (myLocalEvent.type.equals(Constants.LiveDjs)) {
            localType = "Live DJ";
        }

        if (myLocalEvent.type.equals(Constants.DramaComedy)) {
            localType = "Drama/Comedy";
        }

        if (myLocalEvent.type.equals("santacon")) {
            localType = "SantaCon";
        }

        // For occupancy events the label is type_ext itself, while the message line below uses
        // Utils.getOccupancyLevelText of that same value.
        if (myLocalEvent.type.equals("occupancy")) {
            localType = myLocalEvent.type_ext;
        }

        String intermediateMessage = localType;

        if (myLocalEvent.type.equals("occupancy")) {
            intermediateMessage = Utils.getOccupancyLevelText(myLocalEvent.type_ext);
        }


        String shareBody = MyApp.getParameterByField("share_event_header");


        // The body is the header parameter, a newline, the name, a newline, "label start - end", a
        // newline and the message; the footer parameter is then appended with no separator.
        shareBody = shareBody + "\n" + myLocalEvent.getName() + "\n" + intermediateMessage + " " + myLocalEvent.start + " - " + myLocalEvent.end + "\n" + myLocalEvent.getMessage();

        shareBody = shareBody + MyApp.getParameterByField("share_event_footer");

        // The share data is handed over through MyApp's static fields, which are all set before
        // InviteFriends2 is started.
        MyApp.modeToShare = "shareEvent";
        MyApp.messageToShare = shareBody;
        MyApp.typeToShare = localType;
        MyApp.timeToShare = myLocalEvent.start + " - " + myLocalEvent.end;
        MyApp.placeToShare = myLocalEvent.getName();

        Intent intent = new Intent(this, InviteFriends2.class);
        startActivity(intent);

        try {

            // Collects user, event, type, time and a "From" of "Details"; any exception is logged
            // and does not undo the started invite screen.
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("User", UserManager.getInstance().currentUser.email);
            eventProperties.put("Event", myLocalEvent.getName());
            eventProperties.put("Type", localType);
            eventProperties.put("Time", myLocalEvent.start + " - " + myLocalEvent.end);
            eventProperties.put("From", "Details");

        } catch (Exception e) {
            Log.d("Exception", "TicketDetails.inviteFriends");
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the first address line is non-empty and not "Not Yet Available". The
     * destination joins both lines, so "12 Main St" and "Springfield" give daddr=12 Main St.
     * Springfield with an empty start point.
     */
    public void getToThere(View v) {

        if (!txtAddress1.getText().toString().equals("") && !txtAddress1.getText().toString().equals("Not Yet Available")) {
            try {
                String url = "http://maps.google.com/maps?saddr=&daddr=" + txtAddress1.getText().toString() + ". " + txtAddress2.getText().toString() + "&mode=driving";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                // Forcing the Maps class makes startActivity throw when that app is missing; the
                // catch then shows the toast and the screen stays open.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);

                Communicator.getInstance().setStatus("ticketdetailsOff");
                finish();
            } catch (Exception e) {
                Toast.makeText(this, "You need Google Maps installed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the event's website URL: an empty URL does nothing, otherwise a browser view is opened
     * and the screen closes, and a failure shows a toast and keeps the screen open.
     */
    public void openYelp(View v) {

        String url = myLocalEvent.getWebsiteURL();
        if (!url.equals("")) {
            try {
                // //////////////////////////////////////////////////////////////////////////////////
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                Communicator.getInstance().setStatus("ticketdetailsOff");
                finish();
                // //////////////////////////////////////////////////////////////////////////////////
            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With a phone number present, this asks for confirmation using the event name; only the
     * positive button reaches call(), and the negative button just dismisses. An empty number
     * shows the noPhone toast instead.
     */
    public void makeCall(View v) {

        if (txtPhoneNumber.getText().toString().length() != 0) {
            // ////////////////////////////////////////////////////////
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getResources().getString(R.string.pleaseConfirm));
                builder.setMessage(getResources().getString(R.string.sureToCall) + txtDescription.getText().toString() + "?");
                builder.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        call();

                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            } catch (Exception e) {
                Log.d("Exception", "TicketDetails.makeCall");
                e.printStackTrace();
            }
            // ////////////////////////////////////////////////////////
        } else {
            Toast.makeText(this, getResources().getString(R.string.noPhone), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission; any failure, such as a
     * refused permission, is caught, shown as a toast and logged, and the screen stays open.
     */
    private void call() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + txtPhoneNumber.getText().toString()));
            startActivity(callIntent);
            Communicator.getInstance().setStatus("ticketdetailsOff");
            finish();

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
            Log.w("Call", e.toString());
        }
    }

    /**
     * Opens Precheckin without finishing, so going back returns to this screen.
     */
    public void occupancyPick(View v) {

        Intent intent = new Intent(this, Precheckin.class);
        startActivity(intent);
    }

    public void crawlerClicked(View v) {
    }

    /**
     * All five category rows start hidden so that onCreate can reveal only the slots that have
     * data.
     */
    public void makeAssociations() {

        txtDescription = findViewById(R.id.txtDescription);
        txtTime = findViewById(R.id.txtTime);
        txtMessage = findViewById(R.id.txtMessage);
        txtDistance = findViewById(R.id.txtDistance);
        imageVenue = findViewById(R.id.imageVenue);
        txtAddress1 = findViewById(R.id.textAddress1);
        txtAddress2 = findViewById(R.id.textAddress2);

        txtPhoneNumber = findViewById(R.id.textPhoneNumber);

        txtOpenHours = findViewById(R.id.textOpenHours);
        txtOpenHours1 = findViewById(R.id.textOpenHours1);
        txtOpenHours2 = findViewById(R.id.textOpenHours2);
        imageYelpStars = findViewById(R.id.imageYelpStars);
        imageOccupancy = findViewById(R.id.imageOccupancy);
        imageCat1 = findViewById(R.id.imageCat1);
        imageCat2 = findViewById(R.id.imageCat2);
        imageCat3 = findViewById(R.id.imageCat3);
        imageCat4 = findViewById(R.id.imageCat4);
        imageCat5 = findViewById(R.id.imageCat5);

        textCat1 = findViewById(R.id.textCat1);
        textCat2 = findViewById(R.id.textCat2);
        textCat3 = findViewById(R.id.textCat3);
        textCat4 = findViewById(R.id.textCat4);
        textCat5 = findViewById(R.id.textCat5);

        imageSeparator1 = findViewById(R.id.imageSeparator1);
        imageSeparator2 = findViewById(R.id.imageSeparator2);
        imageSeparator3 = findViewById(R.id.imageSeparator3);
        imageSeparator4 = findViewById(R.id.imageSeparator4);


        imageCat1.setVisibility(View.GONE);
        imageCat2.setVisibility(View.GONE);
        imageCat3.setVisibility(View.GONE);
        imageCat4.setVisibility(View.GONE);
        imageCat5.setVisibility(View.GONE);
        textCat1.setVisibility(View.GONE);
        textCat2.setVisibility(View.GONE);
        textCat3.setVisibility(View.GONE);
        textCat4.setVisibility(View.GONE);
        textCat5.setVisibility(View.GONE);

        galleryRelative = findViewById(R.id.galleryRelative);
        layUpper = findViewById(R.id.upperzone);
        upperRelative = findViewById(R.id.upperRelative);
        imageCrawler = findViewById(R.id.imageCrawler);
        gallery = findViewById(R.id.galleryCarousel);
        textPriceLevel = findViewById(R.id.textPriceLevel);

    }

    /**
     * Adds 10% of the display height to the first address line's top margin, for example 192
     * pixels when height is 1920; every call adds again on top of the previous margin.
     */
    public void adjustAddressTopMargin() {

        int increment = (int) (height * 0.1f);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtAddress1.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin + increment, params.rightMargin, params.bottomMargin);
        txtAddress1.setLayoutParams(params);

    }

    private void getDrawablesList() {
    }

    /**
     * The gallery height is three quarters of the display width, computed by multiplying before
     * dividing so integer math keeps precision; for example 1080 gives 810. The upper layout grows
     * by that amount and upperRelative gets whatever height of the display is left.
     */
    public void reduceLayout() {

        // Hide all gallery stuff /////////////////////////////////////////////////////////////
        int galleryHeight = displayWidth * 600 / 800;

        layUpper.getLayoutParams().height = layUpper.getLayoutParams().height + galleryHeight;

        upperRelative.getLayoutParams().height = displayHeight - layUpper.getLayoutParams().height;

        layUpper.invalidate();
        upperRelative.invalidate();

        galleryRelative.setVisibility(View.GONE);

        // Hide all gallery stuff /////////////////////////////////////////////////////////////
    }

    /**
     * Uses a default of 3000 ms, replaced by the "pause_between" parameter in seconds when it is
     * numeric, so "5" gives 5000; removeCallbacks runs first so repeated calls never stack pending
     * posts.
     */
    public void initiateTimer() {
        int interval = 3000;

        String sInterval = MyApp.getParameterByField("pause_between");
        if (Utils.isNumeric(sInterval)) {
            interval = Integer.parseInt(sInterval) * 1000;
        }
        refreshHandler.removeCallbacks(refreshRunnable);

        refreshHandler.postDelayed(refreshRunnable, interval);

    }

    /**
     * Sends scene_id as a string under the "getmediaforScene" tag; the reply arrives through the
     * JSONObject version of handlePostResponse. Only the put can raise JSONException here, and
     * that case is only printed.
     */
    public void getMedia() {

        JSONObject jsonToSend = new JSONObject();

        try {
            jsonToSend.put("scene_id", Integer.toString(myLocalEvent.scene_id));

            PostRequester pRequest = new PostRequester("get_media_for_scene", jsonToSend, true, this, "getmediaforScene");
            pRequest.AsyncPOSTgetMedia();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignores a null result and acts only when "response" equals "ok" in any case. Each list entry
     * becomes a MediaRecord with its index as order and a blank separator bitmap as a placeholder.
     * An exception mid-loop leaves a partly filled list and starts no downloads.
     */
    @SuppressLint("NewApi")
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

        if (result != null) {

            JSONObject returnedJson = result;
            try {
                String retorno = returnedJson.getString("response");

                if (retorno.toLowerCase().equals("ok")) {

                    JSONArray jA = new JSONArray(returnedJson.getJSONArray("list").toString());

                    mediaItemsList = new ArrayList<MediaRecord>();

                    for (int i = 0; i < jA.length(); i++) {


                        MediaRecord mR = new MediaRecord(jA.getJSONObject(i));
                        mR.setOrder(i);
                        mR.imageView = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.separator_blank);

                        mediaItemsList.add(mR);
                    }

                    if (mediaItemsList.size() > 0) { // An empty list leaves the gallery empty
                        processS3Downloads();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies delivered as plain strings are ignored.
     */
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
    }

    /**
     * Requires a non-empty list because it reads entry 0; handlePostResponse only calls it after
     * checking that. It resets the counters, opens a non-cancelable dialog with a 30000 ms timeout
     * and starts the first download task.
     */
    public void processS3Downloads() {

        numberOfPicsToDownload = mediaItemsList.size();
        currentPicToDownload = 0;
        ImageView iMV = new ImageView(MyApp.getContext());
        iMV.setImageBitmap(mediaItemsList.get(0).imageView);

        showProgressDialog("Please wait", "Searching media", false, 30000, this);

        new DownloadS3().execute(mediaItemsList.get(0));
    }

    /**
     * Runs after the last download task; it dismisses the dialog and binds a new adapter over the
     * same list, which now holds the downloaded bitmaps.
     */
    public void proceedAfterMediaDownload() {

        dismissProgressDialog();

        galImageAdapter = new GalleryImageAdapter(TicketDetailsComments.this, mediaItemsList);
        gallery.setAdapter(galImageAdapter);
        gallery.invalidate();
        galImageAdapter.notifyDataSetChanged();


    }

    /**
     * Serves each record's bitmap as an ImageView in the gallery; the count is the list size,
     * while getItem returns null and getItemId returns 0 for every position.
     */
    public class GalleryImageAdapter extends BaseAdapter {

        private ArrayList<MediaRecord> plotsImages;
        private Activity context;
        private ImageView imageView;
        private ViewHolder holder;

        public GalleryImageAdapter(Activity context, ArrayList<MediaRecord> plots) {
            super();
            this.context = context;
            this.plotsImages = plots;
        }

        public int getCount() {
            return plotsImages.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new ImageView gets a holder stored as its tag, and a recycled view gets its holder
         * back from that tag. Width and height both work out to three quarters of the display
         * width, so 1080 gives an 810 by 810 item.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                holder = new ViewHolder();

                imageView = new ImageView(this.context);
                imageView.setPadding(3, 0, 3, 3);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                convertView = imageView;
                holder.imageView = imageView;

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imageView.setImageBitmap(plotsImages.get(position).imageView);
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageView.setLayoutParams(new Gallery.LayoutParams(displayWidth * 600 / 800, (int) (displayWidth * 0.75)));

            return imageView;

        }

        private class ViewHolder {
            ImageView imageView;
        }

    }

    /**
     * Fetches one record per task: the bitmap is loaded in doInBackground, and onPostExecute on
     * the UI thread stores it at currentPicToDownload rather than through mR. Because each task
     * starts the next only when it finishes, that index always matches the record being fetched.
     */
    public class DownloadS3 extends AsyncTask<MediaRecord, Void, Bitmap> {

        MediaRecord mR = null;

        @Override
        protected Bitmap doInBackground(MediaRecord... imageViews) {

            mR = imageViews[0];
            return download_Image(mR.linkToS3);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (result != null) {
                mediaItemsList.get(currentPicToDownload).imageView = result;
            } else {
                // A failed or undecodable download falls back to the userimage drawable, so each
                // gallery slot still shows a bitmap.
                mediaItemsList.get(currentPicToDownload).imageView = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.userimage);
            }

            currentPicToDownload = currentPicToDownload + 1;

            if (currentPicToDownload < numberOfPicsToDownload) {
                new DownloadS3().execute(mediaItemsList.get(currentPicToDownload));
            } else {
                proceedAfterMediaDownload();
            }
        }

        /**
         * Every image is written to the same "myFile" under external storage and overwritten by
         * the next one, which works because the tasks run one after another. The loop polls isDone
         * until the transfer ends, and then the file is decoded.
         */
        private Bitmap download_Image(String link) {

            String bucket_name = bucketNameGlobal;
            String key = link;

            Bitmap myBitmap = null;

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "myFile");

            try {
                Download download = transferManager.download(bucket_name, key, file);
                while (!download.isDone()) {
                }
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            } catch (Exception e) {

                e.printStackTrace();
            }

            return myBitmap;
        }

    }

    /**
     * Holds one media item; the field named imageView holds a Bitmap, first a placeholder and then
     * the downloaded image.
     */
    public class MediaRecord {
        String message;
        String linkToS3;
        String timestamp;
        int order;
        Bitmap imageView;

        public MediaRecord() {

            message = "";
            linkToS3 = "";
            timestamp = "";
            order = 0;
            imageView = null;

        }

        /**
         * Each field is read in its own try block, so a missing "message" does not stop the
         * picture fields. Both linkToS3 and timestamp come from "picture", and a field whose read
         * fails stays null because this constructor sets no defaults.
         */
        public MediaRecord(JSONObject jO) {

            try {
                message = jO.getString("message");

            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            try {
                linkToS3 = parse(jO.getString("picture"), "picture");
            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            try {
                timestamp = parse(jO.getString("picture"), "timestamp");
            } catch (JSONException jE) {
                jE.printStackTrace();
            }

        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String parse(String s, String mode) {
            String retorno = "";

            if (mode.equals("picture")) {
                if (s.substring(0, 2).toLowerCase().equals("s3")) {
                    int i = s.indexOf("file:");
                    retorno = s.substring(i + 5);
                }
            }

            // Timestamp mode first derives the key through picture mode, so a value not starting
            // with "s3" gives an empty key and therefore an empty timestamp.
            if (mode.equals("timestamp")) {

                String fileName = parse(s, "picture");
                int i = fileName.indexOf("sc");

                if (i >= 14) {
                    // The timestamp is the 8 characters ending 6 before the first "sc" in the key.
                    // With "sc" at index 20 this returns characters 6 to 13. A key without "sc",
                    // or with it before index 14, gives an empty string.
                    retorno = fileName.substring(i - 14, i - 6);
                }
            }

            return retorno;
        }

    }
}
