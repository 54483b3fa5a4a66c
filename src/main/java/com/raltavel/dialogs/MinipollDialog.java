/*
 * Runs a one-question poll: onCreate requests the question for the app language, the JSON response
 * fills textQuestion and a ListView of answers, a tapped row becomes the chosen answer, and the
 * submit text posts it. The adapter, the selection handler and the submit click share state on the
 * activity: previousSelectedRow, globalAnswer and the submitable flag, which turns true on the
 * first selection. Any String-result response closes the screen.
 */
package com.raltavel.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinipollDialog extends BaseActivity implements PostRequester.PostResponder{

    private TextView textSkipSubmit;
    private TextView textHeader;
    private TextView textFooter;

    public TextView textQuestion;

    public ArrayList<String> listOfAnswers;
    public AnswersAdapter answersAdapter;
    public ListView listViewAnswers;

    /**
     * Row last highlighted by selectRow; null until the first selection, which is how selectRow
     * detects it.
     */
    public View previousSelectedRow;


    /**
     * Text of the tapped answer, read from the row's tag; null until a row is chosen.
     */
    public String globalAnswer;

    /**
     * Guards submission; set false in onCreate and true only in selectRow.
     */
    private boolean submitable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.minipoll_dialog);

        submitable = false;

        // Views are bound before the request goes out, since the response handler writes to
        // textQuestion and the list.
        makeAssociations();
        setTextsValues();
        getQuestionnaire();
    }


    public void makeAssociations(){
        textSkipSubmit = (TextView) findViewById(R.id.textSkipSubmit);
        textHeader = (TextView) findViewById(R.id.textHeader);
        textFooter = (TextView) findViewById(R.id.textFooter);
        textQuestion = (TextView) findViewById(R.id.textQuestion);
        listViewAnswers = (ListView) findViewById(R.id.listViewAnswers);
    }



    public void setTextsValues(){
    }




    /**
     * Before a selection this only toasts; afterwards it posts the user's email, the shown
     * question text and globalAnswer with response tag "sendMiniPoll".
     */
    public void skipSubmitClicked(View v){
        if(submitable == false){
            Toast.makeText(MyApp.getContext(), "Please select a value", Toast.LENGTH_SHORT).show();
        }else {

            try{
                JSONObject jsonToSend = new JSONObject();
                jsonToSend.put("username", UserManager.getInstance().currentUser.email);
                jsonToSend.put("question", textQuestion.getText().toString());
                jsonToSend.put("answer", globalAnswer);

                PostRequester pRequest = new PostRequester("send_minipoll_result", jsonToSend, true, this, "sendMiniPoll");
                pRequest.sendAsyncPOSTsetRating();
            }catch(Exception e){

                Log.d("Exception", "RateDialog.call");
                e.printStackTrace();
            }

        }
    }



    /**
     * Sends the app language under "language" with tag "get_minipoll", the tag the JSON handler
     * checks.
     */
    public void getQuestionnaire(){
        try{
            JSONObject jsonToSend = new JSONObject();
            jsonToSend.put("language", MyApp.getLanguage());

            PostRequester pRequest = new PostRequester("get_minipoll", jsonToSend, true, this, "get_minipoll");
            pRequest.AsyncPOSTGetValidActions();
        }catch(Exception e){
            Log.d("Exception", "getQuestionnaire.call");
            e.printStackTrace();
        }
    }




    @Override
    public void handlePostResponse(String responseTag, JSONObject result, String errorMsg) {

        // A fresh list on each call, so a repeat fetch replaces the answers rather than appending
        // to them.
        listOfAnswers = new ArrayList<>();

        if(responseTag.equals("get_minipoll")){

            try {


                String response = result.getString("response");

                // Only a "response" of "ok" in any case fills the screen; otherwise the question
                // and list stay as they are. For answers ["Yes","No"] the list gets two rows in
                // that order.
                if (response.toLowerCase().equals("ok")) {

                    textQuestion.setText(result.getString("question"));
                    JSONArray jsonArray = new JSONArray();


                    jsonArray = result.getJSONArray("answers");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        listOfAnswers.add(jsonArray.getString(i));
                    }


                    // create the adapter
                    answersAdapter = new AnswersAdapter(this, R.layout.cell_answers, listOfAnswers);

                    // assign the list adapter
                    listViewAnswers = (ListView)findViewById(R.id.listViewAnswers);
                    listViewAnswers.setAdapter(answersAdapter);

                }


            }catch (JSONException jE) {
                // A missing field stops filling at that point; the exception is only printed.
                jE.printStackTrace();
            }

        }
    }

    @Override
    public void handlePostResponse(String responseTag, String result, String errorMsg) {
        // A null result is treated as empty text so the contains check below has a string to test.
        String analizer = "";
        if(result != null){
            analizer = result;
        }
        if (responseTag.equals("sendMiniPoll")) {
            if(analizer.contains("OK")){

            }else{

            }

        }

        // Runs for every tag and every result, so any String response ends the poll screen.
        finish();

        Log.d("Debugging", "" + responseTag);


    }




    /**
     * Adapter over answer strings; each row and its click target carry the row's TextView as tag
     * so the click handler can read the answer text.
     */
    public class AnswersAdapter extends ArrayAdapter<String> {
        private  Context context;
        private  int layoutResourceId;
        private  ArrayList<String> data = null;

        public AnswersAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TextView textAnswer;
            RelativeLayout lowerzone;

            // New rows are inflated and tagged; recycled rows reuse the TextView stored in their
            // tag, and lowerzone is looked up again and retagged.
            if(row == null){
                // Get a LayoutInflater
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                // Use it to get your row
                row =inflater.inflate(layoutResourceId, parent, false);

                textAnswer = (TextView)row.findViewById(R.id.textAnswer);
                lowerzone = (RelativeLayout)row.findViewById(R.id.lowerzone);

                row.setTag(textAnswer);
                lowerzone.setTag(textAnswer);
            }else{
                // your row already exists, recover it and change the contents as needed
                textAnswer = (TextView)row.getTag();
                lowerzone = (RelativeLayout)row.findViewById(R.id.lowerzone);
                lowerzone.setTag(textAnswer);

            }

            String dataToDisplay = data.get(position);
            // A null entry leaves the row's text and click listener unchanged.
            if(dataToDisplay != null){
                textAnswer.setText(dataToDisplay);

                lowerzone.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        selectRow(v);

                        // v is the lowerzone, whose tag is this row's TextView, so the answer text
                        // comes from the tapped row.
                        globalAnswer = ((TextView)(v.getTag())).getText().toString();

                    }
                });
            }

            return row;

        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Row 0 gets type 0 and all others type 1, so the first row's view is never reused at
         * another position.
         */
        @Override
        public int getItemViewType(int position) {
            // just return the type of view you need
            int assignedType = 1;
            if(position == 0){
                assignedType = 0;
            }
            return assignedType;
        }

        /**
         * Must be greater than the largest type returned above, or the list's view recycling
         * fails.
         */
        @Override
        public int getViewTypeCount() {
            // alway be at least the number your assigning for the item type
            return 2;
        }



        /**
         * The first call, with no previous row, sets submitable and styles the submit text; later
         * calls reset the old row's background first. Each call then highlights the tapped view
         * and relabels the submit text.
         */
        public void selectRow(View v){
            if(previousSelectedRow != null){
                previousSelectedRow.setBackgroundColor(0xfdfdfd);
            }else{
                // it is null, so there was nothing before.
                submitable = true;
                textSkipSubmit.setTextColor(Color.rgb(25,200,166));
                textSkipSubmit.setTypeface(null, Typeface.BOLD);
            }

            previousSelectedRow = v;

            v.setBackgroundColor(getResources().getColor(R.color.black_overlay));
            listViewAnswers.invalidate();

            textSkipSubmit.setText("SUBMIT");
            textSkipSubmit.setTextColor(Color.rgb(25,200,166));
            textSkipSubmit.setTypeface(null, Typeface.BOLD);

        }

    }


}
