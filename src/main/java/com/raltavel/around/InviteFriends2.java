/*
 * Lets the user pick phone contacts and send them one text message, or shows the event being
 * shared above the picker. FillContactsList reads the device's phone rows into a list sorted by
 * name, with duplicates removed, which InviteContactsCellAdapter2 shows. Tapping a row toggles its
 * check mark through updateCheck and adds or removes a label bitmap in the grid of chosen
 * recipients through addOrRemoveContact. Tapping a grid cell removes that recipient and unchecks
 * it in the full list. Typing in the search field runs the adapter's filter, which replaces
 * contactsList with the matching contacts. doneButton joins the chosen numbers into one sms: URI
 * and starts a send intent.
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
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class InviteFriends2 extends BaseActivity {

	InviteContactsCellAdapter2 contactsAdapter;
	ListView listInviteContacts;
	ListView listInviteCell;
	/**
	 * Contacts the list currently shows. It starts as the full sorted list and is then replaced by
	 * each filter result, so list positions always refer to this list.
	 */
	ArrayList<Contact> contactsList;
	/**
	 * The full contact list used when a search restarts or when grid removals look up a contact;
	 * onCreate points it at the same object FillContactsList built.
	 */
	ArrayList<Contact> untouchedContactsList;
	EditText editTextSearch;
	ImageView imageIcon, imagePin;
	TextView textTimes, textVenue, textCancel, textDone;
	/**
	 * addedContact and addedBitmap are parallel lists: index i of addedBitmap is the label drawn
	 * for addedContact i, so every add or remove must touch both at the same index.
	 */
	ArrayList<Contact> addedContact;
	ArrayList<Bitmap> addedBitmap;
	GridView gridAddedContacts;
	int displayWidth;
	float scale;
	int mGestureThreshold;
	/**
	 * Length and text of the previous query, read by performFiltering to decide whether the new
	 * query only extends the last one.
	 */
	int lastSequenceLength = 0;
	String lastSequence = "";
	/**
	 * One flag per contact, filled with false by FillContactsList and set by updateCheck at the
	 * row's position in contactsList.
	 */
	ArrayList<Boolean> checkedUnchecked;
	/**
	 * Gesture distance in density-independent pixels. onCreate converts it to pixels, and
	 * writeOnDrawable uses it to size its label text.
	 */
	private static final float GESTURE_THRESHOLD_DIP = 16.0f;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitefriends2);
        
        imageIcon = (ImageView) findViewById(R.id.imageIcon);
        imagePin = (ImageView) findViewById(R.id.imagePin);

        TextView textTimes = (TextView) findViewById(R.id.textTimes);
        TextView textVenue = (TextView) findViewById(R.id.textVenue);
        
        // The "shareApp" mode shares the app itself, so the event pin, time and venue are hidden
        // and only the app icon shows.
        if(MyApp.modeToShare.equals("shareApp")){
        	imagePin.setVisibility(View.INVISIBLE);
        	textTimes.setVisibility(View.INVISIBLE);
        	textVenue.setVisibility(View.INVISIBLE);
        	imageIcon.setVisibility(View.VISIBLE);

        	try {
				JSONObject props = new JSONObject();
				props.put("User", UserManager.getInstance().currentUser.email);
				props.put("Event", "app");
				props.put("Type", "app");
				props.put("Time", "app");
				props.put("From", "app");
				
			} catch (Exception e) {
				Log.d("Exception", "MapActivity.markerTurn");
				e.printStackTrace();
			}
        }
        else{
        	textTimes.setText(MyApp.timeToShare);
        	textVenue.setText(MyApp.placeToShare);
        	// These checks are separate ifs, not an else chain, so when several match, the last
        	// one to run sets the pin image.
        	if(MyApp.typeToShare.equals("Food Truck")){
        		imagePin.setImageResource(R.drawable.pinftsmall);	
        	}
        	if(MyApp.typeToShare.equals("Happy Hour")){
        		imagePin.setImageResource(R.drawable.pinhhsmall);	
        	}
        	if(MyApp.typeToShare.equals("Live Music")){
        		imagePin.setImageResource(R.drawable.pinlmsmall);	
        	}
        	if(MyApp.typeToShare.equals("SantaCon")){
        		imagePin.setImageResource(R.drawable.pinscsmall);	
        	}
        	// Generic types are looked up in upper case, so a type of "food truck" and "FOOD
        	// TRUCK" reach the same generic icon.
        	if(MyApp.inGeneric(MyApp.typeToShare.toUpperCase(Locale.ENGLISH))){
        		imagePin.setImageBitmap(MyApp.getGenericIcon(MyApp.typeToShare.toUpperCase(Locale.ENGLISH), 2));
        	}
        	// The type strings "0" to "5" all share one small pin image.
        	if(MyApp.typeToShare.equals("0")||
        			MyApp.typeToShare.equals("1")||
        			MyApp.typeToShare.equals("2")||
        			MyApp.typeToShare.equals("3")||
        			MyApp.typeToShare.equals("4")||
        			MyApp.typeToShare.equals("5")){
        		imagePin.setImageResource(R.drawable.pinoc3small);	
        	}
        	
        	imagePin.setVisibility(View.VISIBLE);
        	textTimes.setVisibility(View.VISIBLE);
        	textVenue.setVisibility(View.VISIBLE);
        	imageIcon.setVisibility(View.INVISIBLE);
        	
        }
        
        editTextSearch = (EditText) this.findViewById(R.id.editTextSearch);

        checkedUnchecked = new ArrayList<Boolean>();
        
        // Generate Contactlist
        FillContactsList (this.getContentResolver());

        untouchedContactsList = new ArrayList<InviteFriends2.Contact>();
        
        // After this assignment both fields point to the same list object. The filter later
        // assigns new lists to contactsList, so this field keeps the full list.
        untouchedContactsList = contactsList;
        
        addedContact = new ArrayList<Contact>();
        
        addedBitmap = new ArrayList<Bitmap>();
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        scale = MyApp.getContext().getResources().getDisplayMetrics().density;
        // Rounds the threshold to whole pixels; at density 2.0 this gives 16 * 2.0 + 0.5 = 32.5,
        // which truncates to 32.
        mGestureThreshold = (int) (GESTURE_THRESHOLD_DIP * scale + 0.5f);
        
        gridAddedContacts = (GridView) this.findViewById(R.id.gridAddedContacts);
                
        // The adapter keeps this full list as both its data and its filteredData until the first
        // filter pass publishes results.
        contactsAdapter = new InviteContactsCellAdapter2(this,
				R.layout.cell_invitecontacts, contactsList);
        
		listInviteContacts = (ListView) this.findViewById(R.id.listViewInviteContacts);
		listInviteContacts.setAdapter(contactsAdapter);
		listInviteContacts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		gridAddedContacts.setAdapter(new gridAdapter(this));
		
		gridAddedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	        {
				// Guards against a click position with no recipient behind it.
				if(position>=0 && position < addedContact.size()){
					Contact myLocalContact = addedContact.get(position);
					
					int i=0;
					boolean fin = false;
					// The whole list: the search may hide the contact
					while(i < untouchedContactsList.size() && !fin){
						if(untouchedContactsList.get(i).name.equals(myLocalContact.name) && untouchedContactsList.get(i).phone.equals(myLocalContact.phone)){
							fin = true;
						}
						i++;
					}
					if(fin){
						// i was incremented after the match, so the matching contact is at i-1.
						// Clearing its flag on the shared Contact object makes the row show the
						// add icon once it is redrawn.
						untouchedContactsList.get(i-1).check = false;
						listInviteContacts.invalidateViews();
					}
					
					// Removing from both lists at the same position keeps them parallel.
					addedContact.remove(position);
					addedBitmap.remove(position);
					
					gridAddedContacts.invalidateViews();

				}
			}
		});
		
		editTextSearch.addTextChangedListener(new TextWatcher() {

	    	   public void afterTextChanged(final Editable s) {
	            
	    	   }

	    	   public void beforeTextChanged(CharSequence s, int start,
	    	            int count, int after) {
	    	   
	    	   }
	
	    	   public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	   {
	    		   // Every change to the text starts a filter pass; results arrive later in
	    		   // publishResults.
	    		   contactsAdapter.getFilter().filter(s);
	    	   }
		});
		
		// OnTouch Comprobation
		
		editTextSearch.setOnTouchListener(new View.OnTouchListener() {
	    	   
	      @Override
	      public boolean onTouch(View v, MotionEvent event) {
	          // Clears the "Search" placeholder on the first touch. Returning false leaves the
	          // touch to the EditText, so it still gains focus and places the cursor.
	          if (editTextSearch.getText().toString().equals("Search")){
	        	  editTextSearch.setText("");
	          }
	    	  return false;
	      }
	   });
    }


	public void cancelButton(View v){
		finish();		
	}
	
	public void doneButton(View v){
		
		  //********************************************************
		  // SHARE KIIP TAP
		  //********************************************************
		String sChances = MyApp.getParameterByField("chancesKiipTapping");
		// Defaults to 10 unless the "chancesKiipTapping" parameter is non-empty and numeric.
		int chances = 10;
		if (!sChances.equals("") && Utils.isNumeric(sChances)){
			chances = Integer.parseInt(sChances);
		}
		boolean toKiip = Utils.lotteryWon(chances);
		if (toKiip){
			String kiip_rewards = MyApp.getParameterByField("kiip_rewards");
			boolean showK = false;
			
			if (kiip_rewards.equals("active")){
				showK = true;
			}

		}
		  
		  
		  Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO);
          smsIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Each number gets a trailing ";"; with numbers 555 and 777 the URI becomes
          // "sms:555;777;".
          String recipients="sms:";
        	
          for(int i=0; i<addedContact.size(); i++){
        	recipients+=addedContact.get(i).phone+";";
          }
          
          smsIntent.setData(Uri.parse(recipients));

          String shareBody = MyApp.messageToShare;
          smsIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
          // The body is set both as EXTRA_TEXT and as the "sms_body" extra, which messaging apps
          // read for an sms: intent.
          smsIntent.putExtra("sms_body", shareBody);
          startActivity(smsIntent);

          this.finish();
    }
	
	/**
	 * Hides list rows whose shown name does not contain s, ignoring case, and shows the rest. An
	 * empty s changes nothing.
	 */
	public void refreshSearch(String s){
		
		if(!s.equals("")){
			for(int i=0;i<listInviteContacts.getCount();i++){
				View v = listInviteContacts.getChildAt(i);
				String nombre = ((TextView) v.findViewById(R.id.txtFriend)).getText().toString();
				
				if(!nombre.toUpperCase(Locale.ENGLISH).contains(s.toUpperCase(Locale.ENGLISH))){
	            	v.setVisibility(View.INVISIBLE);
	            } else{
	            	v.setVisibility(View.VISIBLE);
	            }

	    	}
			contactsAdapter.notifyDataSetChanged();
			listInviteContacts.invalidate();
		}
    }
	
	// *******************************************
	// Adapter for the Listview Contacts
	// *******************************************
	
	public class InviteContactsCellAdapter2 extends ArrayAdapter<Contact> implements Filterable {
		private Context context;
		private int layoutResourceId;
		/**
		 * data is the full list passed in; filteredData is the list getCount and getItem use,
		 * replaced by each published filter result.
		 */
		private ArrayList<Contact> data;
		private ArrayList<Contact> filteredData;

		public InviteContactsCellAdapter2(Context context, int layoutResourceId,
				ArrayList<Contact> data) {
			super(context, layoutResourceId, data);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.data = data;
			this.filteredData = data;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (convertView == null) {
                //VIEWHOLDER
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.cell_invitecontacts, parent, false);
  
                holder.Hname = (TextView) convertView.findViewById(R.id.txtFriend);
                holder.Hphone = (TextView) convertView.findViewById(R.id.textPhone);
                holder.Hcheck = (ImageView) convertView.findViewById(R.id.imageCheck);
                
                convertView.setTag(holder);
            }
            else 
            {
               holder = (ViewHolder) convertView.getTag();
            }
			
				// Reads contactsList rather than filteredData. publishResults sets both fields to
				// the same list, so positions match after each filter pass.
				holder.Hname.setText(contactsList.get(position).name);
				holder.Hphone.setText(contactsList.get(position).phone);
				
				if(contactsList.get(position).check){ // already selected
					holder.Hcheck.setImageResource(R.drawable.invitecheck);	
				}	
					else{	
						holder.Hcheck.setImageResource(R.drawable.inviteadd);
					}
			
			// The row's contact is identified by the name and number its TextViews show, which are
			// the possibly shortened name and the raw number. The same pair then toggles both the
			// check mark and the recipient grid.
			convertView.setOnClickListener(new View.OnClickListener() {
			    
				public void onClick(View v) {
			        Contact theContact = new Contact();
			        theContact.name = ((TextView) v.findViewById(R.id.txtFriend)).getText().toString();
			        theContact.phone = ((TextView) v.findViewById(R.id.textPhone)).getText().toString();

			        updateCheck(theContact, true);
		            addOrRemoveContact(theContact.name, theContact.phone);
		            v.refreshDrawableState();
			    }
			});	
			return convertView;
		}
		
		@Override
	    public int getCount(){
		    // A null result counts as an empty list.
		    return filteredData !=null ? filteredData.size() : 0;
		}
		
		@Override
		public Contact getItem(int position){
			return filteredData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
		    return position;
		}
		
		/**
		 * Only rows on screen are searched. getChildAt takes an index counted from the first
		 * visible row, so position i maps to child i minus the first visible position. When
		 * switcher is false, nothing changes.
		 */
		public void updateCheck(Contact c, boolean switcher){
			
			int contadorView = listInviteContacts.getFirstVisiblePosition();
			
			for(int i=listInviteContacts.getFirstVisiblePosition(); i<=listInviteContacts.getLastVisiblePosition(); i++){
				
				View v = listInviteContacts.getChildAt(i-contadorView);
				
				String nombre = ((TextView) v.findViewById(R.id.txtFriend)).getText().toString();
				String fono = ((TextView) v.findViewById(R.id.textPhone)).getText().toString();
				
				if(nombre.equals(c.name) && fono.equals(c.phone) && switcher){
					if(!contactsList.get(i).check){	
						((ImageView) v.findViewById(R.id.imageCheck)).setImageResource(R.drawable.invitecheck);
						contactsList.get(i).check = true;
						checkedUnchecked.set(i, true);
					}	
					else{	
						((ImageView) v.findViewById(R.id.imageCheck)).setImageResource(R.drawable.inviteadd);
						contactsList.get(i).check = false;
						checkedUnchecked.set(i, false);
					}
				}
			}
		}
		
		// One Filter for the adapter: its one worker runs the passes in the order typed
		Filter myFilter;
		@Override
		public Filter getFilter(){
		    if (myFilter == null) myFilter = new Filter(){

		    	@Override
		        protected FilterResults performFiltering(CharSequence charSequence){
		    		
		            FilterResults filterResults = new FilterResults();
		            ArrayList<Contact> filterResultsData = new ArrayList<Contact>();
		            
		            boolean refresh = false;
		            
	                // When the query does not go on from the last one, for example "Ann" then "An"
	                // or "Ian", contactsList still holds the narrower earlier result, so matching must
	                // restart from untouchedContactsList.
	                if(lastSequenceLength>charSequence.toString().length() || !charSequence.toString().startsWith(lastSequence)){
	                	refresh = true;
	                }
	                lastSequenceLength = charSequence.toString().length();
	                lastSequence = charSequence.toString();
		            
		            if(charSequence != null && charSequence.length() != 0){
		            	
		            	if(refresh){
		            		filterResults.values = data;
		            		filterResults.count = data.size();
		            		// Resets contactsList to the full list so the loop below scans every
		            		// contact. The values set just above are replaced at the end of this
		            		// branch.
		            		contactsList = untouchedContactsList;
		            	}
		            	
		            	for(int i=0;i<contactsList.size();i++){
		            		
		            		// Substring match on the name only, upper-cased with English rules, so
		            		// "ann" matches "Joanna".
		            		if(contactsList.get(i).name.toUpperCase(Locale.ENGLISH).contains(charSequence.toString().toUpperCase(Locale.ENGLISH))){
		            			Contact c = contactsList.get(i);
		            			filterResultsData.add(c);	
		            		}
		            	}
		       
		                filterResults.values = filterResultsData;
		        		filterResults.count = filterResultsData.size();
		            }
		            else{
		            	// An empty query brings back the adapter's full list.
		            	filterResults.values = data;
		        		filterResults.count = data.size();
		            }

		            return filterResults;
		        }
		    	
		        @Override
		        protected void publishResults(CharSequence charSequence, FilterResults filterResults){
		        	
		        	// Runs on the UI thread. Assigning the result to both filteredData and
		        	// contactsList keeps getCount and getView reading the same list.
		        	filteredData = (ArrayList<Contact>) filterResults.values;
		        	
		            if(filteredData != null){
		            
		            	contactsList = filteredData;
		            	
		            	listInviteContacts.invalidate();
		            	
		            	notifyDataSetChanged();
		            }
		        }
		    };
		    return myFilter;
		}
	}

	/**
	 * Each row of the phone data table is one name and number pair, so a person with two numbers
	 * gives two contacts.
	 */
	public void FillContactsList (ContentResolver cr) {
		contactsList = new ArrayList<Contact>();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null, null, null);
		
		while (phones.moveToNext())
		{
 			Contact myContact = new Contact();
		
 			myContact.name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
 			// Names longer than 20 characters become the first 18 plus "...", so a 25-character
 			// name is shown as 21 characters.
 			if(myContact.name.length()>20){
				myContact.name = myContact.name.substring(0,18)+"...";
			}
			myContact.phone= phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			myContact.check = false;
			
			// Duplicate checks and ordering compare the name after it has been shortened.
			add_ordered(myContact);
		}
		phones.close();
		
		// Sized after all inserts, so the list has one false flag per contact kept.
		for(int i=0;i<contactsList.size();i++){
			checkedUnchecked.add(false);
		}
	}

	/**
	 * Insertion into a list kept sorted by name, ignoring case. A contact with the same name and
	 * number as one already present is skipped. For example, with [Ann, Carl], "Bob" passes the
	 * between-check at i=0 and lands at index 1.
	 */
	public void add_ordered (Contact c) {
		boolean inserted= false;
		int i=0;
		if(!contactExists(c)){
			if (contactsList.size() == 0) {
				contactsList.add(c);
				inserted = true;
			}
			else{
				// The loop compares neighbours i and i+1, so it runs only when the list has at
				// least two entries; the single-entry case is handled below.
				while (i<contactsList.size()-1 && !inserted) {
					if (c.name.compareToIgnoreCase((contactsList.get(i).name))<0) {
						contactsList.add(0, c);
						inserted = true;
					}
					// goes between element i and element i+1
					if (c.name.compareToIgnoreCase((contactsList.get(i).name))>=0 && c.name.compareToIgnoreCase((contactsList.get(i+1).name))<=0) {
						if(!inserted){
							contactsList.add(i+1, c);
							inserted = true;
						}
					}
					i++;
				}
				
			}
			// No gap was found, so the name sorts after every entry and is appended. For example,
			// "Dan" is appended to [Ann, Bob, Carl].
			if(!inserted && contactsList.size()>1){
					contactsList.add(c);
			}
			// With one entry the loop never ran and i is still 0, so the new name is compared with
			// that single entry.
			if(!inserted && contactsList.size()==1){
				if(c.name.compareToIgnoreCase((contactsList.get(i).name))<=0){
					contactsList.add(0,c);	
				}
				else{
					contactsList.add(c);	
				}
			}
		}
	}

	/**
	 * Exact match on both name and number. Once a match is found, later iterations skip the
	 * comparison, so the result stays true.
	 */
	public boolean contactExists (Contact c) {
		boolean retorno = false;
		for (int i=0; i<contactsList.size(); i++) {
			if(!retorno){
				if(contactsList.get(i).name.equals(c.name) && contactsList.get(i).phone.equals(c.phone)){
					retorno = true;
				}else {
					retorno = false;
				}
			}
		}
		return retorno;
	}
	
	/**
	 * Returns the index of the last contact matching on name and number, or -1 when none matches.
	 */
	public int contactExists2 (Contact c) {
		int retorno = -1;
		for (int i=0; i<contactsList.size(); i++) {
			if(contactsList.get(i).name.equals(c.name) && contactsList.get(i).phone.equals(c.phone)){
			retorno = i; 
			}
		}
		return retorno;
	}
	
	private class InviteCellContacts {

		TextView textUserName;
		 TextView textPhone;
		ImageView imageCheck;

	}

	/**
	 * Rows, filter results and the full list hold the same Contact objects, so a check flag set
	 * through one list shows in all of them.
	 */
	public class Contact{
		public String name;
		public String phone;
		public boolean check;
	}
	
	/**
	 * Toggles a recipient: a matching name and number is removed along with its bitmap, and false
	 * is returned; otherwise it is appended with a new label bitmap, and true is returned.
	 */
	public boolean addOrRemoveContact(String name, String phone){
        
		boolean retorno = true;
		boolean fin = false;
		for(int i=0; i<addedContact.size() && !fin; i++){
			if(addedContact.get(i).name.equals(name) && addedContact.get(i).phone.equals(phone)){
				fin = true;
				addedContact.remove(i);
				addedBitmap.remove(i);
				gridAddedContacts.refreshDrawableState();
				// After a removal the grid gets a new adapter. The new adapter reads the same
				// shared lists.
				gridAddedContacts.setAdapter(new gridAdapter(this));
				gridAddedContacts.invalidateViews();
				retorno = false;
			}
		}

		if(!fin){
			Contact aux = new Contact();
			aux.name = name;
			aux.phone = phone;
			
			addedContact.add(aux);
			// The leading space moves the name slightly off the label's edge.
			Bitmap bm = writeOnDrawable(R.drawable.textbackground, " "+name).getBitmap();	
			addedBitmap.add(bm);
			gridAddedContacts.invalidateViews();
		}
		
        return retorno;   
    }
	
	/**
	 * Draws text in white on a copy of a drawable resource and returns the result. The copy is
	 * made mutable because a Canvas can only draw into a mutable bitmap.
	 */
	public BitmapDrawable writeOnDrawable(int drawableId, String text){

        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId, null).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        
        // With a 32-pixel threshold the text size is about 21.3 pixels.
        paint.setTextSize((float) (mGestureThreshold/1.5));
               
        Canvas canvas = new Canvas(bm);
        String auxText;
        
        // Texts longer than 21 characters keep their first 16 plus "..."; a 22-character label
        // becomes 19 characters.
        if(text.length()>21){
        	auxText = text.substring(0,16)+"...";
        }
        else{
        	auxText = text;
        }
        // The baseline sits at about 74% of the bitmap's height, 5 pixels from the left edge.
        canvas.drawText(auxText, 5, (float) (bm.getHeight()/ 1.35), paint);

        return new BitmapDrawable(MyApp.getContext().getResources(), bm);

    }
	
	/**
	 * Caches the three views of a contact row in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		TextView	Hname;
        TextView 	Hphone;
        ImageView	Hcheck;
    }
	
	/**
	 * Shows one ImageView per bitmap in addedBitmap. Items and ids are not used; clicks are
	 * resolved by position against addedContact.
	 */
	public class gridAdapter extends BaseAdapter{
	    private Context mContext;

	    public gridAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return addedBitmap.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        if (convertView == null) {
	            // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	          
	            imageView.setAdjustViewBounds(true);
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            // Padding is in raw pixels, not scaled by density.
	            imageView.setPadding(8, 8, 8, 8);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	        // An out-of-range position is caught here, and the cell keeps whatever image it had
	        // before.
	        try{
	        	imageView.setImageBitmap(addedBitmap.get(position));
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	        return imageView;
	    }
	}
}
