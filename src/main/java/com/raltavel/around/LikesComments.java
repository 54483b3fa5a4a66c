/*
 * Shows the likes summary and the comment thread of one feed post, and lets the user add comments.
 * onCreate reads the post id, like count and keyboard mode from the launching intent and fills the
 * header. It then asks PostRequester for the comments, and PostRequester answers through
 * handlePostResponse, keyed by the request tag. Sending a comment stashes the text in
 * temporaryComment. The "add_comment" reply then either puts that text back in the box, or
 * prepends a local row and reports the running count of added comments to the caller as the
 * "result" extra. Each row's avatar is fetched by a DownloadImagesTask keyed on the username
 * stored as the image view's tag.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesComments extends BaseActivity implements PostRequester.PostResponder {

	TextView textLikesCount;
	TextView textTo;
	TextView textLikersTail;
	ImageView imageArrow;
	ImageView imageArrowBottom;
	ListView listOfComments;
	ImageView imageNoComments;
	TextView textNoComments;
	TextView textBeTheFirst;
	EditText editComment;
	/**
	 * Text of the last sent comment, kept so it can be restored in the box on failure or shown as
	 * the local row on success.
	 */
	String temporaryComment = "";
	
	String feed_id;
	/**
	 * Only the value "low" is acted on: the soft keyboard is hidden once the comments have loaded.
	 */
	String keyboardStatus;
	
	ArrayList<CommentCell> listOfCommentsArray;
	
	CommentsArrayAdapter commentsAdapter;
	
	/**
	 * Comments added during this visit; sent back to the caller as the "result" extra after each
	 * success.
	 */
	int commentsAdded;
	Intent returnIntent;
	
	int likesCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_comments);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			feed_id = extras.getString("feed_id");
			keyboardStatus = extras.getString("keyboardStatus");
			try {
				// The count arrives as a string; a missing or non-numeric value, e.g. "abc", falls
				// back to zero likes.
				likesCount = Integer.parseInt(extras.getString("likesCount"));
			} catch (Exception e) {
				likesCount = 0;
				e.printStackTrace();
			}
		}
		
		// Order matters: views must be bound before initializeScreen writes to them, and the
		// comment request comes last so its reply finds them ready.
		makeAssociations();
		initializeScreen();
		retrieveComments();
		
		sendMixPanel("comments");
	}
	
	public void makeAssociations () {
		textTo = (TextView) findViewById(R.id.textTo);
		textLikesCount = (TextView) findViewById(R.id.textLikesCount);
		textLikersTail = (TextView) findViewById(R.id.textLikersTail);
		imageArrow = (ImageView) findViewById(R.id.imageArrow);
		imageArrowBottom = (ImageView) findViewById(R.id.imageArrowBottom);
		editComment = (EditText) findViewById(R.id.editComment);
		listOfComments = (ListView) findViewById(R.id.listOfComments);
		imageNoComments = (ImageView) findViewById(R.id.imageNoComments);
		textNoComments = (TextView) findViewById(R.id.textNoComments);
		textBeTheFirst = (TextView) findViewById(R.id.textBeTheFirst);
		
		imageNoComments.setVisibility(View.INVISIBLE);
		textNoComments.setVisibility(View.INVISIBLE);
		textBeTheFirst.setVisibility(View.INVISIBLE);
		
		commentsAdded = 0;
		// Built once and reused, so each later setResult carries the updated count.
		returnIntent = new Intent();
	}
	
	public void initializeScreen () {
		// Plural wording is written first and the switch below overrides it for zero and one; for
		// 3 likes the header reads the likersTo text, then "3 " with the likersPeople text, then
		// the plural tail, and a negative count also falls to the plural default.
		textTo.setText(getResources().getString(R.string.likersTo) + " ");		
		textLikesCount.setText(Integer.toString(likesCount) + " " + getResources().getString(R.string.likersPeople) + " ");
		textLikersTail.setText(getResources().getString(R.string.likersTailPlural));
		
		switch (likesCount) {
			case 0:
				textTo.setText(getResources().getString(R.string.nobodyLiked));
				textLikesCount.setText("");
				textLikersTail.setText("");
				break;
				
			case 1:
				textLikesCount.setText("1 " + getResources().getString(R.string.likersPerson) + " ");
				textLikersTail.setText(getResources().getString(R.string.likersTailSingular));
				break;
				
			default:
				break;
		}
	}
	
	public void retrieveComments () {
		JSONObject json = new JSONObject();
		try {
			json.put("feed_id", feed_id);			
		} catch (JSONException jE) {
			jE.printStackTrace();
		}
		// The reply comes back asynchronously through handlePostResponse with the tag
		// "get_comments_for_post".
		PostRequester pRequest = new PostRequester("get_comments_for_post", json, true, this, "get_comments_for_post");
		pRequest.AsyncPOSTGetComments();
	}

	/**
	 * Replies for this screen are handled in the string variant below; this one does nothing.
	 */
	@Override
	public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {	
	}
	
	@Override
	public void handlePostResponse(String responseTag, String result, String errorMsg) {
	
		if (responseTag.equals("get_comments_for_post")) {
			try {
				JSONArray jA = new JSONArray(result);
				if (jA != null) {
					// An empty array still goes on to build an empty list and adapter, so a first
					// comment has a list to be prepended to.
					if (jA.length() == 0) {
						noCommentsLook();
					}
					
					listOfCommentsArray = new ArrayList<CommentCell>();
					
					// Newest comments first
					for (int i = 0; i < jA.length(); i++) {
						// Server order [a, b, c] becomes [c, b, a] because each cell is inserted
						// at the front.
						listOfCommentsArray.add(0, new CommentCell(jA.getJSONObject(i)));
					}
				} else {
					noCommentsLook();
				}
				
				commentsAdapter = new CommentsArrayAdapter(this, R.layout.cell_feed2, listOfCommentsArray);
				listOfComments.setAdapter(commentsAdapter);
				
				if (keyboardStatus.equals("low")) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
				}
				
			} catch (Exception jE) {
				jE.printStackTrace();
				// No list to read (unreachable server, or not JSON): shown as none, so a
				// comment can still be added
				handlePostResponse(responseTag, "[]", errorMsg);
			}
		}
		
		// The tag checks are separate ifs, so a comments reply never reaches this branch; a reply
		// that is not JSON or lacks "response" also counts as a failure.
		if (responseTag.equals("add_comment") && !commentAdded(result)) {
			// Not kept by the server: the text goes back into the box to send again
			editComment.setText(temporaryComment);
			showGenericFailMessage();
		} else if (responseTag.equals("add_comment")) {
			// The empty-state overlay is cleared only if it was showing, i.e. when this is the
			// first comment.
			if (imageNoComments.getVisibility() == View.VISIBLE) {
				yesCommentsLook();				
			}
			
			// A local row stands in for the new comment without reloading: the timestamp "now"
			// makes the adapter print "Now", and the current user's email as username makes a tap
			// on the name open the user's own profile.
			CommentCell commentCell = new CommentCell();
			commentCell.firstName = "You";
			commentCell.nickname = "You";
			commentCell.comment = temporaryComment.trim();
			commentCell.timestamp = "now";
			commentCell.username = UserManager.getInstance().currentUser.email;
			// Relies on listOfCommentsArray and commentsAdapter having been created by the
			// comments reply.
			listOfCommentsArray.add(0, commentCell);
			listOfComments.invalidate();
			commentsAdapter.notifyDataSetChanged();
			
			editComment.setText("");
			
			commentsAdded++;
			// The count is cumulative: after two successful sends the caller receives result 2.
			returnIntent.putExtra("result", commentsAdded);
			setResult(RESULT_OK, returnIntent);
			
		}		
	}
	
	private boolean commentAdded(String result) {
		try {
			// Success means a "response" field equal to "ok" in any case, e.g. {"response":"OK"};
			// parse errors and a missing field give false.
			return new JSONObject(result).getString("response").equalsIgnoreCase("ok");
		} catch (Exception e) {
			return false;
		}
	}
	
	public void noCommentsLook () {
		imageNoComments.setVisibility(View.VISIBLE);
		textNoComments.setVisibility(View.VISIBLE);
		textBeTheFirst.setVisibility(View.VISIBLE);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
	}
	
	public void yesCommentsLook () {
		imageNoComments.setVisibility(View.INVISIBLE);
		textNoComments.setVisibility(View.INVISIBLE);
		textBeTheFirst.setVisibility(View.INVISIBLE); 
	}
	
	/**
	 * Binds CommentCell items to cell_feed2 rows, reusing recycled rows and starting one avatar
	 * download per bind.
	 */
	public class CommentsArrayAdapter extends ArrayAdapter<CommentCell> {
        private Context context; 
        private int layoutResourceId;    
        private ArrayList<CommentCell> data = null;
        
        public CommentsArrayAdapter(Context context, int layoutResourceId, ArrayList<CommentCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	CommentCell commentItem = getItem(position);
        	
            View row = convertView;
            
            if (row == null) {
            	row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            }
            
            TextView textUserPost = (TextView)row.findViewById(R.id.textUserPost);
            TextView textUserName = (TextView)row.findViewById(R.id.textUserName);
            TextView textDateTime = (TextView)row.findViewById(R.id.textDateTime);
            ImageView imageUserPhoto = (ImageView)row.findViewById(R.id.imageUserPhoto);
            
            textUserName.setText(commentItem.nickname);
            textUserPost.setText(commentItem.comment);
            // The username is stored as the tag of both the name and photo views: the name's tag
            // picks the profile to open, and the photo's tag drives and later validates the avatar
            // download.
            textUserName.setTag(commentItem.username);
            
            // Only the local row carries the literal "now"; server timestamps go through
            // Utils.getClockMessage.
            if (!commentItem.timestamp.equals("now")) {
                textDateTime.setText(Utils.getClockMessage(commentItem.timestamp));	
            } else {
            	textDateTime.setText("Now");	
            }
            
            imageUserPhoto.setTag(commentItem.username);
            // A new task runs on every bind, including when a recycled row is rebound;
            // onPostExecute discards results whose tag no longer matches.
            new DownloadImagesTask().execute(imageUserPhoto);
            
            textUserName.setOnClickListener(new View.OnClickListener() {            	
            	@Override
            	public void onClick (View v) {
            		String username = (String) v.getTag();
        			
        			// The current user's own name maps to openProfile(""), which opens Profile
        			// with no extras.
        			if (username.equals(UserManager.getInstance().currentUser.email)){
        				openProfile("");        				
        			} else {
        				openProfile(username);        		
        			}
            	}
            });

            return row;
            
        }
    }
	
	/**
	 * One comment, either read from the server or built locally; every field starts as "", so
	 * absent keys leave empty strings rather than null.
	 */
	public class CommentCell {
		String timestamp;
		String firstName;
		String lastName;
		String username;
		String comment;
		String nickname;
		
		public CommentCell (JSONObject jO) {
			initBase();
			
			try {
				if (jO.has("timestamp")) {
					timestamp = jO.getString("timestamp");
				}
				
				if (jO.has("first_name")) {
					firstName = jO.getString("first_name");
				}
				
				if (jO.has("last_name")) {
					lastName = jO.getString("last_name");
				}
				
				if (jO.has("username")) {
					username = jO.getString("username");
				}
				
				if (jO.has("comment")) {
					comment = jO.getString("comment");
				}
				
				if (jO.has("nickname")) {
					nickname = jO.getString("nickname");
				}
				
			} catch (JSONException jE) {
				// A failing read keeps the fields read so far and leaves the rest empty.
				jE.printStackTrace(); 
			}
			
		}
		
		public CommentCell () {
			initBase();
		}
		
		public void initBase () {
			timestamp = "";
			firstName = "";
			lastName = "";
			username = "";
			comment = "";
			nickname = "";
		}
		
	}
	
	/**
	 * An empty string or the current user's email opens Profile without extras; any other username
	 * opens it in "other_user" mode with that email.
	 */
	public void openProfile (String userToOpen) {
        Intent ii = new Intent(this, Profile.class);
        
        if (!userToOpen.equals("")) {
        	if (!userToOpen.equals(UserManager.getInstance().currentUser.email)) {
        		ii.putExtra("mode", "other_user");
                ii.putExtra("email", userToOpen);
        	}
        }
        
        startActivity(ii);
    }
	
	public void sendCommentClicked (View v) {
		// Whitespace-only input sends nothing; otherwise the untrimmed text is sent, while the
		// local row later shows it trimmed.
		if (!editComment.getText().toString().trim().equals("")) {
			JSONObject jO = new JSONObject();
			try {
				jO.put("username", UserManager.getInstance().currentUser.email);
				jO.put("feed_id", feed_id);
				jO.put("comment", editComment.getText().toString());
				// The box is cleared before the reply arrives; the "add_comment" failure path
				// restores this saved text.
				temporaryComment = editComment.getText().toString();
				editComment.setText("");
			} catch (JSONException jE) {
				jE.printStackTrace();
			}
			PostRequester pRequest = new PostRequester("add_comment", jO, true, this, "add_comment");
			// The reply comes back to handlePostResponse with the tag "add_comment".
			pRequest.sendAsyncPOSTgetFeed();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
		}
	}
	
	public void likersClicked (View v) {
		Intent ii = new Intent(this, ListOfLikers.class);     
        ii.putExtra("feed_id", feed_id);
        startActivity(ii);
	}
	
	/**
	 * Loads the avatar for one ImageView off the main thread; the username is taken from the
	 * view's tag at start and compared again before the image is set.
	 */
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
	     ImageView imageView = null;
	     String toFind = null;
	      
	     
	     @Override
	     protected Bitmap doInBackground(ImageView... imageViews) {
	         this.imageView = imageViews[0];
	         toFind = (String)imageView.getTag();
	         return download_Image(toFind);
	     }
	 
	     
	     @Override
	     protected void onPostExecute(Bitmap result) {
	    	 // A row recycled for another user meanwhile is left to that user's own download
	    	 if (!toFind.equals(imageView.getTag())) {
	    		 return;
	    	 }
	    	 // A failed download shows the bundled default user image.
	    	 if (result != null) {
	    		 imageView.setImageBitmap(result);
	    	 } else {
	    		 imageView.setImageResource(R.drawable.userimage);
	    	 }
	     }
	 
	     
	     private Bitmap download_Image(String localuser) {
	    	 
	    	 Bitmap retorno = null;
	    	 
	    	 // Email-like tags ask the profile-picture endpoint first; anything else, or an email
	    	 // whose picture did not decode, falls through to the direct-URL path below.
	    	 if (localuser.contains("@") && localuser.contains(".")){ // Verificando se o login do cara é um e-mail 	    	 
			        try {
			        	JSONObject localjson = new JSONObject();
			        	localjson.put("username", localuser);
		                HttpClient httpclient = new DefaultHttpClient();
		                String url = "https://prod.chatapp.example/data_models/get_profile_pic";
		                // The endpoint is always called with a trailing slash.
		                if (!url.substring(url.length()-1,url.length()).equals("/")){
		                 url = url + "/";
		                }
		                HttpPost httppost = new HttpPost(url);
		                String aux = new String (localjson.toString().getBytes("ISO-8859-1"),"UTF-8");
		                StringEntity se = new StringEntity(aux, "UTF-8");
		                se.setContentType(new BasicHeader("Content-Type",  "application/json"));
		                httppost.setEntity(se);
		                HttpResponse response = httpclient.execute(httppost);
		                HttpEntity entity = response.getEntity();
		                String cabessa = response.getAllHeaders().toString();
		                Log.d("Header",cabessa);
		                if (entity != null) {
		                    BufferedHttpEntity httpentity = new BufferedHttpEntity(entity);
		                    // BufferedHttpEntity reads the whole body into memory before it is
		                    // decoded; a body that is not an image decodes to null.
		                    retorno = BitmapFactory.decodeStream(httpentity.getContent());
		                    
		                }
		            } catch (Exception e) {
		             Log.e("Exception" ,"Error:  "+e.toString());
		            }
			        
			        if (retorno != null) {
				    	 // Crops to a 300-pixel circle when the view's current tag contains "@" or
				    	 // "graph.facebook" or is numeric.
				    	 if (((String)imageView.getTag()).contains("@") || ((String)imageView.getTag()).contains("graph.facebook")
				    			 || Utils.isNumeric((String)imageView.getTag())) {
				    		 retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
				    	 }
				    	 return retorno;
				     } 
	    	 }
	     
	    	 if (retorno == null) { 
	    		 String tempFBProfile = localuser;
	    		 String url = localuser;
	    		 
	    		 boolean encircled = false;	    		 
	    		 
	    		 // A numeric user is a Facebook id
	    		 if (Utils.isNumeric(tempFBProfile)) {
	    			 // Example: tag "12345" is placed into the Graph picture address with
	    			 // type=large, and the result is cropped to a circle afterwards.
	    			 url = "https://graph.facebook.com/" + tempFBProfile + "/picture?type=large";
		    		 encircled = true;
		    	 }
	    		 
	    		 try {
	    			 	URL imageUrl = new URL(url);
	    			 	String protocol = imageUrl.getProtocol();
	    			 	// Only http and https URLs are opened; any other scheme leaves the result
	    			 	// null.
	    			 	if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
	    			 		URLConnection conn = imageUrl.openConnection();
	    			 		conn.connect();
	    			 		InputStream is = conn.getInputStream();
	    			 		BufferedInputStream bis = new BufferedInputStream(is);
	    			 		retorno = BitmapFactory.decodeStream(bis);	          	               
	    			 		bis.close();
	    			 		is.close();             	             
	    			 	}
	    		 } catch (IOException e) {
	    			 Log.e("Hub", "Error getting the image from server : " + e.getMessage());
	            }
	            	
		    	if (encircled) {
		    		// getCroppedBitmap passes null through, so a failed Facebook fetch still
		    		// yields null.
		    		retorno = RoundedImageView.getCroppedBitmap(retorno, 300);
		    	}
	    	 }
	    	 return retorno;
	     }
	 
	 }
	
	/**
	 * ImageView that draws its bitmap drawable as a circle the width of the view; getCroppedBitmap
	 * is also used directly by the avatar task.
	 */
	public static class RoundedImageView extends ImageView {
	    public RoundedImageView(Context context) {
	        super(context);
	    }
	 
	    public RoundedImageView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	 
	    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	 
	    @Override
	    protected void onDraw(Canvas canvas) {
	 
	        Drawable drawable = getDrawable();
	 
	        if (drawable == null) {
	            return;
	        }
	        if (getWidth() == 0 || getHeight() == 0) {
	            return;
	        }
	        // Assumes the drawable is a BitmapDrawable; the copy is a mutable ARGB_4444 bitmap,
	        // and super.onDraw is not called, so only the circle is painted.
	        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
	        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_4444, true);
	 
	        int w = getWidth();
	 
	        Bitmap roundBitmap =  bitmap;
	        if (bitmap != null) {
	        	roundBitmap = getCroppedBitmap(bitmap, w);
	        }
	        canvas.drawBitmap(roundBitmap, 0, 0, null);
	 
	    }
	 
	    /**
	     * Returns a radius-by-radius bitmap, so 300 gives a 300x300 image holding a circle of
	     * about 150 pixels' radius; null input gives null.
	     */
	    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
	    	Bitmap sbmp;
	    	if (bmp != null) {
		        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
		            // Scaling ignores aspect ratio, so a 400x200 source is stretched to a square
		            // before masking.
		            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
		        } else
		            sbmp = bmp;
		        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
		                sbmp.getHeight(), Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(output);
		 
		        final Paint paint = new Paint();
		        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());
		 
		        paint.setAntiAlias(true);
		        paint.setFilterBitmap(true);
		        paint.setDither(true);
		        canvas.drawARGB(0, 0, 0, 0);

		        // The paint colour matters only as an opaque mask; for a 300-pixel side the circle
		        // below is centred at (150.7, 150.7) with radius 150.1, the integer half plus
		        // small offsets.
		        paint.setColor(Color.parseColor("#BAB399"));

		        // Draw a circle and keep only the part of the bitmap inside it
		        canvas.drawCircle(sbmp.getWidth() / 2+0.7f, sbmp.getHeight() / 2+0.7f, sbmp.getWidth() / 2+0.1f, paint);
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(sbmp, rect, rect, paint);
		        return output;
	    	} else
	    		return null;
	    }
	 
	}
	
/**
 * Builds analytics properties with the current user's email; "comments" maps to the SeeComments
 * event and any other source to SeeLikes. Exceptions, including a missing current user, are only
 * logged.
 */
public void sendMixPanel(String from) {
		
		try {
			JSONObject props = new JSONObject();
			props.put("User", UserManager.getInstance().currentUser.email);
			
			if (from.equals("comments")) {
				props.put("Event", "SeeComments");
			} else {
				props.put("Event", "SeeLikes");
			}
			
		} catch (Exception e) {
			Log.d("Exception", "Send Mixpanel Fly to Place");
			e.printStackTrace();
		}
	}
	
	
}
