/*
 * Lets the user choose which venue categories, occupancy levels and ongoing or upcoming switches
 * are shown, editing the shared static flags in MyApp directly while the screen is open. onCreate
 * loads the stored filters, sizes the layout, decodes the icon bitmaps and snapshots all sixteen
 * flags into arrayStatus. If every flag is on, it then clears the categories and occupancies so
 * the user starts from an empty pick; otherwise it keeps them. Each tap flips one flag, sets
 * updatable and redraws through refreshFilters. Accept stores the flags through MyApp.writeFilters
 * only once something has changed, while the lower zone and the list button put the snapshot back
 * into MyApp before leaving.
 */
package com.raltavel.around;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.thebanterapp.banter.R;

/**
 * All filter state lives in MyApp; the fields here hold only views, the entry snapshot, the change
 * flag and the decoded icons.
 */
public class FilterActivity extends BaseActivity {

    /**
     * Screen height in pixels, set by adjustLayout. adjustIcons reads it to choose the icon set,
     * so it is 0 until adjustLayout has run.
     */
    int height;
    int width;
    ImageView imageFilter,imageMoreScreen,imageListView;
    LinearLayout layLower;
    ListView listVenueCell;
    ImageView imageFilterhhBtn, imageFilterftBtn,imageFilterlbBtn,imageFilterldBtn, imageFilterlsBtn, imageFilterdcBtn, imageFilteromBtn,imageFilterkrBtn,imageFiltertnBtn;
    ImageView imageFilterOcc1Btn, imageFilterOcc2Btn, imageFilterOcc3Btn, imageFilterOcc4Btn, imageFilterOcc5Btn;
    ImageView imageSwitchOngoing, imageSwitchUpcoming;
    ImageView imageBtnAccept;
    /**
     * Entry snapshot of the sixteen MyApp flags in a fixed order: 0-8 are the categories hh, lb,
     * ft, ls, dc, ld, kr, om and tn; 9-13 are occupancies 1 to 5; 14 is ongoing; 15 is upcoming.
     * saveCurrentStatus and restoreStatus must use the same order.
     */
    boolean[] arrayStatus;
    /**
     * Becomes true once any filter has been toggled or showAll has run. Until then Accept is drawn
     * greyed and btnAcceptClicked does nothing.
     */
    boolean updatable;
    /**
     * Nine 'on' icons indexed in refreshFilters order (hh, ls, ft, dc, lb, ld, kr, om, tn), which
     * differs from the arrayStatus order.
     */
    Bitmap[] bmArray;
    /**
     * Matching 'off' icons, using the same slot indices as bmArray.
     */
    Bitmap[] bmArrayOff;
    TextView textOccupancyAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter2);
        // Sized for the sixteen flags that saveCurrentStatus copies.
        arrayStatus = new boolean[16];

        imageFilter = (ImageView)findViewById(R.id.imageFilter);
        imageMoreScreen = (ImageView)findViewById(R.id.imageMoreScreen);
        imageListView = (ImageView)findViewById(R.id.imageListView);
        layLower = (LinearLayout)findViewById(R.id.lowerzone);

        //cuando se clickea en la zona lower, terminamos la activity y nos vamos.
        layLower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the panel discards edits: the flags go back to the entry
                // snapshot, so toggles that were not accepted do not stay in MyApp.
                restoreStatus();
                finish();
            }
        });

        //acá leemos las preferencias
        MyApp.readFilters();

        // All view lookups must finish before adjustLayout and refreshFilters run, because those
        // methods dereference layLower, the button views and imageBtnAccept.
        imageFilterhhBtn = (ImageView)findViewById(R.id.imageFilterhhBtn);
        imageFilterftBtn = (ImageView)findViewById(R.id.imageFilterftBtn);
        imageFilterlbBtn = (ImageView)findViewById(R.id.imageFilterlbBtn);
        imageFilterlsBtn = (ImageView)findViewById(R.id.imageFilterlsBtn);
        imageFilterldBtn = (ImageView)findViewById(R.id.imageFilterldBtn);
        imageFilterdcBtn = (ImageView)findViewById(R.id.imageFilterdcBtn);
        imageFilterkrBtn = (ImageView)findViewById(R.id.imageFilterkrBtn);
        imageFilteromBtn = (ImageView)findViewById(R.id.imageFilteromBtn);
        imageFiltertnBtn = (ImageView)findViewById(R.id.imageFiltertnBtn);
        imageFilterOcc1Btn = (ImageView)findViewById(R.id.imageFilterOcc1Btn);
        imageFilterOcc2Btn = (ImageView)findViewById(R.id.imageFilterOcc2Btn);
        imageFilterOcc3Btn = (ImageView)findViewById(R.id.imageFilterOcc3Btn);
        imageFilterOcc4Btn = (ImageView)findViewById(R.id.imageFilterOcc4Btn);
        imageFilterOcc5Btn = (ImageView)findViewById(R.id.imageFilterOcc5Btn);
        imageSwitchOngoing = (ImageView)findViewById(R.id.ImageSwitchOngoing);
        imageSwitchUpcoming = (ImageView)findViewById(R.id.ImageSwitchUpcoming);
        imageBtnAccept = (ImageView)findViewById(R.id.imageBtnAccept);
        textOccupancyAvailable = (TextView)findViewById(R.id.textOccupancyAvailable);

        //ajustar al tamaño y los iconos según el tamaño del teléfono.
        adjustLayout();
        // adjustIcons must come after adjustLayout because it branches on height, which is still 0
        // before then. Called first, it would always pick the 0.8-scaled icons.
        adjustIcons();

        //mostrar u ocultar el mensaje de ocupancy
        dealWithOccupancyMessage();

        // The snapshot is taken before initializeStatuses may rewrite the flags, so restoreStatus
        // later brings back exactly what readFilters loaded, including the all-on state.
        saveCurrentStatus();
        // If any flag is off, restoreStatus only rewrites the values saved a line above, so
        // nothing changes. If all sixteen are on, the categories and occupancies are cleared for a
        // fresh pick.
        if (!isInitialStatus()){
            restoreStatus();
        }else{
            initializeStatuses();
        }


        //refrescar todos los botones de acuerdo al status...
        refreshFilters();

        // Runs last in onCreate, so the More icon reflects pending notifications each time the
        // screen is created.
        checkNotificationsPending();
    }

    public void checkNotificationsPending(){
        // Fetching the view again keeps this method usable on its own, without relying on the
        // field set in onCreate.
        imageMoreScreen = (ImageView)findViewById(R.id.imageMoreScreen);

        // Chooses the navbar icon variant with the notification marker when MyApp reports pending
        // notifications.
        if (MyApp.notificationsPending()){
            imageMoreScreen.setImageResource(R.drawable.navbarmooffnotif);
        }else{
            imageMoreScreen.setImageResource(R.drawable.navbarmooff);
        }

    }

    public void adjustLayout(){

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        // Decodes one filter icon only to read its height, which is used as the row unit.
        Bitmap bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterhhoff);
        int heightbb = bettered.getHeight();
        // Leaves room for fifteen icon heights above the lower zone. For example, a 1920 px screen
        // with 100 px icons gives 1920 - 1500 = 420 px as the minimum height of the tap-to-close
        // area.
        layLower.setMinimumHeight(height - (int)(15.0f*heightbb));

    }

    public void dealWithOccupancyMessage(){
        // Hidden by default, so an absent or empty 'occupancy_text' parameter shows nothing.
        textOccupancyAvailable.setVisibility(View.GONE);

        String messageOccupancy = MyApp.getParameterByField("occupancy_text");
        // Null and the empty string both count as no message; any other text is shown as it is.
        if (messageOccupancy != null && !messageOccupancy.equals("")){
            //lo mostramos y tb lo updateamos
            textOccupancyAvailable.setVisibility(View.VISIBLE);
            textOccupancyAvailable.setText(messageOccupancy);
        }
    }

    public void initializeStatuses(){
        // Clears all nine category flags and five occupancy flags while keeping both time switches
        // on.
        MyApp.hhStatus = false;
        MyApp.lbStatus = false;
        MyApp.ftStatus = false;
        MyApp.lsStatus = false;
        MyApp.dcStatus = false;
        MyApp.ldStatus = false;
        MyApp.krStatus = false;
        MyApp.omStatus = false;
        MyApp.tnStatus = false;

        MyApp.oc1Status = false;
        MyApp.oc2Status = false;
        MyApp.oc3Status = false;
        MyApp.oc4Status = false;
        MyApp.oc5Status = false;

        MyApp.ongoingFilter = true;
        MyApp.upcomingFilter = true;

        // Nothing has changed yet, so Accept stays greyed until the first toggle.
        updatable = false;
    }

    public boolean isInitialStatus(){
        // True only when all sixteen flags are on; a single false flag in any group makes the
        // result false.
        boolean retorno = (MyApp.hhStatus && MyApp.lbStatus && MyApp.ftStatus && MyApp.lsStatus && MyApp.dcStatus && MyApp.ldStatus);
        retorno = retorno && (MyApp.krStatus && MyApp.omStatus && MyApp.tnStatus);
        retorno = retorno && (MyApp.oc1Status && MyApp.oc2Status && MyApp.oc3Status && MyApp.oc4Status && MyApp.oc5Status);
        retorno = retorno && (MyApp.ongoingFilter && MyApp.upcomingFilter);
        return retorno;
    }

    public void saveCurrentStatus(){
        // The index order here must mirror restoreStatus exactly; a swapped index would move one
        // filter's value into another on restore.
        arrayStatus[0] = MyApp.hhStatus;
        arrayStatus[1] = MyApp.lbStatus;
        arrayStatus[2] = MyApp.ftStatus;
        arrayStatus[3] = MyApp.lsStatus;
        arrayStatus[4] = MyApp.dcStatus;
        arrayStatus[5] = MyApp.ldStatus;
        arrayStatus[6] = MyApp.krStatus;
        arrayStatus[7] = MyApp.omStatus;
        arrayStatus[8] = MyApp.tnStatus;
        arrayStatus[9] = MyApp.oc1Status;
        arrayStatus[10] = MyApp.oc2Status;
        arrayStatus[11] = MyApp.oc3Status;
        arrayStatus[12] = MyApp.oc4Status;
        arrayStatus[13] = MyApp.oc5Status;
        arrayStatus[14] = MyApp.ongoingFilter;
        arrayStatus[15] = MyApp.upcomingFilter;

    }

    public void restoreStatus(){
        // Writes the snapshot back into MyApp. It does not redraw the buttons or reset updatable.
        MyApp.hhStatus = arrayStatus[0];
        MyApp.lbStatus = arrayStatus[1];
        MyApp.ftStatus = arrayStatus[2];
        MyApp.lsStatus = arrayStatus[3];
        MyApp.dcStatus = arrayStatus[4];
        MyApp.ldStatus = arrayStatus[5];
        MyApp.krStatus = arrayStatus[6];
        MyApp.omStatus = arrayStatus[7];
        MyApp.tnStatus = arrayStatus[8];
        MyApp.oc1Status = arrayStatus[9];
        MyApp.oc2Status = arrayStatus[10];
        MyApp.oc3Status = arrayStatus[11];
        MyApp.oc4Status = arrayStatus[12];
        MyApp.oc5Status = arrayStatus[13];
        MyApp.ongoingFilter = arrayStatus[14];
        MyApp.upcomingFilter = arrayStatus[15];
    }

    public void showAll(){
        // Turns every flag on. Because updatable is also set, Accept becomes active and would
        // store this all-on state.
        MyApp.hhStatus = true;
        MyApp.lbStatus = true;
        MyApp.ftStatus = true;
        MyApp.lsStatus = true;
        MyApp.dcStatus = true;
        MyApp.ldStatus = true;
        MyApp.krStatus = true;
        MyApp.omStatus = true;
        MyApp.tnStatus = true;
        MyApp.oc1Status = true;
        MyApp.oc2Status = true;
        MyApp.oc3Status = true;
        MyApp.oc4Status = true;
        MyApp.oc5Status = true;
        MyApp.ongoingFilter = true;
        MyApp.upcomingFilter = true;
        updatable = true;
        refreshFilters();
    }

    public void btnCancelClicked(View v){
        // The cancel button selects everything rather than closing the screen; the result is
        // stored only if Accept follows.
        showAll();
    }

    public void btnAcceptClicked(View v){
        // Ignores taps until a change has been made, matching the greyed Accept icon.
        if (updatable){
            // Stores the flags as they now stand in MyApp; the globalFilter check below runs only
            // after this write.
            MyApp.writeFilters();
            // Nothing selected shows everything, as on entry (isInitialStatus), not nothing.
            if (MyApp.globalFilter == 0) MyApp.globalFilter = 16383;
            // Closing slides this screen out to the right, with no enter animation for the screen
            // underneath.
            finish();
            overridePendingTransition(R.anim.slide_out_right, 0);
        }

    }

    public void filterBtnClicked(View v){
        // Leaves for ChatsOpen without calling restoreStatus, so flags toggled here stay as they
        // are in MyApp.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.push_down_out);
        Intent intent = new Intent(FilterActivity.this, ChatsOpen.class);
        startActivity(intent);
        finish();
    }

    public void moreScreenBtnClicked(View v){
        Intent intent = new Intent(FilterActivity.this, ProfileSettings.class);
        // Starts ProfileSettings with request code 3 and then finishes this activity, also without
        // restoring the snapshot.
        startActivityForResult(intent, 3);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
        finish();
    }

    public void listViewBtnClicked(View v){
        //boton para mostrar la lista de venues
        restoreStatus();
        // The list is rebuilt from MyApp.bounds and stored as the global event list before
        // ListOfVenues starts.
        MyApp.setGlobalEventList(MyApp.filterAndSortOnlyVisibles(MyApp.bounds));
        finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.slide_out_right);
        Intent intent = new Intent(FilterActivity.this, ListOfVenues.class);
        startActivity(intent);
    }

    public void filterhhClicked(View v){
        // Each toggle handler flips one MyApp flag, enables Accept and redraws every button;
        // nothing is stored until Accept.
        MyApp.hhStatus = !MyApp.hhStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterftClicked(View v){
        MyApp.ftStatus = !MyApp.ftStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterlbClicked(View v){
        MyApp.lbStatus = !MyApp.lbStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterlsClicked(View v){
        MyApp.lsStatus = !MyApp.lsStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterdcClicked(View v){
        MyApp.dcStatus = !MyApp.dcStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterldClicked(View v){
        MyApp.ldStatus = !MyApp.ldStatus;
        updatable = true;
        refreshFilters();
    }

    public void filterkrClicked(View v){
        MyApp.krStatus = !MyApp.krStatus;
        updatable = true;
        refreshFilters();
    }

    public void filteromClicked(View v){
        MyApp.omStatus = !MyApp.omStatus;
        updatable = true;
        refreshFilters();
    }

    public void filtertnClicked(View v){
        MyApp.tnStatus = !MyApp.tnStatus;
        updatable = true;
        refreshFilters();
    }

    public void ongoingClicked(View v){
        // The time switches follow the same toggle pattern; both start on after
        // initializeStatuses.
        MyApp.ongoingFilter = !MyApp.ongoingFilter;
        updatable = true;
        refreshFilters();
    }

    public void upcomingClicked(View v){
        MyApp.upcomingFilter = !MyApp.upcomingFilter;
        updatable = true;
        refreshFilters();
    }

    public void filterOcc1Clicked(View v){
        // Occupancy toggles work the same way, but their icons come from drawables rather than
        // from the bitmap arrays.
        MyApp.oc1Status = !MyApp.oc1Status;
        updatable = true;
        refreshFilters();
    }

    public void filterOcc2Clicked(View v){
        MyApp.oc2Status = !MyApp.oc2Status;
        updatable = true;
        refreshFilters();
    }

    public void filterOcc3Clicked(View v){
        MyApp.oc3Status = !MyApp.oc3Status;
        updatable = true;
        refreshFilters();
    }

    public void filterOcc4Clicked(View v){
        MyApp.oc4Status = !MyApp.oc4Status;
        updatable = true;
        refreshFilters();
    }

    public void filterOcc5Clicked(View v){
        MyApp.oc5Status = !MyApp.oc5Status;
        updatable = true;
        refreshFilters();
    }

    public void refreshFilters(){
        // The Accept icon is full colour when updatable and uses the 'g' variant otherwise,
        // mirroring the gate in btnAcceptClicked.
        if (updatable){
            imageBtnAccept.setImageResource(R.drawable.btnfilteraccept);
        }else{
            imageBtnAccept.setImageResource(R.drawable.btnfilteracceptg);
        }

        // The first argument is the bitmap slot, not the arrayStatus index: slot 1 here is ls,
        // while arrayStatus[1] holds lb.
        imageFilterhhBtn.setImageBitmap(getBitmapFromArray(0,MyApp.hhStatus));
        imageFilterlsBtn.setImageBitmap(getBitmapFromArray(1,MyApp.lsStatus));
        imageFilterftBtn.setImageBitmap(getBitmapFromArray(2,MyApp.ftStatus));
        imageFilterdcBtn.setImageBitmap(getBitmapFromArray(3,MyApp.dcStatus));
        // Slot 4 holds the filterlm icons and slot 5 the filterdj icons; they are shown on the lb
        // and ld buttons.
        imageFilterlbBtn.setImageBitmap(getBitmapFromArray(4,MyApp.lbStatus));
        imageFilterldBtn.setImageBitmap(getBitmapFromArray(5,MyApp.ldStatus));
        imageFilterkrBtn.setImageBitmap(getBitmapFromArray(6,MyApp.krStatus));
        imageFilteromBtn.setImageBitmap(getBitmapFromArray(7,MyApp.omStatus));
        imageFiltertnBtn.setImageBitmap(getBitmapFromArray(8,MyApp.tnStatus));

        // Occupancy and switch images are drawable resources, so the small-screen scaling in
        // adjustIcons does not apply to them.
        if (MyApp.oc1Status){
            imageFilterOcc1Btn.setImageResource(R.drawable.pinoc1round);
        }else{
            imageFilterOcc1Btn.setImageResource(R.drawable.pinoc1roundoff);
        }

        if (MyApp.oc2Status){
            imageFilterOcc2Btn.setImageResource(R.drawable.pinoc2round);
        }else{
            imageFilterOcc2Btn.setImageResource(R.drawable.pinoc2roundoff);
        }

        if (MyApp.oc3Status){
            imageFilterOcc3Btn.setImageResource(R.drawable.pinoc3round);
        }else{
            imageFilterOcc3Btn.setImageResource(R.drawable.pinoc3roundoff);
        }

        if (MyApp.oc4Status){
            imageFilterOcc4Btn.setImageResource(R.drawable.pinoc4round);
        }else{
            imageFilterOcc4Btn.setImageResource(R.drawable.pinoc4roundoff);
        }

        if (MyApp.oc5Status){
            imageFilterOcc5Btn.setImageResource(R.drawable.pinoc5round);
        }else{
            imageFilterOcc5Btn.setImageResource(R.drawable.pinoc5roundoff);
        }

        if (MyApp.ongoingFilter){
            imageSwitchOngoing.setImageResource(R.drawable.switchon);
        }else{
            imageSwitchOngoing.setImageResource(R.drawable.switchoff);
        }

        if (MyApp.upcomingFilter){
            imageSwitchUpcoming.setImageResource(R.drawable.switchon);
        }else{
            imageSwitchUpcoming.setImageResource(R.drawable.switchoff);
        }

    }

    /**
     * choice must be 0-8. Both arrays are created by adjustIcons, so this must not run before that
     * method has filled them.
     */
    public Bitmap getBitmapFromArray(int choice, boolean status){
        Bitmap retorno;
        if (status){
            retorno = bmArray[choice];
        }else{
            retorno = bmArrayOff[choice];
        }

        return retorno;
    }

    public void adjustIcons(){
        //obtener los factores de escalamiento.
        //pedir las imágenes.
        bmArray = new Bitmap[9];
        // Both arrays are recreated on each call, replacing any bitmaps decoded earlier.
        bmArrayOff = new Bitmap[9];

        //si es menor a 480, hay que achicar todox
        if (height<480){
            // Screens under 480 px tall get icons at 80% size. For example, a 60x55 icon becomes
            // (int)48.0 x (int)44.0 = 48x44, with fractions truncated toward zero.
            float factor = 0.8f;

            //obtenemos los bitmaps a farandola
            Bitmap bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterhhon);
            // The final false argument asks for unfiltered scaling; the array keeps the scaled
            // result.
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[0] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlson);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[1] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterfton);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[2] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdcon);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[3] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlmon);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[4] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdjon);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[5] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterkron);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[6] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filteromon);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[7] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filtertnon);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArray[8] = bettered;

            //la secuencia de balazos off
            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterhhoff);
            // Off icons are built in the same slot order as the on icons above, so each index
            // pairs the on and off images of one filter.
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[0] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlsoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[1] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterftoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[2] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdcoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[3] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlmoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[4] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdjoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[5] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterkroff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[6] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filteromoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[7] = bettered;

            bettered = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filtertnoff);
            bettered = Bitmap.createScaledBitmap(bettered,(int)(bettered.getWidth()*factor),(int)(bettered.getHeight()*factor),false);
            bmArrayOff[8] = bettered;

        }else{
            //ponemos los normales
            bmArray[0] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterhhon);
            bmArrayOff[0] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterhhoff);

            bmArray[1] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlson);
            bmArrayOff[1] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlsoff);

            bmArray[2] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterfton);
            bmArrayOff[2] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterftoff);

            bmArray[3] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdcon);
            bmArrayOff[3] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdcoff);

            bmArray[4] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlmon);
            bmArrayOff[4] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterlmoff);

            bmArray[5] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdjon);
            bmArrayOff[5] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterdjoff);

            bmArray[6] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterkron);
            bmArrayOff[6] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filterkroff);

            bmArray[7] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filteromon);
            bmArrayOff[7] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filteromoff);

            bmArray[8] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filtertnon);
            bmArrayOff[8] = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.filtertnoff);
        }
    }

    public void checkinClicked(View v){
        //setear el status
        //ir para atrás directamente.
        Communicator.getInstance().setStatus("refreshRequest");
        // Leaves right after posting 'refreshRequest' to the Communicator singleton, without
        // restoring the snapshot.
        finish();
    }

    public void feedBtnClicked(View view) {
        // Opens Feed with request code 2 while this activity stays alive; every other navigation
        // handler here finishes it.
        Intent intent = new Intent(FilterActivity.this, Feed.class);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.push_up_in, 0);
    }
}
