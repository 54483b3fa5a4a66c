package com.raltavel.around;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.thebanterapp.banter.R;

/**
 * Full-screen tutorial image named by the extra image: "discoverer" (also the default),
 * "chat_tutorial", "tiles" or "checkin". A tap closes it and returns RESULT_OK to a caller that
 * started it for a result.
 */
public class ShowImage extends BaseActivity {
    private static final String TAG = "ShowImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image);

        String image = getIntent().getStringExtra("image");
        Log.d(TAG, "Tutorial " + image);

        ImageView imageTutorial = (ImageView) findViewById(R.id.imageTutorial);
        if ("chat_tutorial".equals(image)) {
            imageTutorial.setImageResource(R.drawable.tutorial_chat);
            imageTutorial.setContentDescription(getString(R.string.tutorialChat));
        } else if ("tiles".equals(image)) {
            imageTutorial.setImageResource(R.drawable.tutorial_tiles);
            imageTutorial.setContentDescription(getString(R.string.tutorialTiles));
        } else if ("checkin".equals(image)) {
            imageTutorial.setImageResource(R.drawable.tutorial_checkin);
            imageTutorial.setContentDescription(getString(R.string.tutorialCheckin));
        }
    }

    public void closeClicked(View v) {
        setResult(RESULT_OK);
        finish();
    }
}
