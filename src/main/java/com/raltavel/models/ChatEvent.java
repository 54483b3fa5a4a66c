/*
 * A chat message tied to an event id, with its send time stored as epoch seconds. It can be filled
 * from JSON or copied from another ChatEvent, and it formats its age as a short relative label or
 * as a local date and time.
 */
package com.raltavel.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEvent {
    public int event_id;
    public String message;
    public long epoch;


    public ChatEvent(){

    }

    public ChatEvent(JSONObject json){
        updateWithJSON(json);
    }


    /**
     * If a key is missing, the fields read before it keep their new values, the rest keep their
     * old ones, and only a warning is logged.
     */
    public void updateWithJSON(JSONObject json){
        try {
            event_id = json.getInt("event_id");
            epoch = json.getLong("epoch");
            message = json.getString("message");
        } catch (JSONException e){
            Log.w(getClass().getSimpleName(), e.toString());
        }
    }


    public void updateWithChatEvent(ChatEvent chatEvent){
        event_id = chatEvent.event_id;
        message = chatEvent.message;
        epoch = chatEvent.epoch;
    }


    public String getDateTextForChat() {

        String dateText;

        //Get current epoch
        Date date = new Date();
        // epoch is in seconds and Date expects milliseconds, hence the multiplication.
        Date date2 = new Date(epoch * 1000);

        long diff = (date.getTime() - date2.getTime()) / 1000;   // seconds

        // Timestamps in the future are clamped to zero, so they show as "1m ago".
        if(diff < 0)
            diff = 0;

        // Worked examples: 30 s shows "1m ago", 150 s shows "2m ago", 7300 s shows "2h ago".
        // Nothing is ever shown in seconds.
        if(diff < 60){
            dateText = "1m ago";

        } else if(diff < 1 * 60 * 60){
            if(diff >= 1 * 60 && diff < 2 * 60)
                dateText = "1m ago";
            else
                dateText = diff / 60 + "m ago";

        } else if(diff < 24 * 60 * 60){
            if(diff >= 1 * 60 * 60 && diff < 2 * 60 * 60)
                dateText = "1h ago";
            else
                dateText = diff / 60 / 60 + "h ago";

        } else{
            // After a day or more, an absolute time in the device's time zone is shown, with AM
            // and PM lowercased.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma MM/dd/yy", Locale.US);
            String timezoneID = TimeZone.getDefault().getID();
            TimeZone tz = TimeZone.getTimeZone(timezoneID);
            sdf.setTimeZone(tz);

            dateText = sdf.format(date2).replace("AM", "am").replace("PM", "pm");
        }

        return dateText;
    }

}
