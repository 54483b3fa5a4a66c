/*
 * Describes a profile tab as a display name, a drawable id and a status string, set from
 * arguments, from fixed settings defaults, or from a button key that selects a localised name and
 * a white or green icon.
 */
package com.raltavel.models;

import com.raltavel.around.MyApp;
import com.thebanterapp.banter.R;

public class ProfileTabItem
{
    public String name;
    public int drawableId;
    public String status;

    public ProfileTabItem(String name,int drawableId)
    {
        this.name=name;
        this.drawableId=drawableId;
        status="on";
    }

    public ProfileTabItem()
    {
        // A hard-coded English name, unlike the localised string used by the keyed constructor.
        name = "Settings";
        drawableId = R.drawable.settings_green;
        status = "on";
    }

    /**
     * Keys are matched exactly; any other key leaves name null and drawableId 0. A status of "on"
     * picks the white icon and anything else the green one, so ("points", "off") gives the points
     * string with points_green.
     */
    public ProfileTabItem(String button, String status)
    {
        if(button.equals("settings"))
        {
            name = MyApp.getContext().getResources().getString(R.string.settings);
            if (status.equals("on"))
            {
                drawableId = R.drawable.settings_white;
            } else
            {
                drawableId = R.drawable.settings_green;
            }
        }

        if(button.equals("points"))
        {
            name = MyApp.getContext().getResources().getString(R.string.points);
            if (status.equals("on"))
            {
                drawableId = R.drawable.points_white;
            } else
            {
                drawableId = R.drawable.points_green;
            }
        }

        if(button.equals("friends"))
        {
            name = MyApp.getContext().getResources().getString(R.string.friends);
            if (status.equals("on"))
            {
                drawableId = R.drawable.friends_white;
            } else
            {
                drawableId = R.drawable.friends_green;
            }
        }

        if(button.equals("history"))
        {
            name = MyApp.getContext().getResources().getString(R.string.history);
            if (status.equals("on"))
            {
                drawableId = R.drawable.history_white;
            } else
            {
                drawableId = R.drawable.history_green;
            }
        }
        // The field is always set to "on" whatever status was passed; the argument only chooses
        // the icon.
        this.status="on";
    }
}
