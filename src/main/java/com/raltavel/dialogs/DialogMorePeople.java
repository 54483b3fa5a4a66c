/*
 * Two-choice prompt: "definitely" opens the ListOfRadarPeople2 screen, "nah" just closes; neither
 * choice sets a result.
 */
package com.raltavel.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.ListOfRadarPeople2;
import com.raltavel.around.MyApp;
import com.thebanterapp.banter.R;

public class DialogMorePeople extends BaseActivity{


    TextView textDefinitely;
    TextView textNah;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_morepeople);

        makeAssociations();
    }



    public void makeAssociations(){
        textDefinitely = (TextView) findViewById(R.id.textDefinitely);
        textNah = (TextView) findViewById(R.id.textNah);

    }



    /**
     * finish() after startActivity removes this prompt from the back stack, so leaving the list
     * does not return here.
     */
    public void definitelyClicked(View v){
        Intent intent = new Intent(MyApp.getContext(), ListOfRadarPeople2.class);
        startActivity(intent);
        finish();
    }

    public void nahClicked(View v){
        finish();
    }




}
