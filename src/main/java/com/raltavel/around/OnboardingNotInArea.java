/*
 * Asks where the user is when their area is not covered. Confirming stores a non-empty answer in
 * MyApp.unsupportedArea, opens OnboardingNotInAreaExtend with the text as the "area" extra, and
 * closes this screen.
 */
package com.raltavel.around;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.thebanterapp.banter.R;

public class OnboardingNotInArea extends BaseActivity {

    EditText editWhereAreYou;
    TextView textConfirm;
    TextView textHeader1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_not_in_area);
        makeAssociations();
    }

    public void makeAssociations() {
        editWhereAreYou = (EditText) findViewById(R.id.editWhereAreYou);
        textConfirm = (TextView) findViewById(R.id.textConfirm);
        textHeader1 = (TextView) findViewById(R.id.textHeader1);
        editWhereAreYou.setTypeface(MyApp.typefaceGothic);
        textConfirm.setTypeface(MyApp.typefaceGothic);
        textHeader1.setTypeface(MyApp.typefaceGothic);
    }

    public void confirmClicked(View v) {
        logSession();
        openNotInAreaExtend();
        finish();
    }

    private void openNotInAreaExtend() {
        Intent intent = new Intent(this, OnboardingNotInAreaExtend.class);
        intent.putExtra("area", editWhereAreYou.getText().toString());
        startActivity(intent);
    }

    public void logSession() {
        String place = editWhereAreYou.getText().toString();
        // An empty entry leaves any earlier MyApp.unsupportedArea in place.
        if(!place.equals(""))
            MyApp.unsupportedArea = place;
    }

    /**
     * Returning true consumes every key press, Back included, so the only way forward is the
     * confirm button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

}
