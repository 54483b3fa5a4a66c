/*
 * Keeps a per-event occupancy list in ocList and publishes it to MyApp. loadOccupancyPlus sends a
 * get_occupancy2 request. The String overload of handlePostResponse parses the reply array, clears
 * ocList, merges each item through addToOcList, then stores the list globally and triggers MyApp's
 * update before calling the success command. getOccupancyEvents separately rebuilds ocList from
 * global events of type occupancy, and the JSON overload only logs.
 */
package com.raltavel.around.clients;

import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.models.EventOccupancyPlus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OccupancyPlusClient extends BaseClient implements PostRequester.PostResponder {
    /**
     * Shared by getOccupancyEvents, the response handler and addToOcList. Each rebuild clears it
     * first, so a later reply replaces a list built from the global events.
     */
    ArrayList<EventOccupancyPlus> ocList = new ArrayList<EventOccupancyPlus>();

    public OccupancyPlusClient(Command sCommand, Command fCommand) {
        super(sCommand, fCommand);
    }

    public void loadOccupancyPlus(Location location) {
        Log.d("Refresh", "At OccupancyPlusClient.loadOccupancyPlus");
        String toSend = "";
        PostRequester pRequest = new PostRequester("get_occupancy2",toSend,true,this,this.getClass().getSimpleName());
        pRequest.sendAsyncGETOccupancyPlus();
    }

    public void getOccupancyEvents(){
        Log.d("Refresh", "At OccupancyClient.getOccupancyEvents");
        ocList.clear();
        // Each event whose type is exactly "occupancy" contributes one entry with its event_id and
        // type_ext; other events are skipped.
        for (int i=0;i<MyApp.getGlobalEventListUntouchable().size();i++){
            EventOccupancyPlus eO = new EventOccupancyPlus();
            if (MyApp.getGlobalEventListUntouchable().get(i).type.equals("occupancy")){
                eO.event_id = MyApp.getGlobalEventListUntouchable().get(i).event_id;
                eO.type_ext = MyApp.getGlobalEventListUntouchable().get(i).type_ext;
                ocList.add(eO);
            }
        }
    }


    @Override
    public void handlePostResponse(String responseTag, JSONObject result,String errorMsg) {
        Log.d("Refresh", "At OccupancyClient.handlePostResponse1");
    }

    @Override
    public void handlePostResponse(String responseTag, String result,String errorMsg) {

        Log.d("Refresh", "At OccupancyClient.handlePostResponse1");

        if((result != null) && (errorMsg == null))
        {
            try {

                JSONArray jsonOutter = new JSONArray(result);

                        // Clearing before the loop makes every reply rebuild the list from
                        // scratch, so an event absent from the reply drops out.
                        ocList.clear();
                        for (int i = 0; i < jsonOutter.length(); i++) {
                            JSONObject jsonInner = jsonOutter.getJSONObject(i);
                            // Errors inside addToOcList are caught there, so a malformed item is
                            // skipped and the rest are still merged; only an unparseable array
                            // reaches the catch below.
                            addToOcList(jsonInner);
                        }

                if (ocList != null){
                    MyApp.setGlobalOccupancyList(ocList);
                    MyApp.updateGlobalwithOccupancy();
                }

                // The success text is a fixed placeholder; the data is read from MyApp, not from
                // this argument.
                successCommand.execute("Nothing really");
                Log.d("Refresh", "At OccupancyPlusClient.handlePostResponse2");
                Log.d("Refresh", "Updating occ. Received: "+ocList.toString());

            }
            catch (JSONException e) {

                Log.w(this.getClass().getSimpleName(), e.toString());
                failCommand.execute("Error Code on Server" + result.toString());

            }
        }
        else
        {
            Toast.makeText(
                    MyApp.getContext(),
                    "Something went wrong retrieving objects",
                    Toast.LENGTH_SHORT).show();

            failCommand.execute("Error connecting with the server");
        }

    }

    // Merges the characteristic into the entry for its event, creating the entry if needed
    public void addToOcList (JSONObject json){
        boolean end = false;
        try {
            // Linear search by numeric event_id, where the first match absorbs the item. For
            // example, items for event "5" with characteristics occupancy then noise yield one
            // entry for 5 holding both.
            for (int i=0;i<ocList.size() && !end;i++){
                if (ocList.get(i).event_id == Integer.parseInt(json.getString("event_id"))){
                    ocList.get(i).addCharacteristic(json);
                    end = true;
                }
            }
            // When size() is 0 the loop never ran and end is still false, so this amounts to
            // creating a new entry whenever no match was found.
            if (ocList.size()==0 || !end){
                EventOccupancyPlus eO = new EventOccupancyPlus();
                eO.event_id = Integer.parseInt(json.getString("event_id"));
                eO.username = json.getString("user");
                eO.timestamp = json.getString("timestamp");

                // For a new entry, type_ext is taken from this item's value only when its
                // characteristic is occupancy, compared case-insensitively, after conversion by
                // MyApp.translate_from_legacy.
                if (json.getString("characteristic").toLowerCase().equals("occupancy")){
                    eO.type_ext = MyApp.translate_from_legacy(json.getString("value"));
                }

                eO.addCharacteristic(json);
                ocList.add(eO);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
