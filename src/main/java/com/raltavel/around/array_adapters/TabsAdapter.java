/*
 * Renders the profile tab strip: each row shows an item's icon and name. Rows 0 to 3 are then
 * restyled, so the one matching MyApp.chosenTab gets the highlight background, a white icon and
 * white text, and the others get a white background, a green icon and black text. Child views are
 * cached in each row's tags, so recycled rows skip the lookups.
 */
package com.raltavel.around.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.around.MyApp;
import com.raltavel.models.ProfileTabItem;
import com.thebanterapp.banter.R;

import java.util.ArrayList;

public class TabsAdapter extends ArrayAdapter<ProfileTabItem> {    
    /**
     * Holds the same list that was given to the superclass; the count and item lookups read it
     * directly.
     */
    private ArrayList<ProfileTabItem> data = new ArrayList<ProfileTabItem>();    
    private LayoutInflater mInflater;   

    public TabsAdapter(Context context, int resource, ArrayList<ProfileTabItem> input) {
        super(context, resource, input);      
        mInflater = LayoutInflater.from(context);  
        this.data = input;     
    }  
    
    public int getCount() {
        return data.size();   
    }   
    
    public ProfileTabItem getItem(int index) {
        return data.get(index);   
    }   
    
    /**
     * Uses the item's drawable resource ID as its row ID.
     */
    public long getItemId(int index) {
        return data.get(index).drawableId;  
    }    
    
    public View getView(int pos, View v, ViewGroup viewgroup) {   
        // Only newly inflated rows store their children as tags keyed by their view IDs; recycled
        // rows reuse those tags.
        if (v == null) {    
            v = mInflater.inflate(R.layout.profile_tabs, viewgroup, false);
            
            v.setTag(R.id.imageTab, v.findViewById(R.id.imageTab));     
            v.setTag(R.id.textTab, v.findViewById(R.id.textTab));  
        }      

        ImageView picture = (ImageView) v.getTag(R.id.imageTab);     
        TextView name = (TextView) v.getTag(R.id.textTab);      

        // MyApp.chosenTab must be non-null for the checks below, since equals is called on it.
        ProfileTabItem item = getItem(pos);       

        // These values are overwritten below for positions 0 to 3; a row at position 4 or beyond
        // keeps the item's icon and whatever colors its recycled view last had.
        picture.setImageResource(item.drawableId);     
        name.setText(item.name); 

        // Tab 1 // History (selected tabs use the highlight color 0xFF3BAFAE)
        if (pos == 0 && MyApp.chosenTab.equals("history")) { 
        	v.setBackgroundColor(-12865618);
        	picture.setImageResource(R.drawable.history_white);
        	name.setTextColor(Color.WHITE);
        }
        else if (pos == 0) {
        	v.setBackgroundColor(Color.WHITE);
        	picture.setImageResource(R.drawable.history_green);
        	name.setTextColor(Color.BLACK);
        }

        // Tab 2 // Points
        if (pos == 1 && MyApp.chosenTab.equals("points")) { 
        	v.setBackgroundColor(-12865618);
        	picture.setImageResource(R.drawable.points_white);
        	name.setTextColor(Color.WHITE);
        }
        else if (pos == 1) {
        	v.setBackgroundColor(Color.WHITE);
        	picture.setImageResource(R.drawable.points_green);
        	name.setTextColor(Color.BLACK);
        }

        // Tab 3 // Friends
        if (pos == 2 && MyApp.chosenTab.equals("friends")) { 
        	v.setBackgroundColor(-12865618);
        	picture.setImageResource(R.drawable.friends_white);
        	name.setTextColor(Color.WHITE);
        }
        else if (pos == 2) {
        	v.setBackgroundColor(Color.WHITE);
        	picture.setImageResource(R.drawable.friends_green);
        	name.setTextColor(Color.BLACK);
        }


        // Tab 4 // Settings
        if (pos == 3 && MyApp.chosenTab.equals("settings")) { 
        	v.setBackgroundColor(-12865618);
        	picture.setImageResource(R.drawable.settings_white);
        	name.setTextColor(Color.WHITE);
        }
        else if (pos == 3) {
        	v.setBackgroundColor(Color.WHITE);
        	picture.setImageResource(R.drawable.settings_green);
        	name.setTextColor(Color.BLACK);
        }
        
        return v;  
    }
}
