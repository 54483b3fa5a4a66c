/*
 * User holds account profile fields, a friend list and a photo flag. Two readers take different
 * key sets: updateData uses the constant keys, and updateFromJSON maps banter_id, profile_id and
 * phone_number. toJSON writes the keys that updateData reads back. The photo bytes live in shared
 * preferences as Base64 PNG under "userPhoto", not in this object. setUserPhotoFromFacebook fills
 * them from a background download. Friends are replaced wholesale by updateFriendsList and
 * serialized in an {id, name} shape, where id carries profile_id.
 */
package com.raltavel.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.raltavel.around.MyApp;
import com.raltavel.around.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * These JSON keys are shared by updateData, toJSON and jsonHasUserInfo.
     */
    private static final String kPassword = "password";
    private static final String kGender = "gender";
    private static final String kBirthday = "birthday";
    private static final String kEmail = "email";
    private static final String kProfileId = "id";
    private static final String kName = "name";
    private static final String kUserPhoto = "userPhoto";
    private static final String kFirst_name = "first_name";
    private static final String kLast_name = "last_name";
    private static final String kUserId = "user_id";
    private static final String kLastUpdateFriends = "lastUpdateFriends";
  	
	public int		user_id;
	public String	profile_id;
	public String	name;
	public String	email;
    public String   nick_name;
	public String	gender;
	public String	birthday;
	public String	password;
	public String	first_name;
	public String	last_name;
	/**
	 * This stays null until JSON supplies it or updateFriendsList stamps the date.
	 */
	public String	lastUpdateFriends;
	public String	userPhoto;
    public String   phone;
	
	/**
	 * This flag is set by a userPhoto key in JSON or by a successful download, and nothing here
	 * clears it.
	 */
	public boolean	userHasPhoto;

	/**
	 * Friend is an inner, non-static class, so creating one needs a User instance. The two shorter
	 * constructors leave profile_id null.
	 */
	public class Friend  {
		public String	id;
		public String 	name;
		public String 	profile_id;
		
		public Friend(String i, String n, String p){
			id = i;
			name = n;
			profile_id = p;
		}

		public Friend(String i, String n){
			id = i;
			name = n;
		}

		public Friend(){
			id = "";
			name = "";
		}
		
	}
	
    public ArrayList <Friend>	ListOfFriends;

    private void baseInit(){
        user_id = -1;
        profile_id = "";
        gender = "unknown";
        birthday = "unknown";
        name = "";
        email = "";
        userPhoto = "";
        userHasPhoto = false;
        password = "";
        first_name = "";
        last_name = "";
        nick_name = "";
        phone = "";


        ListOfFriends = new ArrayList <User.Friend>();
    }

	public User(){
        baseInit();
	}
	
    public User(JSONObject json) {
        baseInit();
        updateData(json);
    }
    
	/**
	 * Every key is optional; a missing one leaves its field unchanged.
	 */
	public void updateData(JSONObject json) {
        try {
            if (json.has("user_id"))
                this.user_id = json.getInt(kUserId);
            if (json.has("id"))
                this.profile_id = json.getString(kProfileId);
            if (json.has("name"))
                this.name = json.getString(kName);
            // Gender and birthday ignore "" and "unknown", so a placeholder never overwrites a
            // known value.
            if (json.has("gender") && !json.getString("gender").equals("") && !json.getString("gender").equals("unknown"))
                this.gender = json.getString(kGender);
            if (json.has("birthday") && !json.getString("birthday").equals("") && !json.getString("birthday").equals("unknown"))
                this.birthday = json.getString(kBirthday);
            if (json.has("email"))
                this.email = json.getString(kEmail);
            if (json.has("password"))
                this.password = json.getString(kPassword);
            if (json.has("first_name"))
                this.first_name = json.getString(kFirst_name);
            if (json.has("last_name"))
                this.last_name = json.getString(kLast_name);
            if (json.has(kUserPhoto)) {
                this.userPhoto = json.getString(kUserPhoto);
                userHasPhoto = true;
            }
            if (json.has("lastUpdateFriends"))
                this.lastUpdateFriends = json.getString(kLastUpdateFriends);
            if (json.has("phone"))
                this.phone = json.getString("phone");
            if (json.has("nickname"))
                this.nick_name = json.getString("nickname");
            
        } catch (JSONException e) {
            // A wrongly typed value, such as a non-integer user_id, ends the method here. The
            // remaining keys and the birthdate step are then skipped.
            Log.w(this.getClass().getSimpleName(), e.toString());
            return;
        }

        try {
            // When present, "birthdate" overrides birthday, including "" or "unknown"; a missing
            // key is ignored silently.
            this.birthday = json.getString("birthdate");
        } catch ( JSONException jE) {}
    }

    /**
     * Each field has its own try, so a missing key changes only that field. birthdate is read
     * after birthday and wins when both exist. banter_id also catches non-JSON exceptions.
     */
    public void updateFromJSON(JSONObject j) {
        try {first_name = (j.getString ("first_name"));} catch (JSONException jE) {jE.printStackTrace();}
        try {last_name = (j.getString ("last_name"));} catch (JSONException jE) {jE.printStackTrace();}
        try {user_id = j.getInt("banter_id");}  catch (Exception jE) {}
        try {profile_id = j.getString("profile_id");} catch (JSONException jE) {}
        try {gender = j.getString("gender");} catch (JSONException jE) {}
        try {email = j.getString("email");} catch (JSONException jE) {jE.printStackTrace();}
        try {birthday = j.getString("birthday");} catch (JSONException jE) {}
        try {birthday = j.getString("birthdate");} catch (JSONException jE) {}
        try {password = j.getString("password");} catch (JSONException jE) {}
        try {nick_name = j.getString("nickname");} catch (JSONException jE) {}
        try {phone = j.getString("phone_number");} catch (JSONException jE) {}
    }


	
	/**
	 * The first five puts are guarded one by one. The rest share the outer try, so a failure there
	 * drops every later key. Putting a null lastUpdateFriends removes that key, so it is absent
	 * from the output.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
        try {
        	try {
        	json.put(kUserId, user_id);
        	} catch (JSONException jE) {
        		jE.printStackTrace();
        	}
        	try {
        	json.put(kProfileId, profile_id);
        	} catch (JSONException jE) {
        		jE.printStackTrace();
        	}
        	try {
        	json.put(kName, name);
        	} catch (JSONException jE) {
        		jE.printStackTrace();
        	}
            try {
            json.put("nickname", nick_name);
            } catch (JSONException jE) {
                jE.printStackTrace();
            }

            try {
            json.put("phone", phone);
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            json.put(kGender, gender);
            json.put(kBirthday, birthday);
            json.put(kEmail, email);
            json.put(kPassword, password);
            json.put(kUserPhoto, userPhoto);
            json.put(kFirst_name, first_name);
            json.put(kLast_name, last_name);
            json.put(kLastUpdateFriends, lastUpdateFriends);
        } catch (JSONException e) {
            Log.w(this.getClass().getSimpleName(), e.toString());
        }
        return json;
    }


    /* Override Methods */
    @Override
    public String toString() {
        return toJSON().toString();
    }
    
    public String getFacebookAvatarURL() {
		    
		return "https://graph.facebook.com/" + profile_id + "/picture?type=large";
	}

    /**
     * The key set used is name, id and email.
     */
    public static boolean jsonHasUserInfo(JSONObject json) {
    	return json.has(kName) && json.has(kProfileId) && json.has(kProfileId) && json.has(kEmail);
    }

    /**
     * The download and decode run on a new thread, so this returns at once. userHasPhoto and the
     * stored photo change later, only if decoding yields a bitmap.
     */
    public void		setUserPhotoFromFacebook (){
        new Thread(new Runnable() {
        	public void run() {
        		try {
        			URL url = new URL (getFacebookAvatarURL());

        			Bitmap bm = BitmapFactory.decodeStream (url.openConnection().getInputStream());
        			if (bm != null){
        				setUserPhoto (bm);
        				userHasPhoto = true;
        			}
        			
        		} catch (Exception e){
        			e.printStackTrace();
        		}
        		
        	}
        }).start();
    }
    
    public void		setUserPhoto (Bitmap bm) {
    	if (bm == null) {
    		return;
    	}
    	try {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// PNG is lossless, so the quality value 85 has no effect.
    	bm.compress(Bitmap.CompressFormat.PNG, 85, baos);
    	byte [] b=baos.toByteArray();
    	String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
    	

    	SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userPhoto", imageEncoded); 
        // commit writes synchronously, so getUserPhoto sees the new image right after this
        // returns.
        editor.commit();
    	
        	
        	
    	
    	} catch (Exception e) {
    	Log.e("Exception", "Error:  " + e.toString());
    	}
    }
    
    public Bitmap 	getUserPhoto () {
    	Bitmap photo;
    	photo = MyApp.base64toBitmap(MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE).getString("userPhoto", ""));
    	return photo;
    }
    
    /**
     * The list is replaced, not appended to. id and profile_id both take the entry's "id". Entries
     * that fail to read are logged and skipped. The date stamp is set even when the array is
     * empty.
     */
    public void		updateFriendsList (JSONArray jsonlist) {
    	ListOfFriends = new ArrayList <User.Friend> ();
    	for (int i = 0; i < jsonlist.length(); i++) {
    		Friend f = new Friend ();
    		try {
    			JSONObject jsonObject = (JSONObject) jsonlist.get(i);
    			f.id = jsonObject.getString("id");
    			f.name = jsonObject.getString("name");
    			f.profile_id = jsonObject.getString("id");
    			
    			ListOfFriends.add (f);
    		} catch (Exception e) {
    			Log.d("Exception", "User.UpdateFriendList: " + e.toString());
    			e.printStackTrace();
    		}
    	}
    	// De paso guarda la fecha de hoy
    	lastUpdateFriends = Utils.fecha_actual ();
    }
    
    public JSONArray	FriendstoJSONArray () {
    	JSONArray retorno = new JSONArray();
    	// Pasa los amigos de User a formato JSON para guardarlos
    	for (int i = 0; i < ListOfFriends.size(); i++) {
    		JSONObject jsonObject = new JSONObject();
    		try {
    			jsonObject.put("id", ListOfFriends.get(i).id);
   				jsonObject.put("name", ListOfFriends.get(i).name);
   				// The second "id" put replaces the first, so each object holds profile_id under
   				// "id" plus name, the shape updateFriendsList reads.
   				jsonObject.put("id", ListOfFriends.get(i).profile_id);
   				retorno.put(jsonObject);
    		} catch (Exception e) {
    			Log.d("Exception", "User.FriendstoJSONArray: " + e.toString());
    			e.printStackTrace();
    		}
    	}
    	
    	return retorno;
    }
    
    /**
     * This returns "" when the list is null after clearFriendsList, and otherwise the same array
     * shape as FriendstoJSONArray.
     */
    public String		friendsToString (){
    	// Pasa los amigos a JSON para enviarlos al servidor
    	JSONArray auxArray = new JSONArray();
    	String retorno = "";
    	if (ListOfFriends != null) {
    		for (int i = 0; i < ListOfFriends.size(); i++) {
    			JSONObject auxObject = new JSONObject();
    			try {
    				auxObject.put("id", ListOfFriends.get(i).id);
    				auxObject.put("name", ListOfFriends.get(i).name);
    				auxObject.put("id", ListOfFriends.get(i).profile_id);
    				auxArray.put(auxObject);
    			} catch (Exception e) {
    				Log.d("Exception", "User.friendsToString");
    			}
    		}
    		retorno = auxArray.toString();
    	}

    	return retorno;
    }

    public void		clearFriendsList (){
    	// The list becomes null rather than empty. FriendstoJSONArray needs updateFriendsList to
    	// run again first, while friendsToString checks for null.
    	ListOfFriends = null;
    }

}
