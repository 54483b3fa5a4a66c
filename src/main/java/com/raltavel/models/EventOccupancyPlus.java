/*
 * Keeps characteristic/value pairs for one event in two parallel arrays, filled from a JSON array,
 * from a reduced array that keeps the first pair per characteristic, or one object at a time
 * through addCharacteristic. baseInit resets every field and runs first in both constructors and
 * in updateFromReducedJson, so those paths start empty. pointer counts the slots filled by
 * addCharacteristic, and sizes is how many pairs toJSONArray writes.
 */
package com.raltavel.models;

import android.util.Log;

import com.raltavel.around.MyApp;
import com.raltavel.around.Utils;
import com.raltavel.managers.UserManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventOccupancyPlus
{
    public String username;
    public int event_id;
    public int sizes;
    public String[] cat;
    public String[] value;
    public String type_ext;
    public String timestamp;
    /**
     * Capacity of the arrays that baseInit and updateFromReducedJson allocate; addCharacteristic
     * writes into these fixed-size arrays.
     */
    int MAXCAT=10;
    public int pointer;

    public EventOccupancyPlus()
    {
        baseInit();
    }

    public EventOccupancyPlus(JSONArray json)
    {
        baseInit();
        try
        {
            // The arrays are sized to the input here, replacing the MAXCAT-sized ones from
            // baseInit. A missing key or a non-numeric event_id stops the parse at that element,
            // and the fields keep what was read so far.
            sizes = json.length();
            cat = new String[sizes];
            value = new String[sizes];
            if(json.length() > 0)// There can be initial info like username or id
            {
                event_id = Integer.parseInt(json.getJSONObject(0).getString("event_id"));
                username = json.getJSONObject(0).getString("username");
            }
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject j = json.getJSONObject(i);
                // Each element overwrites event_id, so the last element's value is the one kept.
                event_id = Integer.parseInt(j.getString("event_id"));
                cat[i] = j.getString("characteristic");
                value[i] = j.getString("value");
            }
        }
        catch(Exception e)
        {
            Log.w(this.getClass().getSimpleName(), "Here: " + e.toString());
            e.printStackTrace();
        }

    }
    private void baseInit()
    {
        event_id=-1;
        username="";
        sizes=0;
        type_ext = "0";
        pointer=0;
        cat = new String[MAXCAT];
        value = new String[MAXCAT];
        timestamp="";
    }
    public void updateFromReducedJson(JSONArray json)
    {
        baseInit();
        try
        {
            sizes = json.length();
            cat = new String[MAXCAT];
            value = new String[MAXCAT];
            int index=0;
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject j = json.getJSONObject(i);
                // The last element that carries a timestamp wins; elements without one are only
                // logged.
                try
                {
                    timestamp = j.getString("timestamp");
                }
                catch(JSONException exception)
                {
                    Log.d("JSONException", "No timestamp in updateFromReducedJson");
                }
                // List.contains tolerates the still-null slots, so only the first pair per
                // characteristic is stored: for values "1" then "2" under characteristic "a", slot
                // 0 holds "a"/"1" and index ends at 1.
                if (!Arrays.asList(cat).contains(j.getString("characteristic")))
                {
                    cat[index] = j.getString("characteristic");
                    value[index] = j.getString("value");
                    index++;
                }
            }
        }
        catch(Exception e)
        {
            Log.w(this.getClass().getSimpleName(), "Here: " + e.toString());
            e.printStackTrace();
        }

    }
    public void addCharacteristic(JSONObject j)
    {
        boolean exists=false;
        try
        {
            // The object must carry event_id, user, timestamp, characteristic and value; getString
            // throws at the first missing key and every later step is skipped.
            event_id = Integer.parseInt(j.getString("event_id"));
            username = j.getString("user");

            if(!timestamp.equals(""))// If there is already a timestamp
            {
                // The stored timestamp is replaced only when compareTimestamps returns a positive
                // result for the incoming one.
                if(Utils.compareTimestamps(j.getString("timestamp"), timestamp) > 0)// we should use the latest one
                {
                    timestamp = j.getString("timestamp");
                }
            }
            else
            {
                timestamp = j.getString("timestamp");
            }

            int index = pointer;
            // An existing characteristic has its value replaced in place and index moves to its
            // slot; a new one goes into slot pointer. With "a" and "occupancy" stored (pointer 2),
            // an incoming occupancy of "3" updates slot 1 and pointer stays 2.
            if(pointer>0) // check duplicity
            for(int i=0;i<pointer;i++)
            {
                if(cat[i].equals(j.getString("characteristic")))
                {
                    exists=true;
                    value[i]=j.getString("value");
                    index=i;
                }
            }
            if(!exists)
            {
                cat[pointer] = j.getString("characteristic");
                value[pointer] = j.getString("value");
            }
            // Case-insensitive, and it runs before pointer advances so that index still names the
            // slot just written, whether new or updated.
            if(j.getString("characteristic").toLowerCase().equals("occupancy"))
            {
                type_ext = MyApp.translate_from_legacy(value[index]);
            }
            if(!exists)
            {
                pointer++;
                sizes = pointer; // the pairs toJSONArray writes
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public JSONArray toJSONArray()
    {
        JSONArray retorno = new JSONArray();
        try
        {
            // Writes the first sizes slots; username comes from the current user's email in
            // UserManager, not from the username field.
            for (int i = 0; i < sizes; i++)
            {
                JSONObject j = new JSONObject();
                j.put("event_id", event_id);
                j.put("username", UserManager.getInstance().currentUser.email);
                j.put("characteristic", cat[i]);
                j.put("value", value[i]);
                retorno.put(j);
            }
        }
        catch(JSONException e)
        {
            Log.w(this.getClass().getSimpleName(), "Here: " + e.toString());
            e.printStackTrace();
        }
        return retorno;
    }
    public String toString()
    {
        return toJSONArray().toString();
    }
}
