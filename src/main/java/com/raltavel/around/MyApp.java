/*
 * Android Application subclass that holds app-wide static state: the event lists, the packed map
 * filters, the server parameter list and the icon caches built from that list. Events are filtered
 * against the type and occupancy flags and the map bounds, then sorted by distance for display.
 * Parameters are grouped into generic event types and occupancy categories, which are written to
 * SharedPreferences. Their images are then downloaded one at a time by chained AsyncTasks, each
 * finished task starting the next one. When a chain ends, its continue method advances to the next
 * type or category, or records the refresh parameter and notifies the registered listeners, after
 * which the initialize methods decode the stored Base64 images into Bitmaps.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.raltavel.globals.Constants;
import com.raltavel.managers.UserManager;
import com.raltavel.models.Event;
import com.raltavel.models.EventOccupancy;
import com.raltavel.models.EventOccupancyPlus;
import com.raltavel.models.GenericEvent;
import com.raltavel.models.GooglePlace;
import com.raltavel.models.OccupancyPlus;
import com.raltavel.models.Parameters;
import com.raltavel.models.SupportedArea;
import com.raltavel.models.Tile;
import com.raltavel.models.Tiles;
import com.raltavel.models.User;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.thebanterapp.banter.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Keeps its state in static fields so any screen can reach it through MyApp without holding the
 * instance; most methods assume globalContext, globalListParameters and the lists derived from it
 * are already filled.
 */
public class MyApp extends MyApp2 {

    /**
     * Set in onCreate and replaceable by setContext; every SharedPreferences access, resource
     * decode and credentials setup here goes through it, so static helpers fail if called before
     * the application is created.
     */
    private static Context globalContext;
    private static Event globalEvent;
    /**
     * Working event list that callers may replace; updateGlobalwithOccupancy keeps its type_ext in
     * step with the occupancy data.
     */
    public static ArrayList<Event> globalEventList = new ArrayList<Event>();
    /**
     * Reference event list: filterAndSortOnlyVisibles and setGlobalEventById read from this one,
     * not from globalEventList.
     */
    public static ArrayList<Event> globalEventListUntouchable = new ArrayList<Event>();
    /**
     * Occupancy records matched to events by event_id; getOccupancyPic and
     * getOccupancyPlusFromList search it linearly.
     */
    private static ArrayList<EventOccupancyPlus> globalOccupancyList = new ArrayList<EventOccupancyPlus>();
    public static ArrayList<GenericEvent> globalListEventTypes;
    public static ArrayList<OccupancyPlus> globalListOccupancyPlus;
    public static ArrayList<SupportedArea> globalListSupportedAreas;
    public static Tiles currentTiles;
    public static LatLngBounds bounds;
    /**
     * Packed form of the fourteen type and occupancy flags below; readFilters unpacks it and
     * writeFilters rebuilds it. 16383 has all fourteen bits from 8192 down to 1 set, so reading
     * the initial value leaves every flag true.
     */
    public static int globalFilter = 16383;
    public static boolean oc1Status = true;
    public static boolean oc2Status = true;
    public static boolean oc3Status = true;
    public static boolean oc4Status = true;
    public static boolean oc5Status = true;
    public static boolean hhStatus = true;
    public static boolean ftStatus = true;
    public static boolean lbStatus = true;
    public static boolean lsStatus = true;
    public static boolean dcStatus = true;
    public static boolean ldStatus = true;
    public static boolean krStatus = true;
    public static boolean omStatus = true;
    public static boolean tnStatus = true;
    /**
     * ongoingFilter and upcomingFilter are not packed into globalFilter; they gate non-occupancy
     * events by Utils.calculateStatus in filterAndSortOnlyVisibles.
     */
    public static boolean ongoingFilter = true;
    public static boolean upcomingFilter = true;
    public static ArrayList<Parameters> globalListParameters;
    public static boolean tempForOccupancy;
    public static String layoutConfig;
    public static String lowerConfig;
    public static ArrayList<GenericIcon> genericIcons;
    public static int interactionIndicator = 0;
    /**
     * Observers told when the generic event types have all been stored; filled by addListener and
     * called by notifyListeners.
     */
    private static ArrayList<StoredTypes> listeners = new ArrayList<StoredTypes>();
    private static ArrayList<StoredOccMeta> listenersOcc = new ArrayList<StoredOccMeta>();
    public static ArrayList<String> genericNames = new ArrayList<String>();
    /**
     * Cursor into globalListEventTypes for the sequential store-and-download chain;
     * continueAfterStoringPix advances it.
     */
    public static int genericEventsIndex;
    /**
     * Cursor into globalListOccupancyPlus for the occupancy image chain;
     * continueAfterStoringOccImages advances it.
     */
    public static int occupancyPlusIndex;
    public static Location cameraLocation;
    public static String modeToShare;
    public static String typeToShare;
    public static String messageToShare;
    public static String placeToShare;
    public static String timeToShare;
    public static boolean fromSettings = true;
    public static Location currentSceneLocation;
    /**
     * Invitee entries, persisted as one comma-joined string by saveAlreadyInvited and rebuilt
     * without duplicates by loadAlreadyInvited.
     */
    public static ArrayList<String> alreadyInvited = new ArrayList<String>();
    public static int selectedEventId = 0;
    public static int selectedSceneId = 0;
    public static Location tempLocation;
    public static String dialogHeader = "";
    public static String chosenTab = "history";
    public static CognitoCachingCredentialsProvider credentialsProvider;
    public static String globaError;
    public static boolean updatable;
    public static boolean[][] statusesMatrix;
    public static Typeface typefaceGothic;
    public static boolean anonymous;
    public static GooglePlace globalNewSceneTemp;
    public static File outputFileName;
    public static File treatedPicFile;
    public static String unsupportedArea = "";
    public static String commentText;
    public static ArrayList<CheckIn.PlacesItems> placesAround;
    public static ArrayList<User.Friend> globalListOfFriends;
    public static boolean forInitialCheckin = false;
    /**
     * Corners of the box that inBox(Location) tests: currentBoxLoc11 is read as the upper-left
     * (largest latitude, smallest longitude) and currentBoxLoc22 as the lower-right.
     */
    public static Location currentBoxLoc11;
    public static Location currentBoxLoc22;
    public static boolean checkinKickedOut;


    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context first so every static helper that reads preferences or
        // resources has a context from app start; typefaceGothic is only loaded through
        // setContext.
        globalContext = getApplicationContext();


    }

    public static void flushMixpanel() {


    }

    public static void setMixpanel() {


    }

//This method is used to set the globalEvent

    public static void setGlobalEvent(Event e) {
        globalEvent = e;
    }

    /**
     * Scans the whole untouchable list, so when several events share the id the last one wins;
     * with no match, globalEvent keeps its previous value.
     */
    public static void setGlobalEventById(int id) {
        for (int i = 0; i < globalEventListUntouchable.size(); i++) {
            if (globalEventListUntouchable.get(i).event_id == id) {
                globalEvent = globalEventListUntouchable.get(i);
            }
        }
    }

    //This method is used to retrieve the globalEvent

    public static Event getGlobalEvent() {
        return globalEvent;
    }

    public static ArrayList<EventOccupancyPlus> getGlobalOccupancyList() {
        return globalOccupancyList;
    }

//This method is used to set the globalEventList

    public static void setGlobalEventList(ArrayList<Event> le) {
        // Stores the caller's reference, so later changes the caller makes to that list show up
        // here as well.
        globalEventList = le;
    }

    //This method is used to set the globalEventListUntouchable

    public static void setGlobalEventListUntouchable(ArrayList<Event> le) {
        globalEventListUntouchable = le;
    }


    public static void setGlobalOccupancyList(ArrayList<EventOccupancyPlus> le) {
        globalOccupancyList = le;
    }

    //This method is used to retrieve the globalEventList

    public static ArrayList<Event> getGlobalEventList() {
        return globalEventList;
    }

//This method is used to retrieve the globalEventListUntouchable

    public static ArrayList<Event> getGlobalEventListUntouchable() {
        return globalEventListUntouchable;
    }

    /**
     * Replaces the shared context and loads the gothic font from assets through it; the font load
     * reads the new context via getContext, so the assignment has to come first.
     */
    public static void setContext(Context c) {
        globalContext = c;
        typefaceGothic = Typeface.createFromAsset(MyApp.getContext().getAssets(),"fonts/gothic.ttf");
    }

    public static Context getContext() {
        return globalContext;
    }

    /**
     * For every occupancy record, copies its type_ext onto every event with the same event_id in
     * both lists; the cost grows with occupancy count times list sizes. Events without an
     * occupancy record keep their type_ext.
     */
    public static void updateGlobalwithOccupancy() {

        for (int i = 0; i < getGlobalOccupancyList().size(); i++) {
            for (int j = 0; j < getGlobalEventListUntouchable().size(); j++) {
                if (getGlobalEventListUntouchable().get(j).event_id == getGlobalOccupancyList().get(i).event_id) {

                    getGlobalEventListUntouchable().get(j).type_ext = getGlobalOccupancyList().get(i).type_ext;
                }
            }

            for (int h = 0; h < getGlobalEventList().size(); h++) {
                if (getGlobalEventList().get(h).event_id == getGlobalOccupancyList().get(i).event_id) {

                    getGlobalEventList().get(h).type_ext = getGlobalOccupancyList().get(i).type_ext;
                }
            }
        }
    }

    private static void updateGlobalEventList(EventOccupancy eO) {

        for (int i = 0; i < globalEventList.size(); i++) {
            if (globalEventList.get(i).event_id == eO.event_id) {
                globalEventList.get(i).type_ext = eO.type_ext;
            }
        }
    }

    private static void updateGlobalEventListUntouch(EventOccupancy eO) {

        for (int i = 0; i < globalEventListUntouchable.size(); i++) {
            if (globalEventListUntouchable.get(i).event_id == eO.event_id) {
                globalEventListUntouchable.get(i).type_ext = eO.type_ext;
            }
        }
    }

    /**
     * Returns the events from the untouchable list that pass the type and occupancy filters and
     * lie inside bounds, and for non-occupancy types also pass the status filter, ordered by
     * ascending distance to the user. A null list yields an empty result; bounds must be non-null.
     */
    public static ArrayList<Event> filterAndSortOnlyVisibles(LatLngBounds bounds) {
        ArrayList<Event> activeEvents = getGlobalEventListUntouchable();
        ArrayList<Event> auxList;
        auxList = new ArrayList<Event>();
        ArrayList<Event> activeEventsAux;
        activeEventsAux = new ArrayList<Event>();
        if (activeEvents != null) {
//Fill activeEventsAux with the events whose type passes the filters
            for (int h = 0; h < activeEvents.size(); h++) {
                if (activeEvents.get(h).type.equals(Constants.FoodTruck) && ftStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.HappyHour) && hhStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if ((activeEvents.get(h).type.equals(Constants.LiveBand) || activeEvents.get(h).type.equals(Constants.LiveBandOld)) && lbStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.LunchSpecial) && lsStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.DramaComedy) && dcStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.LiveDjs) && ldStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.Karaoke) && krStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.OpenMic) && omStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals(Constants.TriviaNight) && tnStatus) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                // santacon events bypass the type flags, and types registered through
                // initializeGeneric are kept regardless of any flag.
                if (activeEvents.get(h).type.equals("santacon")) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (inGeneric(activeEvents.get(h).type)) {
                    activeEventsAux.add(activeEvents.get(h));
                }
                if (activeEvents.get(h).type.equals("occupancy") && !occFiltered(activeEvents.get(h))) {
                    activeEventsAux.add(activeEvents.get(h));
                } else if (activeEvents.get(h).type.equals("occupancy") && withOccupancyInfo(activeEvents.get(h)) && !occFiltered(activeEvents.get(h)) && getOccupancySpecialStatus(activeEvents.get(h)).contains("O")) {
                    activeEventsAux.add(activeEvents.get(h));
                }
            }


            for (int i = 0; i < activeEventsAux.size(); i++) {


                Event e = activeEventsAux.get(i);
                // Each candidate needs a location; its distance is computed and cached on the
                // event here and used as the sort key below.
                LatLng markerPoint = new LatLng(e.getLocation().getLatitude(), e.getLocation().getLongitude());
                e.distance_to_user = (float) e.calculateDistanceToUser();

                int j = 0;
                boolean inserted = false;
                boolean inView = false;
                boolean showit = false;

                inView = bounds.contains(markerPoint);

                // The type test is repeated so that showit only becomes true for events that pass
                // the same filters again; being in view alone is not enough.
                if (   (e.type.equals(Constants.FoodTruck) && ftStatus)
                        || (e.type.equals(Constants.HappyHour) && hhStatus)
                        || ((e.type.equals(Constants.LiveBand) || e.type.equals(Constants.LiveBandOld)) && lbStatus)
                        || (e.type.equals(Constants.LunchSpecial) && lsStatus)
                        || (e.type.equals(Constants.DramaComedy) && dcStatus)
                        || (e.type.equals(Constants.LiveDjs) && ldStatus)
                        || (e.type.equals(Constants.Karaoke) && krStatus)
                        || (e.type.equals(Constants.OpenMic) && omStatus)
                        || (e.type.equals(Constants.TriviaNight) && tnStatus)
                        || (e.type.equals("santacon"))
                        || (inGeneric(e.type))
                        || (e.type.equals("occupancy") && !occFiltered(e))
                        || (e.type.equals("occupancy") && !occFiltered(e) && withOccupancyInfo(e) && getOccupancySpecialStatus(e).contains("O"))
                        ) {

                    if (inView) {
                        showit = true;
                    }
                    // Occupancy events skip the time check: a non-occupancy event with
                    // calculateStatus 1 needs upcomingFilter, with 2 needs ongoingFilter, and any
                    // other status hides it.
                    if (!e.type.equals("occupancy")) {

                        if (!((Utils.calculateStatus(e) == 1 && upcomingFilter)
                                || (Utils.calculateStatus(e) == 2 && ongoingFilter))) {
                            showit = false;
                        }
                    }
                }


                // Insertion sort by distance_to_user. Example: list distances [100, 300], new
                // event 200: j=0 is not last and 200 > 100; j=1 is last and 200 <= 300, so it is
                // inserted at 1 giving [100, 200, 300]. A new 400 reaches the last slot, fails the
                // test and is appended. Ties go before the existing equal entry.
                if  (showit == true) {
                    if (auxList.size() == 0) {
                        auxList.add(e);
                    } else {
                        while (j < auxList.size() && !inserted) {
                            if (j == auxList.size() - 1) {
                                if (e.distance_to_user <= auxList.get(j).distance_to_user) {
                                    auxList.add(j, e);
                                } else {
                                    auxList.add(e);
                                }
                                inserted = true;
                            } else if (e.distance_to_user <= auxList.get(j).distance_to_user) {
                                auxList.add(j, e);
                                inserted = true;
                            }
                            j++;
                        }
                    }
                }
            }

        }
        return auxList;
    }


// This utility is used to read the distinct filter statuses from the global Int used for persistent storing

    public static void readFilters() {

        // 8192 is the highest of the fourteen bits used; for example globalFilter 8193 sets
        // hhStatus and oc5Status and clears the other twelve flags.
        hhStatus = (globalFilter & 8192) != 0;
        ftStatus = (globalFilter & 4096) != 0;
        lbStatus = (globalFilter & 2048) != 0;
        lsStatus = (globalFilter & 1024) != 0;
        dcStatus = (globalFilter & 512) != 0;
        ldStatus = (globalFilter & 256) != 0;
        krStatus = (globalFilter & 128) != 0;
        omStatus = (globalFilter & 64) != 0;
        tnStatus = (globalFilter & 32) != 0;
        oc1Status = (globalFilter & 16) != 0;
        oc2Status = (globalFilter & 8) != 0;
        oc3Status = (globalFilter & 4) != 0;
        oc4Status = (globalFilter & 2) != 0;
        oc5Status = (globalFilter & 1) != 0;
    }

    // This utility is used to write the filters from distinct status into a global Int for persistent storing

    public static void writeFilters() {

        // Exact inverse of readFilters: each true flag contributes its bit, so with only ftStatus
        // and oc1Status true the result is 4096 | 16 = 4112. Call it after changing flags and
        // before persisting globalFilter.
        int retorno =
                            (hhStatus ? 8192 : 0) |
                            (ftStatus ? 4096 : 0) |
                            (lbStatus ? 2048 : 0) |
                            (lsStatus ? 1024 : 0) |
                            (dcStatus ? 512 : 0) |
                            (ldStatus ? 256 : 0) |
                            (krStatus ? 128 : 0) |
                            (omStatus ? 64 : 0) |
                            (tnStatus ? 32 : 0) |
                            (oc1Status ? 16 : 0) |
                            (oc2Status ? 8 : 0) |
                            (oc3Status ? 4 : 0) |
                            (oc4Status ? 2 : 0) |
                            (oc5Status ? 1 : 0);
        globalFilter = retorno;    }


    /**
     * Finds the event's occupancy value by checking char slots 1 to 5, a later slot named
     * occupancy (any case) overriding an earlier one. The value is mapped to a level by
     * translate_from_legacy and the event counts as filtered when that level's flag is false;
     * level "0" is never filtered.
     */
    public static boolean occFiltered(Event e) {
        boolean retorno = false;
        String occValue = "";

        if (e.char1.toLowerCase().equals("occupancy")) {
            occValue = e.val1;
        }
        if (e.char2.toLowerCase().equals("occupancy")) {
            occValue = e.val2;
        }
        if (e.char3.toLowerCase().equals("occupancy")) {
            occValue = e.val3;
        }
        if (e.char4.toLowerCase().equals("occupancy")) {
            occValue = e.val4;
        }
        if (e.char5.toLowerCase().equals("occupancy")) {
            occValue = e.val5;

        }


        if (translate_from_legacy(occValue).equals("1") && oc1Status == false) {
            retorno = true;
        }
        if (translate_from_legacy(occValue).equals("2") && oc2Status == false) {
            retorno = true;
        }
        if (translate_from_legacy(occValue).equals("3") && oc3Status == false) {
            retorno = true;
        }
        if (translate_from_legacy(occValue).equals("4") && oc4Status == false) {
            retorno = true;
        }
        if (translate_from_legacy(occValue).equals("5") && oc5Status == false) {
            retorno = true;
        }
        return retorno;
    }


    /**
     * Returns every parameter with this exact name, in list order; globalListParameters must
     * already be loaded.
     */
    public static ArrayList<Parameters> getParameterbyName(String n) {
        ArrayList<Parameters> auxList = new ArrayList<Parameters>();
        for (int i = 0; i < globalListParameters.size(); i++) {
            if (globalListParameters.get(i).name.equals(n)) {
                auxList.add(globalListParameters.get(i));
            }
        }
        return auxList;
    }


    /**
     * Looks up a parameter value by field, trying the localized key first: for Spanish, f is
     * searched as f + "_es" and then as plain f; for English only f is used. Returns "" when
     * nothing matches or the list is not loaded; the first match in list order wins.
     */
    public static String getParameterByField(String f) {
        String retorno = "";
        int i = 0;
        boolean end = false;
        String element;
        String ln = getLanguage();
        if (ln.equals("") || ln.equals("en")) {
            element = f;
        } else {
            element = f + "_" + getLanguage();
        }




        if (globalListParameters != null) {
            while (i < globalListParameters.size() && !end) {

                if (globalListParameters.get(i).field.equals(element)) {
                    end = true;
                    retorno = globalListParameters.get(i).value;
                    Log.d("ParameterFound", "Element:" + element);
                }
                i++;
            }

            // getLanguage never returns an empty string, so this fallback pass runs on every miss
            // of the first pass.
            if (!end && !getLanguage().equals("")) {
                element = f;
                i = 0;
                while (i < globalListParameters.size() && !end) {

                    if (globalListParameters.get(i).field.equals(element)) {
                        end = true;
                        retorno = globalListParameters.get(i).value;
                        Log.d("ParameterFound", "Element:" + element);
                    }
                    i++;
                }

            }


        }

        return retorno;


    }

    /**
     * Returns "es" for a Spanish default locale and "en" for any other, e.g. "es_MX" gives "es"
     * and "fr_FR" gives "en". Only the first two characters of the locale string are looked at.
     */
    public static String getLanguage() {
        String retorno = Locale.getDefault().toString();  //2 letters for language, underscore, 2 letters for country
        if (retorno.length() > 1) {
            retorno = retorno.substring(0, 2);
        }
        if (!retorno.equals("es")) {
            retorno = "en";
        }
        return retorno;
    }


    /**
     * Rebuilds globalListEventTypes from parameters whose name contains "generic". They are walked
     * in index order and grouped by name: whenever the name changes, the event built so far is
     * closed and a new one started, and the field, compared case-insensitively, selects which
     * property takes the value. Grouping relies on parameters of one name being adjacent after
     * sortedGenericOnly.
     */
    public static void extractGenericFromParameters() {
        String previous = "";
        GenericEvent gE = new GenericEvent();
        globalListEventTypes = new ArrayList<GenericEvent>();
        ArrayList<Parameters> onlyGenericParameters;
        onlyGenericParameters = sortedGenericOnly("generic");
        Parameters p;
        for (int i = 0; i < onlyGenericParameters.size(); i++) {
            if (onlyGenericParameters.get(i).name.contains("generic")) {
                p = new Parameters();
                p = onlyGenericParameters.get(i);

                // The first group has no predecessor, so nothing is added while previous is still
                // empty.
                if (!p.name.equals(previous)) {
                    if (!previous.equals("")) {
                        globalListEventTypes.add(gE);
                        gE = new GenericEvent();
                    }
                    previous = p.name;

                }
                gE.outterName = p.name;
                if (p.field.toUpperCase(Locale.ENGLISH).equals("NAME")) {
                    gE.name = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("TEXT")) {
                    gE.text = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("ACTIVATION")) {
                    gE.activation = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("DEACTIVATION")) {
                    gE.deactivation = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN0")) {
                    gE.pin0 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN1")) {
                    gE.pin1 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN2")) {
                    gE.pin2 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN3")) {
                    gE.pin3 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN4")) {
                    gE.pin4 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("PIN5")) {
                    gE.pin5 = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("LASTUPDATE")) {gE.lastUpdate = p.value;}



            }
        }
        // The last open group is only added when it picked up a non-empty NAME value; earlier
        // groups are added whatever they contain.
        if (!gE.name.equals("")) {globalListEventTypes.add(gE);}
        Log.d("Parameters", globalListEventTypes.toString());


    }


    /**
     * Returns the parameters whose name contains s, ordered by getGenericIndex of the name. Each
     * new item goes before the first entry whose index is greater or equal. Example: indexes
     * arriving 2, 1, 3 give [2], then 1 <= 2 goes to the front [1, 2], then 3 finds no larger
     * index and is appended [1, 2, 3]. Entries with equal indexes end up in reverse arrival order.
     */
    public static ArrayList<Parameters> sortedGenericOnly(String s) {

        ArrayList<Parameters> retorno = new ArrayList<Parameters>();
        int localIndex;
        String auxText;

        for (int i = 0; i < globalListParameters.size(); i++) {
            if (globalListParameters.get(i).name.contains(s)) {
                auxText = globalListParameters.get(i).name;
                localIndex = getGenericIndex(auxText);
                if (retorno.size() > 0) {
                    if (localIndex <= getGenericIndex(retorno.get(0).name)) {
                        retorno.add(0, globalListParameters.get(i));
                    } else {
                        int j = 0;
                        boolean found = false;

                        while (!found && j < retorno.size()) {
                            if (getGenericIndex(retorno.get(j).name) >= localIndex) {
                                found = true;
                            } else {
                                j++;
                            }
                        }


                        if (j < retorno.size()) {
                            retorno.add(j, globalListParameters.get(i));
                        } else {
                            retorno.add(globalListParameters.get(i));
                        }

                    }
                } else {
                    retorno.add(globalListParameters.get(i));
                }

            }
        }
        return retorno;
    }


    /**
     * Reads only the last character, so "generic12" gives 2 and a name ending in a letter gives 0;
     * multi-digit suffixes are not combined.
     */
    public static int getGenericIndex(String s) {
        String sIndex;
        int retorno = 0;
        sIndex = s.substring(s.length() - 1);
        if (Utils.isNumeric(sIndex)) {
            retorno = Integer.parseInt(sIndex);
        }
        return retorno;

    }


    /**
     * Saves the type at genericEventsIndex under keys prefixed with its outterName, then starts
     * the pin image chain. The commit must happen before getPin starts because getPin reads the
     * pin0 URL back from these same preferences. Callers set genericEventsIndex before the first
     * call; the chain later calls continueAfterStoringPix, which calls this again for the next
     * index.
     */
    public static void storePreferencesGenericEvents() { //Sequence is by AsyncTask onFinish as  download occurs.
        GenericEvent gE = new GenericEvent();
        gE = globalListEventTypes.get(genericEventsIndex);
        Log.d("GenericEvent", "MyApp.storePreferencesGenericEvents");
        SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(gE.outterName + "name", gE.name);
        editor.putString(gE.outterName + "text", gE.text);
        editor.putString(gE.outterName + "activation", gE.activation);
        editor.putString(gE.outterName + "deactivation", gE.deactivation);
        editor.putString(gE.outterName + "lastUpdate", gE.lastUpdate);
        editor.putString(gE.outterName + "pin0", gE.pin0);
        editor.putString(gE.outterName + "pin1", gE.pin1);
        editor.putString(gE.outterName + "pin2", gE.pin2);
        editor.putString(gE.outterName + "pin3", gE.pin3);
        editor.putString(gE.outterName + "pin4", gE.pin4);
        editor.putString(gE.outterName + "pin5", gE.pin5);
        editor.commit();

        //start getting pix and putting in shared preferences
        new getPin().execute(gE.outterName + "pin0");
    }

    /**
     * Inverse of storePreferencesGenericEvents: any key not yet stored comes back as "".
     */
    public static GenericEvent readPreferencesGenericEvents(String outterName) {
        GenericEvent retorno = new GenericEvent();
        SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        retorno.outterName = outterName;
        retorno.name = sharedPref.getString(outterName + "name", "");
        retorno.text = sharedPref.getString(outterName + "text", "");
        retorno.activation = sharedPref.getString(outterName + "activation", "");
        retorno.deactivation = sharedPref.getString(outterName + "deactivation", "");
        retorno.lastUpdate = sharedPref.getString(outterName + "lastUpdate", "");
        retorno.pin0 = sharedPref.getString(outterName + "pin0", "");
        retorno.pin1 = sharedPref.getString(outterName + "pin1", "");
        retorno.pin2 = sharedPref.getString(outterName + "pin2", "");
        retorno.pin3 = sharedPref.getString(outterName + "pin3", "");
        retorno.pin4 = sharedPref.getString(outterName + "pin4", "");
        retorno.pin5 = sharedPref.getString(outterName + "pin5", "");

        return retorno;
    }


    /**
     * Reads a category saved by StoreOccupancyMeta. Item slots 0 to 9 are read, so OccupancyPlus
     * arrays need ten slots; an item's icons are only filled when its name key is non-empty, so
     * other slots keep their initial values.
     */
    public static OccupancyPlus readPreferencesOccupancyPlus(String name) {

        OccupancyPlus retorno = new OccupancyPlus();
        SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);

        retorno.name = sharedPref.getString(name + "name", "");
        retorno.iconOn = sharedPref.getString(name + "iconOn", "");
        retorno.iconOff = sharedPref.getString(name + "iconOff", "");

        for (int i = 0; i < 10; i++) {
            String item_name = sharedPref.getString(name + "item_name" + Integer.toString(i), "");
            if (!item_name.equals("")) {
                retorno.item_name[i] = item_name;

                retorno.item_iconOn[i] = sharedPref.getString(name + "item_iconOn" + Integer.toString(i), "");
                retorno.item_iconOff[i] = sharedPref.getString(name + "item_iconOff" + Integer.toString(i), "");


            }
        }
        return retorno;
    }


    /**
     * Called when one type's pin chain ends. While types remain it stores the next one; after the
     * last it saves refresh_types as lastUpdateGlobal and notifies StoredTypes listeners, so
     * listeners run only once every type has been stored.
     */
    public static void continueAfterStoringPix() {
        genericEventsIndex++;
        if (genericEventsIndex < globalListEventTypes.size()) {
            storePreferencesGenericEvents();

        } else {
            Log.d("GenericEvent", "MyApp.continueAfterStoringPix");
            Log.d("GenericEvent", "MyApp.storePreferencesGenericEvents");
            SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("lastUpdateGlobal", getParameterByField("refresh_types"));
            editor.commit();
            notifyListeners();
        }
    }

    /**
     * Same step for occupancy categories: advance, store the next category, or after the last save
     * refresh_occ_cat as lastUpdateOccMeta and notify StoredOccMeta listeners.
     */
    public static void continueAfterStoringOccImages() {
        occupancyPlusIndex++;
        if (occupancyPlusIndex < globalListOccupancyPlus.size()) {
            StoreOccupancyMeta();

        } else {
            Log.d("GenericEvent", "MyApp.continueAfterStoringOccImages");
            SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("lastUpdateOccMeta", getParameterByField("refresh_occ_cat"));
            editor.commit();

            notifyOccListener();
        }
    }


    /**
     * Removing first keeps a listener registered at most once (by equals), and re-adding moves it
     * to the end of the notification order.
     */
    public static void addListener(StoredTypes listener) {
        listeners.remove(listener); // remove old listener if any
        listeners.add(listener); // add new listener
    }

    public static void addListenerOcc(StoredOccMeta listener) {
        listenersOcc.remove(listener); // remove old listener if any
        listenersOcc.add(listener); // add new listener
    }

    public static void removeListener(StoredTypes listener) {
        listeners.remove(listener); // remove old listener
    }

    public static void removeListenerOcc(StoredOccMeta listener) {
        listenersOcc.remove(listener); // remove old listener
    }

    /**
     * Listeners are called while iterating the list itself, so a callback that adds or removes a
     * listener during this loop makes the iterator throw ConcurrentModificationException.
     */
    private static void notifyListeners() {

        Log.d("GenericEvent", "At MyApp.notifyListeners");
        for (StoredTypes listener : listeners) {
            listener.didStoreTypeOfEvents();
        }
    }

    private static void notifyOccListener() {

        Log.d("GenericEvent", "At MyApp.notifyOccListeners");
        for (StoredOccMeta listenerOcc : listenersOcc) {
            listenerOcc.didStoreOccupancyMeta();
        }
    }

    /**
     * An empty string yields the blank_image drawable, which covers images whose download failed
     * and were stored as "". Other strings are Base64-decoded; BitmapFactory returns null for
     * bytes it cannot decode, and Base64.decode throws IllegalArgumentException on malformed
     * input.
     */
    public static Bitmap base64toBitmap(String s) {
        Bitmap retorno;
        if (s.equals("")) {
            retorno = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.blank_image);
        } else {
            byte[] decodedString = Base64.decode(s, Base64.DEFAULT);
            retorno = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return retorno;
    }


    /**
     * Builds one GenericIcon per event type from the pin images stored by getPin and registers the
     * type name for inGeneric. Each image is scaled to a square whose side is the width of a
     * matching bundled pin drawable, with a fixed width used when that drawable fails to decode.
     * genericNames is appended to and not cleared, so a second call repeats names.
     */
    public static void initializeGeneric() {
        genericIcons = new ArrayList<MyApp.GenericIcon>();

        for (int i = 0; i < globalListEventTypes.size(); i++) {

            genericNames.add(globalListEventTypes.get(i).name);

            String genericOutterName = globalListEventTypes.get(i).outterName;
            GenericIcon gI = new GenericIcon();
            gI.name = globalListEventTypes.get(i).name;
            gI.outterName = globalListEventTypes.get(i).outterName;
            SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            int medida;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            final Bitmap sample = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinft, options);
            if (sample == null) {
                medida = 151;
            } else {
                medida = sample.getWidth();
            }
            // Slot 0 is sized like pinft; a missing preference key falls back to a fixed default
            // string that still goes through base64toBitmap.
            Bitmap aux0 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin0Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(0, aux0);

            final Bitmap sample1 = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinftg);
            if (sample1 == null) {
                medida = 151;
            } else {
                medida = sample1.getWidth();
            }

            Bitmap aux1 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin1Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(1, aux1);

            final Bitmap sample2 = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinftsmall);
            if (sample2 == null) {
                medida = 93;
            } else {
                medida = sample2.getWidth();
            }
            Bitmap aux2 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin2Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(2, aux2);

            final Bitmap sample3 = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinftsmallg);
            if (sample3 == null) {
                medida = 93;
            } else {
                medida = sample3.getWidth();
            }
            Bitmap aux3 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin3Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(3, aux3);

            final Bitmap sample4 = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinscticket);
            if (sample4 == null) {
                medida = 114;
            } else {
                medida = sample4.getWidth();
            }
            Bitmap aux4 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin4Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(4, aux4);

            final Bitmap sample5 = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.pinscticketg);
            if (sample5 == null) {
                medida = 114;
            } else {
                medida = sample5.getWidth();
            }
            Bitmap aux5 = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(genericOutterName + "pin5Image", "Generic" + Integer.toString(1))), medida, medida, false);
            gI.addIcon(5, aux5);
            genericIcons.add(gI);
        }
    }



    /**
     * Holds the six scaled pin bitmaps of one event type, in slots 0 to 5 as filled by
     * initializeGeneric; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static class GenericIcon {
        String name;
        String outterName;
        Bitmap[] bitmapArray = new Bitmap[6];

        {
            name = "";
            outterName = "";
        }

        public void addIcon(int index, Bitmap bm) {
            bitmapArray[index] = bm;
        }

        public Bitmap getIcon(int index) {
            return bitmapArray[index];
        }
    }

    /**
     * Matches the type name case-insensitively; the last matching entry wins and null is returned
     * when none match. genericIcons must have been built by initializeGeneric.
     */
    public static Bitmap getGenericIcon(String name, int index) {
        Bitmap retorno = null;
        for (int i = 0; i < genericIcons.size(); i++) {
            if (genericIcons.get(i).name.toUpperCase(Locale.ENGLISH).equals(name.toUpperCase(Locale.ENGLISH))) {
                retorno = genericIcons.get(i).getIcon(index);
            }
        }
        return retorno;
    }

    /**
     * Case-insensitive membership test against genericNames; false for every name before
     * initializeGeneric has run.
     */
    public static boolean inGeneric(String name) {
        boolean retorno = false;

        for (int i = 0; i < genericNames.size(); i++) {
            if (genericNames.get(i).toUpperCase(Locale.ENGLISH).equals(name.toUpperCase(Locale.ENGLISH))) {
                retorno = true;
            }
        }
        return retorno;
    }


    /**
     * Rebuilds globalListOccupancyPlus from parameters whose name contains "occupancy_cat",
     * grouped by name the same way extractGenericFromParameters groups generic types. Plain NAME,
     * ICON_ON and ICON_OFF fields fill the category; fields containing lowercase "item" fill the
     * item arrays at the slot given by getIndexOP.
     */
    public static void extractOccupancyPlusFromParameters() {
        String previous = "";
        OccupancyPlus gE = new OccupancyPlus();
        globalListOccupancyPlus = new ArrayList<OccupancyPlus>();
        ArrayList<Parameters> onlyOccPlusParameters;
        onlyOccPlusParameters = sortedGenericOnly("occupancy_cat");
        Parameters p;
        for (int i = 0; i < onlyOccPlusParameters.size(); i++) {
            if (onlyOccPlusParameters.get(i).name.contains("occupancy_cat")) {
                p = new Parameters();
                p = onlyOccPlusParameters.get(i);

                if (!p.name.equals(previous)) {
                    if (!previous.equals("")) {
                        globalListOccupancyPlus.add(gE);
                        gE = new OccupancyPlus();
                    }
                    previous = p.name;

                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("NAME")) {
                    gE.name = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("ICON_ON")) {
                    gE.iconOn = p.value;
                }
                if (p.field.toUpperCase(Locale.ENGLISH).equals("ICON_OFF")) {
                    gE.iconOff = p.value;
                }
                // For example field "item3_name" stores its value at item_name[3]; the uppercase
                // test lets NAME, ICON_ON and ICON_OFF match in any case after "item".
                if (p.field.contains("item") && p.field.toUpperCase(Locale.ENGLISH).contains("NAME")) {
                    gE.item_name[MyApp.getIndexOP(p.field)] = p.value;
                }
                if (p.field.contains("item") && p.field.toUpperCase(Locale.ENGLISH).contains("ICON_ON")) {
                    gE.item_iconOn[MyApp.getIndexOP(p.field)] = p.value;
                }
                if (p.field.contains("item") && p.field.toUpperCase(Locale.ENGLISH).contains("ICON_OFF")) {
                    gE.item_iconOff[MyApp.getIndexOP(p.field)] = p.value;
                }


            }
        }
        // As with generic types, the last group is kept only when it has a non-empty name.
        if (!gE.name.equals("")) {globalListOccupancyPlus.add(gE);}


        Log.d("Parameters", globalListOccupancyPlus.toString());


    }

    /**
     * Takes the single character at position 4, so "item7_icon_on" gives 7; a non-digit there
     * throws NumberFormatException and a string shorter than five characters throws
     * StringIndexOutOfBoundsException.
     */
    public static int getIndexOP(String s) {
        return Integer.parseInt(s.substring(4, 5));
    }

    /**
     * Saves the category at occupancyPlusIndex under keys prefixed with its name, then starts its
     * image chain. The commit comes first, and temporaryIndex is reset so that getNextUrl walks
     * this category from its first icon.
     */
    public static void StoreOccupancyMeta() {
        SharedPreferences sharedPref;
        OccupancyPlus oP = globalListOccupancyPlus.get(occupancyPlusIndex);
        Log.d("GenericEvent", "MyApp.storeOccupancyMeta");
        sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(oP.name + "name", oP.name);
        editor.putString(oP.name + "iconOn", oP.iconOn);
        editor.putString(oP.name + "iconOff", oP.iconOff);

        for (int i = 0; i < oP.item_name.length; i++) {
            editor.putString(oP.name + "item_name" + Integer.toString(i), oP.item_name[i]);
            editor.putString(oP.name + "item_iconOn" + Integer.toString(i), oP.item_iconOn[i]);
            editor.putString(oP.name + "item_iconOff" + Integer.toString(i), oP.item_iconOff[i]);
        }

        editor.commit();

        // Downloads the category's icons one after another; the last download moves on to the
        // next category.
        temporaryIndex = 0;

        new getOccupancyImages().execute(oP.name);
    }


    /**
     * Cursor and preference key for the occupancy image chain, written by getNextUrl on the
     * background thread and read in onPostExecute; both are shared, so only one chain may run at a
     * time.
     */
    private static int temporaryIndex;
    private static String temporaryName;

    /**
     * Returns the next icon URL of the named category, advances temporaryIndex and sets
     * temporaryName as the key for that image. Index 0 is the category iconOn (key name+"On"), 1
     * its iconOff (name+"Off"); from 2 on, even k gives item_iconOn[k/2] and odd k
     * item_iconOff[(k-1)/2], keyed name+item+"On"/"Off", so k=2 and k=3 fetch item 1 and slot 0 is
     * not fetched. Returns "" when the category is absent or k reaches 2 * items + 2.
     */
    public static String getNextUrl(String name) {

        String retorno = "";
        int pos1 = findPos(name);
        int cotaLocal = pos1 >= 0 ? (globalListOccupancyPlus.get(pos1).item_name.length * 2) + 2 : 0;


        if (pos1 >= 0 && temporaryIndex < cotaLocal) {
            if (temporaryIndex == 0){
                retorno = globalListOccupancyPlus.get(pos1).iconOn;
                temporaryName = globalListOccupancyPlus.get(pos1).name + (temporaryIndex % 2 == 0 ? "On" : "Off");

            }
            if (temporaryIndex == 1) {retorno = globalListOccupancyPlus.get(pos1).iconOff;
                temporaryName = globalListOccupancyPlus.get(pos1).name + (temporaryIndex % 2 == 0 ? "On" : "Off");
            }
            if (temporaryIndex > 1){
                if (temporaryIndex % 2 == 0) {
                    retorno = globalListOccupancyPlus.get(pos1).item_iconOn[temporaryIndex / 2];
                } else {
                    retorno = globalListOccupancyPlus.get(pos1).item_iconOff[(temporaryIndex - 1)/2];
                }
                temporaryName = globalListOccupancyPlus.get(pos1).name + globalListOccupancyPlus.get(pos1).item_name[temporaryIndex/2] + (temporaryIndex % 2 == 0 ? "On" : "Off");


            }
            temporaryIndex++;
        }



        return retorno;
    }

    /**
     * Last match wins; -1 when the name is absent, which getNextUrl treats as nothing left to
     * fetch.
     */
    public static int findPos(String name) {
        int retorno = -1;
        for (int i = 0; i < globalListOccupancyPlus.size(); i++) {
            if (globalListOccupancyPlus.get(i).name.equals(name)) {retorno = i;}
        }
        return retorno;
    }

    /**
     * Returns "" when cat is at or beyond the list size; only the upper bound is checked.
     */
    public static String getOccupancyCategoryName(int cat) {
        String retorno = "";
        if (cat < globalListOccupancyPlus.size()) {
            retorno = globalListOccupancyPlus.get(cat).name;
        }
        return retorno;
    }

    public static String getOccupancyItemName(int cat, int item) {
        String retorno = "";
        if (cat < globalListOccupancyPlus.size() && item < globalListOccupancyPlus.get(cat).item_name.length) {
            retorno = globalListOccupancyPlus.get(cat).item_name[item];
        }
        return retorno;
    }

    private static ArrayList<OccupancyIcon> globalOccupancyIconsList;

    /**
     * One icon keyed by category, optional item and "On"/"Off", as built by
     * initializeOccPlusIcons.
     */
    public static class OccupancyIcon {
        public String name;
        public Bitmap icon;
    }

    /**
     * Builds the key from category + item + status; both it and each stored name pass through
     * Utils.removeBlanks and are uppercased before comparing. The last match wins; null when none
     * match or before the icons are initialized.
     */
    public static Bitmap getOccupancyIcon(String category, String item, String status) {
        Bitmap retorno = null;
        for (int i = 0; i < globalOccupancyIconsList.size(); i++) {
            if (Utils.removeBlanks(globalOccupancyIconsList.get(i).name.toUpperCase(Locale.ENGLISH)).equals(Utils.removeBlanks(category + item + status).toUpperCase(Locale.ENGLISH))) {
                retorno = globalOccupancyIconsList.get(i).icon;
            }
        }
        return retorno;
    }

    /**
     * Decodes the Base64 images stored by the occupancy image chain, under the same keys
     * getNextUrl produced, and scales each to the size of the temp_guitar drawable. Items start at
     * slot 1, matching getNextUrl, and slots that are null, empty or contain "null" are skipped.
     * Any exception discards the partial list and rebuilds everything from bundled drawables.
     */
    public static void initializeOccPlusIcons() {

        try {
            SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            Bitmap sample;

            globalOccupancyIconsList = new ArrayList<MyApp.OccupancyIcon>();

            for (int i = 0; i < globalListOccupancyPlus.size(); i++) {

                OccupancyIcon oI = new OccupancyIcon();


                OccupancyPlus ocPlusItem = globalListOccupancyPlus.get(i);

                sample = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.temp_guitar);

                oI.name = globalListOccupancyPlus.get(i).name + "On";
                String aux = sharedPref.getString(oI.name, "nothing");
                float scale = 1.0f;
                int myWidth = (int) (sample.getWidth() * scale);
                int myHeight = (int) (sample.getHeight() * scale);
                // The "nothing" default for a missing key is not empty, so it goes to Base64
                // decoding rather than to the blank_image branch of base64toBitmap.
                oI.icon = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(oI.name, "nothing")), myWidth, myHeight, false);
                globalOccupancyIconsList.add(oI);


                OccupancyIcon oI2 = new OccupancyIcon();
                oI2.name = globalListOccupancyPlus.get(i).name + "Off";
                oI2.icon = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(oI2.name, "nothing")), myWidth, myHeight, false);
                globalOccupancyIconsList.add(oI2);


                for (int j = 1; j < ocPlusItem.item_name.length; j++) {
                    if (ocPlusItem.item_name[j] != null && !ocPlusItem.item_name[j].equals("") && !ocPlusItem.item_name[j].contains("null")) {

                        OccupancyIcon oIxx = new OccupancyIcon();
                        oIxx.name = ocPlusItem.name + ocPlusItem.item_name[j] + "On";
                        Log.d("Generic", "initializeOccPlusIcons: " + oIxx.name);

                        oIxx.icon = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(oIxx.name, "nothing")), myWidth, myHeight, false);

                        globalOccupancyIconsList.add(oIxx);


                        OccupancyIcon oIxx2 = new OccupancyIcon();
                        oIxx2.name = ocPlusItem.name + ocPlusItem.item_name[j] + "Off";
                        Log.d("Generic", "initializeOccPlusIcons: " + oIxx2.name);

                        oIxx2.icon = Bitmap.createScaledBitmap(base64toBitmap(sharedPref.getString(oIxx2.name, "nothing")), myWidth, myHeight, false);

                        globalOccupancyIconsList.add(oIxx2);
                    }
                }


            }
        } catch (Exception e) {
            Log.d("Emergency", "Error reading the icons. Emergency procedure to get them from local resources");
            initializeOccPlusIconsEmergency();
        }
    }


    /**
     * Fallback that builds the same key names, maps them through normalizeName to drawable
     * resource names and resolves them with getIdentifier in this package; these icons are used at
     * their resource size.
     */
    public static void initializeOccPlusIconsEmergency() {

        Bitmap sample;
        globalOccupancyIconsList = new ArrayList<MyApp.OccupancyIcon>();

        for (int i = 0; i < globalListOccupancyPlus.size(); i++) {

            OccupancyIcon oI = new OccupancyIcon();
            OccupancyPlus ocPlusItem = globalListOccupancyPlus.get(i);
            sample = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.temp_guitar);

            oI.name = globalListOccupancyPlus.get(i).name + "On";


            float scale = 1.0f;
            int myWidth = (int) (sample.getWidth() * scale);
            int myHeight = (int) (sample.getHeight() * scale);
            oI.icon = BitmapFactory.decodeResource(MyApp.getContext().getResources(), MyApp.getContext().getResources().getIdentifier(normalizeName(oI.name), "drawable", MyApp.getContext().getPackageName()));

            globalOccupancyIconsList.add(oI);


            OccupancyIcon oI2 = new OccupancyIcon();
            oI2.name = globalListOccupancyPlus.get(i).name + "Off";
            oI2.icon = BitmapFactory.decodeResource(MyApp.getContext().getResources(), MyApp.getContext().getResources().getIdentifier(normalizeName(oI2.name), "drawable", MyApp.getContext().getPackageName()));
            globalOccupancyIconsList.add(oI2);


            for (int j = 1; j < ocPlusItem.item_name.length; j++) {
                if (ocPlusItem.item_name[j] != null && !ocPlusItem.item_name[j].equals("") && !ocPlusItem.item_name[j].contains("null")) {

                    OccupancyIcon oIxx = new OccupancyIcon();
                    oIxx.name = ocPlusItem.name + ocPlusItem.item_name[j] + "On";
                    Log.d("Generic", "initializeOccPlusIcons: " + oIxx.name);
                    oIxx.icon = BitmapFactory.decodeResource(MyApp.getContext().getResources(), MyApp.getContext().getResources().getIdentifier(normalizeName(oIxx.name), "drawable", MyApp.getContext().getPackageName()));

                    globalOccupancyIconsList.add(oIxx);


                    OccupancyIcon oIxx2 = new OccupancyIcon();
                    oIxx2.name = ocPlusItem.name + ocPlusItem.item_name[j] + "Off";
                    Log.d("Generic", "initializeOccPlusIcons: " + oIxx2.name);
                    oIxx2.icon = BitmapFactory.decodeResource(MyApp.getContext().getResources(), MyApp.getContext().getResources().getIdentifier(normalizeName(oIxx2.name), "drawable", MyApp.getContext().getPackageName()));

                    globalOccupancyIconsList.add(oIxx2);
                }
            }


        }
    }

    /**
     * Maps an icon key to a bundled drawable name: "Occupancy" becomes "occ" or "Vibes" becomes
     * "vibe", "emergicon" is prefixed, everything is lowercased and spaces removed. Example:
     * "VibesLive MusicOn" becomes "emergiconvibelive musicon", then "emergiconvibelivemusicon".
     * Both replacements start from the original string, so when both words occur only the Vibes
     * replacement is kept.
     */
    public static String normalizeName(String s) {
        String prefix = "emergicon";
        String retorno;
        String aux = "";
        if (s.contains("Occupancy")) {
            aux = s.replace("Occupancy", "occ");
        }
        if (s.contains("Vibes")) {
            aux = s.replace("Vibes", "vibe");
        }

        if (aux.equals("")) {
            retorno = prefix + s;
        } else {
            retorno = prefix + aux;
        }
        retorno = retorno.toLowerCase();
        return retorno.replace(" ", "");
    }


    /**
     * Returns the last record with this event_id, or null when none matches.
     */
    public static EventOccupancyPlus getOccupancyPlusFromList(int event_id) {
        EventOccupancyPlus oP = new EventOccupancyPlus();
        boolean found = false;

        for (int i = 0; i < globalOccupancyList.size(); i++) {
            if (globalOccupancyList.get(i).event_id == event_id) {
                oP = globalOccupancyList.get(i);
                found = true;
            }
        }

        if (!found) {
            oP = null;
        }

        return oP;
    }

    /**
     * Classifies a timestamp by its age in minutes from Utils.minutesApart: "On" up to the color
     * limit, "Off" up to the gray limit, "None" beyond. The color_limit and gray_limit parameters
     * are divided by 60 first, so color_limit "3600" gives 60. With limits 60 and 600, age 45
     * gives "On", 120 gives "Off" and 700 gives "None"; non-numeric parameters keep the defaults.
     */
    public static String statusAccordingToAge(String oldTime) {
        String retorno = "None";
        long compare;
        long parameterColorLimit = 60;    //Default 1 hour (60 minutes) for color
        long parameterGrayLimit = 600;    //Default 10 hours (600 minutes) for gray

        if (Utils.isNumeric(getParameterByField("color_limit"))) {
            parameterColorLimit = Long.parseLong(getParameterByField("color_limit")) / 60;
        }
        if (Utils.isNumeric(getParameterByField("gray_limit"))) {
            parameterGrayLimit = Long.parseLong(getParameterByField("gray_limit")) / 60;
        }

        compare = Utils.minutesApart(oldTime);

        if (compare <= parameterColorLimit) {retorno = "On";}

        if (compare > parameterColorLimit && compare <= parameterGrayLimit) {retorno = "Off";}
        return retorno;
    }

    /**
     * Returns "" without a timestamp, otherwise the age class. Callers test contains("O"), which
     * is true for "On" and "Off" but false for "None" and "".
     */
    public static String getOccupancySpecialStatus(Event e) {
        String retorno = "";
        String myTimestamp = e.occ_timestamp;
        if (myTimestamp != null && myTimestamp != "") {

            retorno = statusAccordingToAge(myTimestamp);

        }
        return retorno;

    }

    /**
     * Picks the map pin for an occupancy level: levels "1" to "5" after translate_from_legacy
     * choose pinocN, specialStatus "On" giving the plain variant and anything else the g-suffixed
     * one, and eventShowing false the small one. Example: level 3, "Off", not showing gives
     * pinoc3smallg. Returns 0 when no level matches.
     */
    public static int getOccupancyIconForMap(String occupancyLevel, String specialStatus, boolean eventShowing) {
        int retorno = 0;
        if (occupancyLevel.equals("")) {retorno = R.drawable.icon;}
        if (translate_from_legacy(occupancyLevel).equals("1")) {
            if (specialStatus.equals("On")) {
                if (eventShowing == false) {retorno = R.drawable.pinoc1small;} else {retorno = R.drawable.pinoc1;}
            } else {
                if (eventShowing == false) {retorno = R.drawable.pinoc1smallg;} else {retorno = R.drawable.pinoc1g;}
            }
        }
        if (translate_from_legacy(occupancyLevel).equals("2")) {
            if (specialStatus.equals("On")) {
                if (eventShowing == false) {retorno = R.drawable.pinoc2small;} else {retorno = R.drawable.pinoc2;}
            } else {
                if (eventShowing == false) {retorno = R.drawable.pinoc2smallg;} else {retorno = R.drawable.pinoc2g;}
            }
        }
        if (translate_from_legacy(occupancyLevel).equals("3")) {
            if (specialStatus.equals("On")) {
                if (eventShowing == false) {retorno = R.drawable.pinoc3small;} else {retorno = R.drawable.pinoc3;}
            } else {
                if (eventShowing == false) {retorno = R.drawable.pinoc3smallg;} else {retorno = R.drawable.pinoc3g;}
            }
        }
        if (translate_from_legacy(occupancyLevel).equals("4")) {
            if (specialStatus.equals("On")) {
                if (eventShowing == false) {retorno = R.drawable.pinoc4small;} else {retorno = R.drawable.pinoc4;}
            } else {
                if (eventShowing == false) {retorno = R.drawable.pinoc4smallg;} else {retorno = R.drawable.pinoc4g;}
            }
        }
        if (translate_from_legacy(occupancyLevel).equals("5")) {
            if (specialStatus.equals("On")) {
                if (eventShowing == false) {retorno = R.drawable.pinoc5small;} else {retorno = R.drawable.pinoc5;}
            } else {
                if (eventShowing == false) {retorno = R.drawable.pinoc5smallg;} else {retorno = R.drawable.pinoc5g;}
            }
        }
        return retorno;
    }

    /**
     * Like getOccupancyPic, but takes the level from the event's own char slots (the last
     * occupancy slot wins) and the age from e.occ_timestamp.
     */
    public static int getOccupancyPic2(Event e, boolean eventShowing) {
        String occupancyLevel = "";
        int retorno;
        String specialStatus = "";
        String myTimestamp = e.occ_timestamp;

        if (e.char1.toLowerCase().equals("occupancy")){
            occupancyLevel = e.val1;
        }
        if (e.char2.toLowerCase().equals("occupancy")) {
            occupancyLevel = e.val2;
        }
        if (e.char3.toLowerCase().equals("occupancy")) {
            occupancyLevel = e.val3;
        }
        if (e.char4.toLowerCase().equals("occupancy")) {
            occupancyLevel = e.val4;
        }
        if (e.char5.toLowerCase().equals("occupancy")) {
            occupancyLevel = e.val5;
        }

        if (myTimestamp != null && myTimestamp != "") {

            specialStatus = statusAccordingToAge(myTimestamp);

        }

        retorno = getOccupancyIconForMap(occupancyLevel, specialStatus, eventShowing);

        // The red pin replaces the level pin when the status is neither "On" nor "Off", type_ext
        // is "0" and the current user is authorized for occupancy. Because "None" is forced to 0
        // on the next line, the red pin only remains when there is no timestamp and the status is
        // "".
        if (!specialStatus.equals("On") && !specialStatus.equals("Off") && e.type_ext.equals("0") && Utils.authorized(UserManager.getInstance().currentUser.email, "occupancy")) {retorno = R.drawable.pinoc0smallred;}

        // 0 means no pin for readings older than the gray limit.
        if (specialStatus.equals("None")) {retorno = 0;}

        return retorno;

    }

    /**
     * Reads level and timestamp from the first globalOccupancyList record matching e.event_id,
     * taking the first of its ten cat slots equal to "occupancy". There is no "None" to 0 step
     * here, so stale readings keep the g-suffixed pin or, under the red-pin rule, get the red one.
     */
    public static int getOccupancyPic(Event e, boolean eventShowing) {
        boolean end = false;
        int retorno;
        String myTimestamp = "";
        String occupancyLevel = "";
        String specialStatus = "";

        for (int i = 0; i < globalOccupancyList.size() && !end; i++) {
            if (globalOccupancyList.get(i).event_id == e.event_id) {
                myTimestamp = globalOccupancyList.get(i).timestamp;
                boolean end2 = false;
                for (int j = 0; j < 10 && !end2; j++) {
                    if (globalOccupancyList.get(i).cat[j] != null) {
                        if (globalOccupancyList.get(i).cat[j].equals("occupancy")) {
                            occupancyLevel = globalOccupancyList.get(i).value[j];
                            end2 = true;
                        }
                    }
                }
                end = true;
            }
        }

        if (myTimestamp != null && myTimestamp != "") {

            specialStatus = statusAccordingToAge(myTimestamp);

        }

        retorno = getOccupancyIconForMap(occupancyLevel, specialStatus, eventShowing);

        if (!specialStatus.equals("On") && !specialStatus.equals("Off") && e.type_ext.equals("0") && Utils.authorized(UserManager.getInstance().currentUser.email, "occupancy")) {retorno = R.drawable.pinoc0smallred;}

        return retorno;
    }

    /**
     * An event with an empty char1 counts as having no occupancy and is shown only to users
     * authorized for occupancy; an event with occupancy data is shown only when eventStatus is 2.
     */
    public static boolean occupancyShowable(Event e, int eventStatus, String SpecialStatus) {
        boolean retorno = false;
        boolean hasNoOccupancy;

        hasNoOccupancy = (e.char1.equals(""));

        if (hasNoOccupancy && Utils.authorized(UserManager.getInstance().currentUser.email, "occupancy")) {
            retorno = true;
        }

        if (!hasNoOccupancy && eventStatus == 2) {retorno = true;}


        return retorno;
    }

    /**
     * Maps a lowercased value to "1" to "5" by comparing it with parameters occupancy_legacy_1 to
     * occupancy_legacy_5; a later match overrides an earlier one and no match gives "0". Each call
     * runs five parameter lookups.
     */
    public static String translate_from_legacy(String v) {
        String retorno = "0";

        if (v.toLowerCase().equals(getParameterByField("occupancy_legacy_1"))) {retorno = "1";}
        if (v.toLowerCase().equals(getParameterByField("occupancy_legacy_2"))) {retorno = "2";}
        if (v.toLowerCase().equals(getParameterByField("occupancy_legacy_3"))) {retorno = "3";}
        if (v.toLowerCase().equals(getParameterByField("occupancy_legacy_4"))) {retorno = "4";}
        if (v.toLowerCase().equals(getParameterByField("occupancy_legacy_5"))) {retorno = "5";}

        return retorno;
    }

    /**
     * Edges are inclusive; false when l or currentBoxLoc11 is null.
     */
    public static boolean inBox(Location l) {
        boolean retorno = false;

        if (l != null && currentBoxLoc11 != null) {
            if (l.getLatitude() >= MyApp.currentBoxLoc22.getLatitude() &&
                    l.getLatitude() <= currentBoxLoc11.getLatitude() &&
                    l.getLongitude() <= MyApp.currentBoxLoc22.getLongitude() &&
                    l.getLongitude() >= currentBoxLoc11.getLongitude()
                    ) {retorno = true;}
        }
        return retorno;
    }

    /**
     * Same inclusive test as inBox(Location), against explicit corners; none of the arguments may
     * be null.
     */
    public static boolean inBox(Location BoxUpperLeft, Location BoxLowerRight, Location point) {
        boolean retorno = false;

            if (point.getLatitude() >= BoxLowerRight.getLatitude() &&
                    point.getLatitude() <= BoxUpperLeft.getLatitude() &&
                    point.getLongitude() <= BoxLowerRight.getLongitude() &&
                    point.getLongitude() >= BoxUpperLeft.getLongitude()
                    ) {retorno = true;}

        return retorno;
    }

    /**
     * True when any of the five char slots is named occupancy, in any case.
     */
    public static boolean withOccupancyInfo(Event e) {
        boolean retorno = false;
        if (e.char1.toLowerCase().equals("occupancy") || e.char2.toLowerCase().equals("occupancy") || e.char3.toLowerCase().equals("occupancy") || e.char4.toLowerCase().equals("occupancy") || e.char5.toLowerCase().equals("occupancy")) {retorno = true;}
        return retorno;

    }

    /**
     * Removes in place every event whose position lies inside the tile's bounds, edges included;
     * Iterator.remove lets the list shrink during the walk without
     * ConcurrentModificationException.
     */
    public static void removeSomeEvents(ArrayList<Event> l, Tile t) {
        Iterator<Event> iterator;
        Event e;

        Log.d("refreshTileInLocation", "RemoveSomeEvents. Tile:" + Integer.toString(t.id) + " Entity:" + t.entity);
        iterator = l.iterator();
        while (iterator.hasNext()) {
            e = iterator.next();
            if (e.getLatitude() >= t.lowerRightLat &&
                    e.getLatitude() <= t.upperLeftLat &&
                    e.getLongitude() <= t.lowerRightLon &&
                    e.getLongitude() >= t.upperLeftLon) {
                iterator.remove();
            }
        }
    }

    /**
     * Creates the Cognito caching provider for the us-east-1 region with the application context,
     * so it must run after the context is set.
     */
    public static void setCognitoCredentials() {
        credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApp.getContext(),    /* get the context for the application */
                "YOUR_COGNITO_IDENTITY_POOL_ID",    /* Identity Pool ID */
                Regions.US_EAST_1            /* Region for the identity pool */
        );


    }

    /**
     * Translates through parameters named "translation_<language>", where field holds the source
     * word and value its translation. The word is trimmed and compared case-insensitively, the
     * last match wins, and the word comes back unchanged on a miss or an empty language. Example:
     * field "hello" with value "hola" maps " Hello " to "hola".
     */
    public static String directTranslation(String word, String language) {
        String retorno;
        retorno = word;
        if (!language.equals("")) {
            for (int i = 0;i<globalListParameters.size();i++) {
                if (globalListParameters.get(i).name.equals("translation_" + language) && globalListParameters.get(i).field.toLowerCase().equals(word.trim().toLowerCase())) {
                    retorno = globalListParameters.get(i).value;
                }
            }
        }
        return retorno;
    }

    /**
     * Reverse of directTranslation: matches on value and returns field, so with the same entry
     * "Hola" gives "hello".
     */
    public static String invertedTranslation(String word, String language) {
        String retorno;
        retorno = word;
        if (!language.equals("")) {
            for (int i = 0;i<globalListParameters.size();i++) {
                if (globalListParameters.get(i).name.equals("translation_" + language) && globalListParameters.get(i).value.toLowerCase().equals(word.trim().toLowerCase())) {
                    retorno = globalListParameters.get(i).field;
                }
            }
        }
        return retorno;
    }

    /**
     * Reads from the default shared preferences, not the "com.raltavel.around" file used
     * elsewhere; false when the key was never written.
     */
    public static boolean notificationsPending() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
        return sharedPref.getBoolean("notificationsPending", false);
    }

    /**
     * Stops at the first area containing l; false with an empty area list.
     */
    public static boolean inSupportedArea(Location l) {
        boolean retorno = false;

        for (int i = 0;i<globalListSupportedAreas.size() && !retorno;i++) {
            retorno = globalListSupportedAreas.get(i).isLocationInArea(l);
        }
        return retorno;
    }

    /**
     * True when any loaded tile has supportedArea false; the loop stops at the first such tile,
     * and false when every tile is supported or none are loaded.
     */
    public static boolean unsupportedAreaIsLoaded() {
        boolean retorno = false;

        for (int i = 0;i<currentTiles.size() && !retorno;i++) {

            if (currentTiles.get(i).supportedArea == false) {
                retorno = true;
            } else {
                retorno = false;
            }
        }
        return retorno;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files at the earliest hook, before onCreate
        // runs and before classes they hold are used.
        MultiDex.install(this);
    }

    public static void loadAlreadyInvited() {
        String stringListOfInvited;
        SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        stringListOfInvited = sharedPref.getString("listOfInvited", "");
        splitInvited(stringListOfInvited);
    }

    /**
     * Adds each non-blank comma-separated entry not already present. Stored strings begin with a
     * comma (see listToString), so ",a,b" splits into "", "a" and "b", and the empty first entry
     * is skipped. Entries are kept untrimmed.
     */
    public static void splitInvited(String s) {
        String[] data;

        data = s.split(",");
        for (int i = 0;i<data.length;i++) {
            if (!data[i].trim().equals("") && !exists_invited(data[i])) {
                alreadyInvited.add(data[i]);
            }
        }


    }

    /**
     * Exact, case-sensitive comparison against every stored entry.
     */
    public static boolean exists_invited(String s) {
        boolean retorno = false;

        for (int i = 0;i < alreadyInvited.size();i++) {
            if (alreadyInvited.get(i).equals(s)) {
                retorno = true;
            }
        }
        return retorno;
    }

    public static void saveAlreadyInvited() {
        String stringListOfInvited;
        SharedPreferences sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        stringListOfInvited = listToString();
        editor.putString("listOfInvited", stringListOfInvited);
        editor.commit();
    }


    /**
     * Prefixes every entry with a comma, so ["a", "b"] gives ",a,b" and an empty list gives "".
     */
    public static String listToString() {

        String retorno = "";

        for (int i = 0;i<alreadyInvited.size();i++) {
            retorno = retorno + "," + alreadyInvited.get(i);
        }
        return retorno;
    }


    /**
     * Downloads one pin image of a generic type and stores it; onPostExecute starts the next pin,
     * so the pins of a type are fetched strictly one after another.
     */
    public static class getPin extends AsyncTask<String, Void, String> {

        User localUserComplete;
        String localUser = "";
        String retorno = "";
        String myURL = "";
        String imageEncoded = "";
        String pinToStore = "";


        @Override
        protected String doInBackground(String... pin) {
            SharedPreferences sharedPref;


            sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            // The argument is a preference key such as "<outterName>pin0" whose stored value is
            // the image URL; a missing key yields a value that new URL rejects, which getImage
            // catches, leaving imageEncoded "".
            myURL = sharedPref.getString(pin[0], "nothingReally");
            pinToStore = pin[0];
            getImage(myURL);
            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences sharedPref;
            sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The image lands under the pin key plus "Image", where initializeGeneric reads it; a
            // failed download stores "", which base64toBitmap turns into blank_image.
            editor.putString(pinToStore + "Image", imageEncoded);
            editor.commit();

            // The trailing digit of the key drives the chain: each completion requests the next
            // digit, and once the completed key ends in 6, control passes to
            // continueAfterStoringPix.
            int picOrder = Integer.parseInt(pinToStore.substring(pinToStore.length() - 1, pinToStore.length()));

            if (picOrder < 6) {
                new getPin().execute(pinToStore.substring(0, pinToStore.length() - 1) + Integer.toString(picOrder + 1)); //Sequence is by AsyncTask onFinish as  download occurs.
            } else {
                continueAfterStoringPix();
            }

        }

        /**
         * Decodes the image at myURL, re-encodes it as PNG and keeps it as Base64 text in
         * imageEncoded; any failure is only logged and leaves imageEncoded as it was.
         */
        private String getImage(String localuser) {

            try {
                URL url = new URL(myURL);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bm = BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, opt);

                if (bm != null) {
                    ByteArrayOutputStream baos;
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);


                }
            } catch (Exception e) {
                Log.e("Exception", "Error:  " + e.toString());
            }
            return null;

        }

    }

    /**
     * Downloads one occupancy icon per task: each task asks getNextUrl for the next URL of the
     * category, and onPostExecute starts the following task until getNextUrl returns "".
     */
    public static class getOccupancyImages extends AsyncTask<String, Void, String> {

        User localUserComplete;
        String localUser = "";
        String retorno = "";
        String myURL = "";
        String imageEncoded = "";
        String pinToStore = "";


        @Override
        protected String doInBackground(String... pin) {
            SharedPreferences sharedPref;


            sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // getNextUrl advances the shared cursor here, on the background thread, and sets
            // temporaryName, which onPostExecute then uses as the key.
            myURL = getNextUrl(pin[0]);
            pinToStore = pin[0];
            getImage(myURL);
            Log.d("gettimages", "doInBackground. MyURL " + myURL);
            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences sharedPref;

            sharedPref = MyApp.globalContext.getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            Log.d("gettimages", "onPostExecute. MyURL " + myURL);

            // An empty URL means the category is done; a null URL, from an unset icon slot, also
            // ends this category and moves on to the next one. In both cases nothing is stored for
            // this step.
            if (myURL != null) {
                if (!myURL.equals("")) {

                    // A fresh task starts with imageEncoded "", so a failed download stores ""
                    // rather than the previous icon.
                    editor.putString(temporaryName, imageEncoded);
                    Log.d("gettimages", "onPostExecute. TemporaryName " + temporaryName);
                    editor.commit();
                    new getOccupancyImages().execute(pinToStore); //Sequence is by AsyncTask onFinish as  download occurs.
                } else {
                    continueAfterStoringOccImages();
                }
            } else {
                Log.d("GenericEvent", "MyApp.getOccupancyImages. myURL was null ??");
                continueAfterStoringOccImages();
            }

        }

        private String getImage(String localuser) {

            try {
                URL url = new URL(myURL);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bm = BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, opt);


                if (bm != null) {
                    ByteArrayOutputStream baos;
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
                }
            } catch (Exception e) {
                Log.e("Exception", "Error:  " + e.toString());
            }
            return null;

        }

    }


    /**
     * The Interface to notify the new types of events has been downloaded to shared preferences.
     */
    public interface StoredTypes {
        /**
         * Called once after every generic type's data and pin images are in SharedPreferences.
         */
        void didStoreTypeOfEvents();

    }

    public interface StoredOccMeta {
        /**
         * Called once after every occupancy category and its icons are stored.
         */
        void didStoreOccupancyMeta();

    }
}
