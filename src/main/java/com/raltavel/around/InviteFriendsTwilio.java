/*
 * Shows the device's phone contacts in a searchable list sorted by name, and sends SMS invites
 * through a GET request added to the shared Volley queue. onCreate loads the invited numbers and
 * reads the contacts into contactsList through FillContactsList and add_ordered, which skip
 * numbers already invited. It then computes the points total and hands off to InviteDialog when no
 * contacts remain. Tapping a row records the number as invited, sends one SMS, lowers the total
 * and slides the row out before animateRemoval moves the other rows up. The adapter's filter and
 * the activity share contactsList, lastSequence and untouchedContactsList, so a search result
 * replaces the list that rows are drawn from.
 */
package com.raltavel.around;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltavel.dialogs.InviteDialog;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Implements PostResponder so it can be passed as the callback of the event_tracker request; both
  * callbacks ignore the reply.
  */
 public class InviteFriendsTwilio  extends BaseActivity implements PostRequester.PostResponder {
	 	TextView textInviteEveryOne;
	 	TextView textNotNow;
	 	EditText editTextSearch;
	 	/**
	 	 * Sorted contacts currently shown; getView reads rows from it by position, and
	 	 * publishResults replaces it with each filter result.
	 	 */
	 	ArrayList<Contact> contactsList;
	 	/**
	 	 * Set in onCreate to the full list, so the filter can restart matching from every contact.
	 	 */
	 	ArrayList<Contact> untouchedContactsList;
	 	InviteContactsCellAdapter2 contactsAdapter;
	 	/**
	 	 * Length and text of the previous search constraint, compared on the next filter pass to
	 	 * tell typing-on from deleting.
	 	 */
	 	int lastSequenceLength=0;
	 	String lastSequence="";
	 	/**
	 	 * Default of 50, replaced by the "sms_invite_points" parameter when that parses as an
	 	 * integer.
	 	 */
	 	int POINTS_PER_INVITE=50;
	 	ListView listInviteContacts;
	 	/**
	 	 * Taken from the launching intent and sent to the event tracker as message and data.
	 	 */
	 	int attempt = 1;
	 	/**
	 	 * Points still on offer if every listed contact were invited, e.g. 12 contacts at 50
	 	 * points give 600; each row tap takes one invite's worth off.
	 	 */
	 	int TOTAL_ACCUMULATED=0;
	 	/**
	 	 * Row tops before a removal, keyed by adapter item id, which equals the position; emptied
	 	 * after the reflow animations are set up.
	 	 */
	 	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	 	ArrayList<Bitmap> addedBitmap;
	 	ArrayList<Contact> addedContact;
	 	int displayWidth;
	 	float scale;
	 	/**
	 	 * 16 dp in pixels for this screen, also used to size the text in writeOnDrawable.
	 	 */
	 	int mGestureThreshold;
	 	private static final float GESTURE_THRESHOLD_DIP = 16.0f;
	 	/**
	 	 * Slide-out time of a tapped row in milliseconds; DURATION_UP is the shorter reflow time
	 	 * of the rows below.
	 	 */
	 	private static final int DURATION = 1000;
	 	private static final int DURATION_UP = 100;
		private static final String POINTS = "+50";
	 	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.invite_friends_twilio);
			textInviteEveryOne=(TextView)findViewById(R.id.textInviteEveryOne);
		 	textNotNow=(TextView)findViewById(R.id.textNotNow);
		 	Bundle extras = getIntent().getExtras(); 
	        if(extras !=null) {
	        	// Bundle.getInt gives 0 when extras exist but hold no "attempt" key; with no
	        	// extras the default of 1 stays.
	        	attempt = extras.getInt("attempt");
	        }
	        // Must run before the contacts are read, because add_ordered skips numbers already in
	        // this set.
	        MyApp.loadAlreadyInvited();
	        editTextSearch=(EditText) findViewById(R.id.editTextSearch);
	        FillContactsList(getContentResolver());
	        try{
	        	// Any failure, such as a missing or non-numeric parameter, falls back to 50
	        	// points.
	        	POINTS_PER_INVITE=Integer.parseInt(MyApp.getParameterByField("sms_invite_points"));
	        }catch(Exception e1){
	        	POINTS_PER_INVITE=50;
	        }
	        
	        // Has to follow both the contact load and the points parse, since the total is their
	        // product.
	        calculateInviteAll("first_call");
	        // With no uninvited contacts the total is 0, so the screen hands off to InviteDialog;
	        // finish only takes effect after onCreate returns, so the rest of the setup still
	        // runs.
	        if(contactListExhausted())
	        	openFacebookInvite();
	        sendUITracker();
	        
	        untouchedContactsList= new ArrayList<Contact>();
	        // Both fields now refer to the same full list object; later reassignments of
	        // contactsList by the filter leave this reference on the full list.
	        untouchedContactsList=contactsList;
	        
	        addedContact=new ArrayList<Contact>();
	        addedBitmap=new ArrayList<Bitmap>();
	        Display display = getWindowManager().getDefaultDisplay();
		    Point windowWidth = new Point();  
		    display.getSize(windowWidth);
		    displayWidth = windowWidth.x;
		    scale = MyApp.getContext().getResources().getDisplayMetrics().density;
		    // Converts 16 dp to pixels, with +0.5 rounding to the nearest pixel: at density 2.0 it
		    // gives 32.5, cast to 32.
		    mGestureThreshold = (int) (GESTURE_THRESHOLD_DIP * scale + 0.5f);
	        
	        // The adapter keeps this same list as both its data and its first filtered data.
	        contactsAdapter = new InviteContactsCellAdapter2(this, R.layout.cell_invite_twilio, contactsList);
	        listInviteContacts= (ListView) findViewById(R.id.listViewInviteContacts);
	        listInviteContacts.setAdapter(contactsAdapter);
	        listInviteContacts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        
		    editTextSearch.addTextChangedListener(new TextWatcher(){
			        public void afterTextChanged(Editable e){
			        	e.toString();
			        }
			        public void beforeTextChanged(CharSequence s, int start,
			         int count, int after){
			        }
			        public void onTextChanged(CharSequence s, int start,
			         int before, int count){
			        	// Each change starts a filter pass on the adapter's single Filter, which
			        	// queues passes and publishes each result on the UI thread.
			        	contactsAdapter.getFilter().filter(s); 
			        }
			        
			}); 
	     	editTextSearch.setOnTouchListener(new View.OnTouchListener() {
			     @Override
			     public boolean onTouch(View v, MotionEvent event) {
			          // Clears the placeholder text on first touch; returning false lets the
			          // EditText still take focus and place the cursor.
			          if(editTextSearch.getText().toString().equals("Search"))
			        	  editTextSearch.setText("");
			          return false;
			     }
			});
	     	
		}
		
		public void cancelButton(View v){
			// Closes the screen without sending any invite.
			finish();
		}
		
		/**
		 * True when the total is zero or below, i.e. no contacts were listed or taps have used up
		 * the total; only onCreate consults it.
		 */
		public boolean contactListExhausted(){
			boolean retorno = false;
			if (TOTAL_ACCUMULATED <= 0)
				retorno = true;
			return retorno;
		}
		
		/**
		 * Finishing after starting InviteDialog keeps Back from returning to this screen.
		 */
		public void openFacebookInvite(){
			Intent i = new Intent(this, InviteDialog.class);
			startActivity(i);
			finish();
		}
		
		
		/**
		 * Builds a fresh list from every phone row of the contacts provider, so a contact with two
		 * numbers gives two rows; add_ordered drops repeated and already invited numbers, and the
		 * cursor is closed once every row is read.
		 */
		public void FillContactsList(ContentResolver cr){
			contactsList=new ArrayList<Contact>();
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);
			while (phones.moveToNext()) 
			{
				Contact myContact =new Contact();
				myContact.name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				myContact.phone=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				myContact.check=false;
				add_ordered(myContact);
			}
			phones.close();
		}
		
		/**
		 * "first_call" recomputes the total from the list size; any other type takes one invite
		 * off, e.g. 3 contacts at 50 give 150, then 100 after one tap. The label is updated only
		 * while the total stays above zero, so at zero it keeps its last text.
		 */
		public void calculateInviteAll(String type){
			if(type.equals("first_call")){
				TOTAL_ACCUMULATED = 0;
				try {
					// A null list makes size() throw, which the catch turns into a total of 0.
					TOTAL_ACCUMULATED = (contactsList.size()*POINTS_PER_INVITE);
				}catch (Exception e){
					TOTAL_ACCUMULATED = 0;
				}
			}else{
				TOTAL_ACCUMULATED = (TOTAL_ACCUMULATED - POINTS_PER_INVITE);
			}
			if (TOTAL_ACCUMULATED > 0){
				textInviteEveryOne.setText(getApplication().getString(R.string.inviteEveryone)+" +"+Integer.toString(TOTAL_ACCUMULATED) + " " + getApplication().getString(R.string.points));
			}
		}
		
		public void sendUITracker(){
			// Event record carrying the user's email, the event name and the attempt number as
			// both message and data, posted with this activity as responder.
			JSONObject token = new JSONObject();
			try {
				token.put("username", UserManager.getInstance().currentUser.email);
				token.put("event", "sms-invite");
				token.put("message",Integer.toString(attempt));
				token.put("data",Integer.toString(attempt));
		    	} catch (JSONException jE) {jE.printStackTrace();}
			PostRequester pRequest = new PostRequester("event_tracker", token, true, this, "event_tracker");
			pRequest.AsyncPOSTsetUserArea();
		}
		
		@Override
		public void handlePostResponse(String responseType, JSONObject jObj, String errorMsg) {
		}
		@Override
		public void handlePostResponse(String responseType, String jObj, String errorMsg) {
		}
		
		 /**
		  * Re-reads the contacts first, so the list is current and excludes numbers already
		  * invited, then joins every number with commas, e.g. "555,666", and marks each as
		  * invited. One request carries all numbers, and finishing triggers onPause, which saves
		  * the invited set.
		  */
		 public void inviteEveryOne(View v){
			 String allNumbers="";
			 FillContactsList(getContentResolver()); // fill the contacts list just when invite everyone is pushed
			 for(int i=0;i<contactsList.size();i++){
             	if(allNumbers.equals(""))
             		allNumbers+=(contactsList.get(i).phone);
             	else
             		allNumbers+=(","+contactsList.get(i).phone);
             	MyApp.alreadyInvited.add(contactsList.get(i).phone);
             }
			 inviteSMS(allNumbers);
			 finish();
		 }
		 
		 /**
		  * Strips spaces, parentheses and hyphens, e.g. "(555) 123-4567" becomes "5551234567".
		  */
		 public String clean_phones(String s){
				return s.replace(" ","").replace("(","").replace(")","").replace("-","");
			}
			
		 /**
		  * Builds the request parameters: sender email, target number or comma-separated numbers,
		  * and the device locale's country code such as "US". An exception while building is only
		  * printed, so the request is still queued.
		  */
		 public void inviteSMS(String phone_number){
             
     		Map<String,String> params =new HashMap<String,String>();
         	try { 
             	 params.put("username",UserManager.getInstance().currentUser.email);
                 params.put("to",phone_number);
                 params.put("country",MyApp.getContext().getResources().getConfiguration().locale.getCountry());
     		} catch (Exception e) {e.printStackTrace();}
     		String url = "https://prod.invite-service.example/data_models/sms/send_sms";
     		CustomRequest CR = new CustomRequest(Request.Method.GET, url, params,createMyReqSuccessListener(), createMyReqErrorListener());
     		// 10 000 ms timeout with 0 retries, so each invite is tried once.
     		CR.setRetryPolicy(new DefaultRetryPolicy(10000, 0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));	
     		RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
     		queue.add(CR);
     		CR.getUrl();
     	}
		 
		 /**
		  * Logs the "response" field of the reply; a reply without that field throws and is logged
		  * through the catch.
		  */
		 private Response.Listener<JSONObject> createMyReqSuccessListener() {
		        return new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject response) {
		             		try {
		             			if(response.getString("response").toLowerCase().equals("ok")){
		             				Log.d("Network call ", response.getString("response"));
		             			}
		             			Log.d("Network call ", response.getString("response"));
		             		}catch (Exception e) {
		             			e.printStackTrace();
		             			Log.d("Network call","Here " + e.toString());
		             		}
		        	}
		        };
		    }

		    /**
		     * Logs the failure and shows a short toast; the number stays marked as invited.
		     */
		    private Response.ErrorListener createMyReqErrorListener() {
		        return new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Log.d("Network call","Here " + error.toString());
		            	Toast.makeText(MyApp.getContext( ), getResources().getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
		            }
		        };
		    }

		    @Override
		    public void onResume() {
		    	super.onResume();
		    	// Reloads the invited set on return so numbers invited elsewhere are known to this
		    	// screen.
		    	MyApp.loadAlreadyInvited();
		    }

		    @Override
		    public void onPause() {
		    	super.onPause();
		    	// Saves the invited set whenever the screen is left, including after
		    	// inviteEveryOne finishes.
		    	MyApp.saveAlreadyInvited();
		    }
		 
		 /**
		  * Groups a cell's check image, phone text and name text.
		  */
		 private class InviteCellContacts {
		    	ImageView imageCheck;
		    	TextView textPhone;
		    	TextView textUserName;
		    }
		 
		 /**
		  * Adapter whose count and items come from filteredData while rows are drawn from the
		  * activity's contactsList; publishResults sets both to the same list so positions line
		  * up.
		  */
		 public class InviteContactsCellAdapter2 extends ArrayAdapter<Contact>  implements Filterable{
		    	
		    	private Context context;
		        private int layoutResourceId;   
		        private ArrayList<Contact> data;
		        private ArrayList<Contact> filteredData;

		        public InviteContactsCellAdapter2(Context context, int layoutResourceId, ArrayList<Contact> objects) {
		            super(context, layoutResourceId, objects);
		            this.context = context;
		            this.layoutResourceId = layoutResourceId;
		            this.data = objects;
		            this.filteredData= objects;
				   }
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            ViewHolder holder = null;
		            
		           if (convertView == null) {
		                holder = new ViewHolder();
		                
		                convertView = LayoutInflater.from(getContext())
				                .inflate(R.layout.cell_invite_twilio, parent, false);
		                holder.Hname = (TextView) convertView.findViewById(R.id.txtFriend);
		                holder.Hphone = (TextView) convertView.findViewById(R.id.textPhone);
		                holder.Hredcircle = (ImageView) convertView.findViewById(R.id.imageRedCircle);
			            holder.Hpoints = (TextView) convertView.findViewById(R.id.textPoints);
			            convertView.setTag(holder);
		            }
		            else{
		                holder = (ViewHolder) convertView.getTag();
		            }
		             
		           // Reads by position from the activity's list, which publishResults keeps equal
		           // to the adapter's filtered data.
		           holder.Hname.setText(contactsList.get(position).name);
		           holder.Hphone.setText(contactsList.get(position).phone);
		           
		           // Set on every bind, because a recycled view may now show a different contact.
		           convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// The contact is rebuilt from the row's displayed text, so it
								// matches what the user tapped.
								Contact theContact=new Contact();
								theContact.name=((TextView)v.findViewById(R.id.txtFriend)).getText().toString();;
								theContact.phone=((TextView)v.findViewById(R.id.textPhone)).getText().toString();;
								// A second tap while the row fades out sends no second invite
								if (MyApp.alreadyInvited.contains(theContact.phone)) return;
								// Marked and saved before the request is sent, so a later load of
								// the list skips this number whatever the network outcome.
								MyApp.alreadyInvited.add(theContact.phone);
								MyApp.saveAlreadyInvited();
								inviteSMS(theContact.phone);
								calculateInviteAll("update_call");
							// Starts the row 10 px right, then fades it and slides it left by its
							// width over 1000 ms; the end action restores alpha and position so
							// the recycled view draws normally, then removes the item.
							v.setTranslationX(10);
		            		v.animate()
								.setDuration(DURATION)
								.alpha(0)
								.translationX(-v.getWidth())
								.withEndAction(new Runnable() {
									@Override
									public void run() {
										v.setAlpha(1);
										v.setTranslationX(0);
										animateRemoval(listInviteContacts, v);
									}
								});
									v.refreshDrawableState();
							}
					});
		            return convertView;
		        }
		        public int getCount() {
		            // Zero when no filtered list is set.
		            return filteredData != null ? filteredData.size() : 0;
		        }
		        public Contact getItem(int position) {
		            return filteredData.get(position);
		        }
		        public long getItemId(int position) {
		            // Ids equal positions, so the top map in animateRemoval matches rows by
		            // position.
		            return position;
		        }
		        // One Filter for the adapter: its one worker runs the passes in the order typed
		        Filter filter;
		        public Filter getFilter() {
		            // Created once on first request and reused afterwards.
		            if (filter == null) filter = new Filter() {
		                @Override
		                protected FilterResults performFiltering(CharSequence constraint) {
		                    FilterResults results = new FilterResults();
		                    ArrayList<Contact> FilterResultsData = new ArrayList<Contact>();
		                    boolean refresh=false;
		                    // A constraint that does not go on from last time's means characters
		                    // were deleted or changed. contactsList then holds the narrower earlier
		                    // result, so matching restarts from the untouched list. Example: going
		                    // from "ann" to "an" must find entries that "ann" had excluded.
		                    if(lastSequenceLength>constraint.toString().length() || !constraint.toString().startsWith(lastSequence))
		                    	{
		                    	refresh=true;
		                    	}
		                    // Stored before matching so the next pass compares against this
		                    // constraint.
		                    lastSequenceLength=constraint.toString().length();
		                    lastSequence=constraint.toString();
		                    
		                    // An empty constraint returns the full adapter data.
		                    if (constraint != null && constraint.length() != 0) {
		                    	if(refresh){
		                    	 // On refresh the search restarts from the untouched full list
		                    	 // instead of the narrower earlier result.
		                    	 results.values = data;
			               		 results.count = data.size();
			              	     contactsList=untouchedContactsList;
		                    	}
		                       // Case-insensitive substring match on the name only, e.g. "an"
		                       // matches "Joanna"; English-locale uppercasing keeps the result
		                       // independent of the device locale.
		                       for (int index = 0; index < contactsList.size(); index++) {
		                            if (contactsList.get(index).name.toUpperCase(Locale.ENGLISH)
		              	                          .contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {
		              	                    	Contact c = contactsList.get(index);
		                            	FilterResultsData.add(c);
		                            }
		                        }
		                        results.values = FilterResultsData;
		                        results.count = FilterResultsData.size();
		                    } else {
		                        results.values = data;
		                        results.count = data.size();
		                    }

		                    return results;
		                }
		                @Override
		                protected void publishResults(CharSequence constraint, FilterResults results) {
		                    // The result becomes both the adapter's filtered data and the
		                    // activity's contactsList.
		                    filteredData = (ArrayList<Contact>) results.values;
		                    if (filteredData != null) {
		                    	contactsList=filteredData;
		                    	listInviteContacts.invalidate();
		                        notifyDataSetChanged();
		                    }
		                }
		            };
		            return filter;
		        }
		    }
		 
		    /**
		     * One phone row; the same person with two numbers gives two Contacts.
		     */
		    public class Contact{
		    	 public String name;
		    	 public String phone;
		    	 public boolean check;
		     	} 
		    public static class ViewHolder {		    	
				TextView Hname;				// The name of the contact
				TextView Hphone;	 			// The phone number of the contact
				ImageView Hredcircle; 		// The red circle image
				TextView Hpoints; 	// The points number
				
			 }
		    
		    // Before calling this query we are going to check whether this contact is currently on the list or no.
		    public void add_ordered(Contact c){
		    	int pos = 0;
		    	boolean contactHasBeenInserted = false;
		    	if(!(contactExists(c)) && !(isAlreadyInvited(c))){ // the contact is neither listed nor already invited
		    		if(contactsList.size() == 0){ // the list is empty so just add it
		    			contactsList.add(c);
		    			contactHasBeenInserted = true;
		    		}else{ // the contact list has names on it already so find a spot.
		    			while( (pos < contactsList.size()-1) && (!contactHasBeenInserted)){
		    				//not before the first name, not between two names that preceeds it.
		    				if((c.name.compareToIgnoreCase(contactsList.get(pos).name) < 0)){	// if it is not> than the first element, before it		
		    					contactsList.add(0,c);
		    					contactHasBeenInserted = true;
		    				} 
		    				if((c.name.compareToIgnoreCase(contactsList.get(pos).name) >= 0) && 
		    							(c.name.compareToIgnoreCase(contactsList.get(pos + 1).name) <= 0) && !contactHasBeenInserted){
		    					contactsList.add(pos + 1, c); // insert before the following element. Example: a c. if pos 0 then is added in (pos +1) position (b)
		    					contactHasBeenInserted = true;
		    				}
		    				pos++;
		    			}		    		
		    			// it has a name greater than the last name.
		    			if(!contactHasBeenInserted && (contactsList.size() > 1)){
		    				contactsList.add(c);
		    			}
		    			// it has a name greater than the first name and it is inserted after because the array size is
		    			// just 1. 
		    			if(!contactHasBeenInserted && (contactsList.size() == 1)){
		    				// it compares to the first element if it is lower that means that should be added at the beginning
		    				if(c.name.compareToIgnoreCase(contactsList.get(pos).name) <= 0){
		    					// Single-entry case, where the loop never ran: with [Mia], "Leo"
		    					// compares lower and goes first, "Sam" is appended.
		    					contactsList.add(0,c); 
		    				}else{ // not added before the first element, so just add it at the end.
		    					contactsList.add(c);
		    				}
		    			}
		    		}
		    	}
		    } 
		    
		    /**
		     * Matches on phone text only, exactly as stored, so "555-1234" and "5551234" count as
		     * different; once a match is found the result stays true.
		     */
		    public boolean contactExists(Contact c){
		    	boolean retorno = false;
		    	for(int i = 0; i < contactsList.size(); i++){
		    		if(retorno || contactsList.get(i).phone.equals(c.phone)){
		    			retorno = true;
		    		}else{
		    			retorno = false;
		    		}
		    	}    	
		    	return retorno;
		    } 
		    
		    /**
		     * Exact string match against every number in the invited set.
		     */
		    public boolean isAlreadyInvited(Contact c){
		    	boolean retorno = false;
		    	for (int i=0; i < MyApp.alreadyInvited.size(); i++){
		    		if (c.phone.equals(MyApp.alreadyInvited.get(i)))
		    			retorno = true;
		    	}
		    	return retorno;
		    }
		    /**
		     * Returns the index of the last entry matching both name and phone, or -1 when none
		     * does.
		     */
		    public int contactExists2(Contact c){
		    	int retorno = -1;
		    	for(int i=0; i<contactsList.size(); i++){
		    		if(contactsList.get(i).name.equals(c.name) && contactsList.get(i).phone.equals(c.phone)){
		    			retorno = i;
		    		}
		    	}    	
		    	return retorno;
		    }
		    
			public BitmapDrawable writeOnDrawable(int drawableId, String text){
				// The decoded resource is copied to a mutable ARGB_8888 bitmap so a Canvas can
				// draw on it.
				Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId, null).copy(Bitmap.Config.ARGB_8888, true);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				// Text size is two thirds of the 16 dp threshold, e.g. 32 px gives about 21.3 px.
				paint.setTextSize((float) (mGestureThreshold/1.5));

				Canvas canvas = new Canvas(bm);
				String auxText = text;
				// Texts over 21 characters are cut to 16 plus "...", e.g. 25 characters become 19.
				if(text.length() > 21){
					auxText = text.substring(0,16);
					auxText +="...";
				}
				// Baseline at x 5 and y height/1.35, e.g. a 100 px bitmap puts it near 74 px.
				canvas.drawText(auxText, 5, (float) (bm.getHeight()/1.35), paint);
				return new BitmapDrawable(MyApp.getContext().getResources(), bm);
			}
		 
		    /**
		     * Builds a new list without entries matching both name and phone and assigns it to
		     * contactsList; holders of the old list object still see every entry.
		     */
		    public void deleteContact(Contact c){
		    	ArrayList<Contact> newcontactsList = new ArrayList<Contact>();
		    	for(int i = 0; i < contactsList.size(); i++){
		    		if(!(contactsList.get(i).name.equals(c.name) && contactsList.get(i).phone.equals(c.phone))){
		    			newcontactsList.add(contactsList.get(i));
		    		}
		    	}
		    	contactsList = newcontactsList;
		    }
		    
		    /**
		     * This method animates all other views in the ListView container (not including viewToRemove)
		     * into their final positions. It is called after viewToRemove has been removed from the
		     * adapter, but before layout has been run. The approach here is to figure out where
		     * everything is now, then allow layout to run, then figure out where everything is after
		     * layout, and then to run animations between all of those start/end positions.
		     */
		    private void animateRemoval(final ListView listview, View viewToRemove) {
		        // Records where each remaining visible row sits before the removal changes the
		        // layout.
		        int firstVisiblePosition = listview.getFirstVisiblePosition();
		        for (int i = 0; i < listview.getChildCount(); ++i) {
		            View child = listview.getChildAt(i);
		            if (child != viewToRemove) {
		                int position = firstVisiblePosition + i;
		                long itemId = contactsAdapter.getItemId(position);
		                mItemIdTopMap.put(itemId, child.getTop());
		            }
		        }
		        // Delete the item from the adapter
		        int position = listview.getPositionForView(viewToRemove);
		        // Removes the tapped item through the adapter, which also notifies the list of the
		        // change.
		        contactsAdapter.remove(contactsAdapter.getItem(position));

		        final ViewTreeObserver observer = listview.getViewTreeObserver();
		        contactsAdapter.getFilter().filter(""); // this is made to refresh the adapter
		        editTextSearch.setText(""); // this is made to erase any residual filtered data.
		        
		        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		            public boolean onPreDraw() {
		                // Removed at once so this setup runs for one frame only, after the new
		                // layout is done.
		                observer.removeOnPreDrawListener(this);
		                boolean firstAnimation = true;
		                int firstVisiblePosition = listview.getFirstVisiblePosition();
		                for (int i = 0; i < listview.getChildCount(); ++i) {
		                    final View child = listview.getChildAt(i);
		                    int position = firstVisiblePosition + i;
		                    long itemId = contactsAdapter.getItemId(position);
		                    Integer startTop = mItemIdTopMap.get(itemId);
		                    int top = child.getTop();
		                    if (startTop != null) {
		                        // A row that moved, e.g. from top 300 to 200, is pushed back down
		                        // 100 px and animated to its new place over 100 ms.
		                        if (startTop != top) {
		                            int delta = startTop - top;
		                            child.setTranslationY(delta);
		                            child.animate().setDuration(DURATION_UP).translationY(0);
		                            // Only the first animated row gets the end action that
		                            // re-enables the list.
		                            if (firstAnimation) {
		                                child.animate().withEndAction(new Runnable() {
		                                    public void run() {
		                                        listInviteContacts.setEnabled(true);
		                                    }
		                                });
		                                firstAnimation = false;
		                            }
		                        }
		                    } else {
		                        // Animate new views along with the others. The catch is that they did not
		                        // exist in the start state, so we must calculate their starting position
		                        // based on neighboring views.
		                        int childHeight = child.getHeight() + listview.getDividerHeight();
		                        // A row that was not visible before starts one row height plus
		                        // divider below its place, or above it when it is the first child,
		                        // e.g. 80 + 2 gives 82 px.
		                        startTop = top + (i > 0 ? childHeight : -childHeight);
		                        int delta = startTop - top;
		                        child.setTranslationY(delta);
		                        child.animate().setDuration(DURATION_UP).translationY(0);
		                        if (firstAnimation) {
		                            child.animate().withEndAction(new Runnable() {
		                                public void run() {
		                                    listInviteContacts.setEnabled(true);
		                                }
		                            });
		                            firstAnimation = false;
		                        }
		                    }
		                }
		                // Emptied so the next removal starts with no stale positions.
		                mItemIdTopMap.clear();
		                return true;
		            }
		        });
		    }
	}	//end class InviteFriendsTwilio
