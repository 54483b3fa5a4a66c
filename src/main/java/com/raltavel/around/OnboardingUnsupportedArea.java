/*
 * Greets the current user by first name, names the area from the "area" extra, and asks the user
 * to confirm it. Yes opens OnboardingWinStuff and no opens OnboardingNotInArea, and either choice
 * finishes this screen. All key presses are consumed, so the two buttons are the only way forward.
 */
package com.raltavel.around;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

public class OnboardingUnsupportedArea extends BaseActivity {


    TextView textHeader1;
    TextView textHeader2;
    TextView textNo;
    TextView textYes;
    TextView textExplaination;

    /**
     * Stays "" when the intent has no extras, leaving a blank where the area name would appear in
     * the second header.
     */
    String area = "";

    /*** ACTIVITY LIFE CYCLE ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read before makeAssociations, which puts it into the second header.
            area = extras.getString("area");
        }
        setContentView(R.layout.onboarding_unsupported_area);
        makeAssociations();
    }

    /*** ASSOCIATIONS ***/

    public void makeAssociations(){
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        textHeader2 = (TextView) findViewById(R.id.textHeader2);
        textNo = (TextView) findViewById(R.id.textNo);
        textYes = (TextView) findViewById(R.id.textYes);
        textExplaination = (TextView) findViewById(R.id.textExplaination);

        textHeader1.setTypeface(MyApp.typefaceGothic);
        textHeader2.setTypeface(MyApp.typefaceGothic);
        textNo.setTypeface(MyApp.typefaceGothic);
        textYes.setTypeface(MyApp.typefaceGothic);
        textExplaination.setTypeface(MyApp.typefaceGothic);

        // Needs UserManager's current user to be set before this screen opens, because its first
        // name is read directly.
        textHeader1.setText(getResources().getString(R.string.welcomeComa) + " " +
                UserManager.getInstance().currentUser.first_name + "!");
        textHeader2.setText(getResources().getString(R.string.youAre) + " " + area +
                " " + getResources().getString(R.string.right));

    }



    /*** ON-CLICKS ***/

    public void noClicked(View v){
        openNotInArea();
        // Finishing after the start takes this screen off the back stack for both answers.
        finish();
    }

    public void yesClicked(View v){
        openWinStuff();
        finish();
    }

    /*** OPEN OTHER ACTIVITIES ***/
    private void openNotInArea(){
        Intent intent = new Intent(this,OnboardingNotInArea.class);
        startActivity(intent);
    }

    private void openWinStuff(){
        Intent intent = new Intent(this,OnboardingWinStuff.class);
        startActivity(intent);
    }

    /* Swallows all key presses, including back */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key code without calling super, so back and other keys do nothing
        // here.
        return true;
    }

    private void displayMapActivity(){
        Intent intent;
        intent = new Intent(this,MapActivity.class);
        startActivity(intent);
        finish();
    }
}
