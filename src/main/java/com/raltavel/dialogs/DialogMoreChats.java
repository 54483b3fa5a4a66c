/*
 * Offers one action on a chat, chosen by the "type" extra: for "event" it removes the current user
 * from the event through PostRequester, otherwise it blocks the direct-message thread with a
 * Volley GET. onCreate reads the id and type, makeAssociations labels the action text from the
 * type, and textClicked sends the matching request. Either path shows a thanks toast, sets
 * RESULT_OK and finishes on success; failures show a toast and leave the screen open, while a
 * progress timeout closes it.
 */
package com.raltavel.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltavel.around.BaseActivity;
import com.raltavel.around.CustomRequest;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.managers.RadarCache;
import com.raltavel.managers.UserManager;
import com.raltavel.managers.VolleyManager;
import com.thebanterapp.banter.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogMoreChats extends BaseActivity implements BaseActivity.ProgressDialogTimeoutListener, PostRequester.PostResponder{


    /**
     * Filled from the "gen_id" and "type" extras; both stay empty when the intent carries no
     * extras, which sends a click down the block path.
     */
    String id = "";
    String type = "";

    TextView textDeleteBlock;

    int TIMEOUT = 15000;

    RadarCache listOfVenuesOnRadar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_chats);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            id = extras.getString("gen_id");
            type = extras.getString("type");
        }

        makeAssociations();
    }


    public void makeAssociations(){
        textDeleteBlock = (TextView) findViewById(R.id.textDeleteBlock);

        // Only the exact, case-sensitive value "event" selects the leave label; every other type,
        // empty included, gets the block label.
        if(type.equals("event")){
            textDeleteBlock.setText(getResources().getString(R.string.leaveUnrsvp));

        }else{
            // 1on1
            textDeleteBlock.setText(getResources().getString(R.string.block));
        }
    }


    /**
     * String-result callback for the "remove_attendee" request. responseTag is not inspected; an
     * error message keeps the screen open, any other completion thanks the user and closes it.
     */
    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        dismissProgressDialog();
        if (errorMsg != null) {
            showGenericFailMessage();
            return;
        }
	try{
            Toast.makeText(MyApp.getContext(), getResources().getString(R.string.thanks), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
	}catch(Exception e){
            e.printStackTrace();
	}
    }

    /**
     * The JSON-result overload does nothing on this screen.
     */
    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {
    }

    /**
     * Called on progress-dialog timeout; the screen closes without setResult, so the caller gets
     * RESULT_CANCELED.
     */
    @Override
    public void dialogDidTimeOut() {
        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.timeOut), Toast.LENGTH_SHORT).show();
        dismissProgressDialog();
        finish();
    }


    /**
     * The request sent depends only on the type field and uses the shared id, not on which view
     * was tapped.
     */
    public void textClicked(View v){
        TextView tmpView = (TextView) v;
        String tmpTag = tmpView.getText().toString();

        JSONObject jsonToSend = new JSONObject();

        try{

            if(type.equals("event")){
                // A failed put is only printed, and the request below is still sent with whatever
                // keys were added.
                try{
                    jsonToSend.put("username", UserManager.getInstance().currentUser.email);
                    jsonToSend.put("event_id", id);
                }catch(JSONException jE){
                    jE.printStackTrace();
                }

                // The last argument, "remove_attendee", is the tag the responder receives with the
                // result.
                PostRequester pRequest = new PostRequester("remove_attendee", jsonToSend, true, this, "remove_attendee");
                pRequest.AsyncPOSTGetComments();
            }else{
                //1on1

                dealWith1on1();

            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Sends the block as a GET with the user's email and the thread id as parameters, on the
     * app-wide queue from VolleyManager; the answer arrives in blockListener or
     * blockErrorListener.
     */
    public void dealWith1on1(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", UserManager.getInstance().currentUser.email);
        params.put("directmessage_id", id);

        String url = "https://prod.chatservice.example/data_models/chat/block";

        CustomRequest CR = new CustomRequest(Request.Method.GET, url, params, blockListener(), blockErrorListener());

        RequestQueue queue = VolleyManager.getInstance(MyApp.getContext()).getRequestQueue();
        queue.add(CR);

        // Logs the URL the request reports, for tracing the call.
        String retorno = CR.getUrl();
        Log.d("Network call", "Here "+ retorno);

    }





    /**
     * Success needs a "response" field equal to "ok" in any letter case, e.g. "OK" or "Ok"; other
     * values show a connection-error toast and keep the screen open. A body without "response"
     * throws JSONException, which is only printed.
     */
    private Response.Listener<JSONObject> blockListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jO = response;
                String responses = "";
                try{
                    responses = jO.getString("response");

                    if(jO.getString("response").toLowerCase().equals("ok")) {
                        dismissProgressDialog();
                        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.thanks), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        dismissProgressDialog();
                        Toast.makeText(MyApp.getContext(), getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
    /**
     * Network or HTTP failures log the error and toast a connection error; the screen stays open
     * for another try.
     */
    private Response.ErrorListener blockErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Network call", "Here "+ error.toString());
                Toast.makeText(MyApp.getContext(), getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
            }
        };
    }


    /**
     * Closing this way sets no result, so the caller sees RESULT_CANCELED.
     */
    public void closeClicked(View v){
        finish();
    }
}
