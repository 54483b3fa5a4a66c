/*
 * Holds one news-feed entry as string fields plus two local flags. fromJSON fills the fields from
 * an object key by key, and toJSON writes them out under their JSON key names. initBase, run by
 * the constructor, sets every string except id to empty, so fromJSON leaves those defaults
 * wherever keys are missing. liked and radarContact change only through the four toggle methods
 * and are never serialised.
 */
package com.raltavel.models;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedCell
{
	public String feed_type;

	public String title;

	public String occupancy_info;

	public String message;

	public String timestamp;

	public String user;

	public String first_name;

	public String last_name;

	public String picture_url;

	public String link_type;

	public String link;

	public String scenename;

	public String fb_profile_id;

	public String id;

	public String address;

	public String city;

	public String state;

	public String country;

	public String latitude;

	public String longitude;

	public String likesCount;

	public String commentsCount;

	public String nickname;

	public boolean liked;

	public boolean radarContact;

	public NewsFeedCell()
	{
		initBase();
	}

	public JSONObject toJSON()
	{
		JSONObject retorno = new JSONObject();
		try
		{
			// Null fields are left out, but the empty strings from initBase are still written.
			// Several keys differ from the field names: occupancy_info becomes "occupancy",
			// first_name "firstname", likesCount "likes_count" and commentsCount "comments_count".
			if(feed_type != null)
				retorno.put("feed_type", feed_type);
			if(title != null)
				retorno.put("title", title);
			if(message != null)
				retorno.put("message", message);
			if(occupancy_info != null)
				retorno.put("occupancy", occupancy_info);
			if(timestamp != null)
				retorno.put("timestamp", timestamp);
			if(user !=null)
				retorno.put("user", user);
			if(first_name != null)
				retorno.put("firstname", first_name);
			if(last_name != null)
				retorno.put("lastname", last_name);
			if(picture_url != null)
				retorno.put("picture_url", picture_url);
			if(link_type != null)
				retorno.put("link_type", link_type);
			if(link != null)
				retorno.put("link", link);
			if(scenename != null)
				retorno.put("scenename", scenename);
			if(fb_profile_id != null)
				retorno.put("fb_profile_id", fb_profile_id);
			if(id != null)
				retorno.put("id", id);
			if(address != null)
				retorno.put("address", address);
			if(city != null)
				retorno.put("city", city);
			if(state != null)
				retorno.put("state", state);
			if(country != null)
				retorno.put("country", country);
			if(latitude != null)
				retorno.put("latitude", latitude);
			if(longitude != null)
				retorno.put("longitude", longitude);
			if(likesCount != null)
				retorno.put("likes_count", likesCount);
			if(commentsCount != null)
				retorno.put("comments_count", commentsCount);
            if(nickname != null)
                retorno.put("nickname", nickname);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Resets every field except id, which keeps its current value.
	 */
	public void initBase()
	{
		feed_type = "";
		title = "";
		message ="";
		occupancy_info = "";
		timestamp = "";
		user = "";
		first_name = "";
		last_name = "";
		picture_url = "";
		link_type = "";
		link = "";
		scenename = "";
		fb_profile_id = "";
		address = "";
		city = "";
		state = "";
		country = "";
		latitude = "";
		longitude = "";
		likesCount = "";
		commentsCount = "";
		liked = false;
		radarContact = false;
		nickname = "";
	}

	public void fromJSON(JSONObject o)
	{
		// Each key is read in its own try, so a missing key keeps that field's earlier value and
		// does not stop the others.
		try
		{
			feed_type = o.getString("feed_type");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Only text posts take country from area_description, falling back to empty; a country key
		// read later in this method still overrides it.
		if(feed_type.equals("text_post"))
		{
            try
            {
                country = o.getString("area_description");
            }
            catch(Exception e)
			{
				country = "";
			}
		}

		try
		{
			title = o.getString("title");
		}
		catch (Exception e)
		{
		}

		try
		{
			message = o.getString("message");
		}
		catch(Exception e)
		{
		}

		try
		{
			occupancy_info = o.getString("occupancy_info");
		}
		catch (Exception e)
		{
		}

		try
		{
			picture_url = o.getString("picture_url");
		}
		catch (Exception e)
		{
		}

		try
		{
			// When timestamp, user or most of the later keys are missing, a stack trace is
			// printed, while title, message, occupancy_info, picture_url and firstname fail
			// silently; in both cases the field keeps its value.
			timestamp = o.getString("timestamp");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			user = o.getString("user");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			first_name = o.getString("firstname");
		}
		catch (Exception e)
		{
		}

		try
		{
			last_name = o.getString("lastname");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			scenename = o.getString("scenename");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			fb_profile_id = o.getString("fb_profile_id");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// feed_id is preferred and id is read only when feed_id is missing; if both are
			// missing, id keeps its prior value, which is null on a fresh cell.
			id = o.getString("feed_id");
		}
		catch (Exception e)
		{
			try
			{
				id = o.getString("id");
			}
			catch (JSONException jE)
			{
				jE.printStackTrace();
			}

			e.printStackTrace();
		}

		try
		{
			address = o.getString("address");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			city = o.getString("city");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			state = o.getString("state");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			country = o.getString("country");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			latitude = o.getString("latitude");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			longitude = o.getString("longitude");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			likesCount = o.getString("likes_count");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			commentsCount = o.getString("comments_count");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			link_type = o.getString("link_type");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			link = o.getString("link");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        try
        {
            nickname = o.getString("nickname");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	public boolean hasValidInfo()
	{
		boolean retorno = true;
		// False only when feed_type, timestamp and user are all empty; one non-empty field is
		// enough.
		if(feed_type.equals("") && timestamp.equals("") && user.equals(""))
		{
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Only the local flag changes; toJSON does not write it.
	 */
	public void addLike()
	{
		liked = true;
	}

	public void addUnlike()
	{
		liked = false;
	}

	/**
	 * Like addLike and addUnlike, these only flip a local flag.
	 */
	public void addToRadar() {radarContact = true;}

	public void removeFromRadar() {radarContact = false;}
}
