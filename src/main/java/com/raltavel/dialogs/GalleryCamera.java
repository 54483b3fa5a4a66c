/*
 * Asks the user to pick camera or gallery, records the choice as a status string on the
 * Communicator singleton, and closes. It registers itself as that singleton's listener in
 * onCreate, but its status callback does nothing.
 */
package com.raltavel.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.Communicator;
import com.thebanterapp.banter.R;

public class GalleryCamera extends BaseActivity implements Communicator.CommunicatorListener{



    ImageView imageGallery;
    ImageView imageCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Communicator.getInstance().setListener(this);
        setContentView(R.layout.camera_gallery);
        imageGallery = (ImageView) findViewById(R.id.imageGallery);
        imageCamera = (ImageView) findViewById(R.id.imageCamera);

    }



    public void communicatorStatusChanged(){

    }




    /**
     * The status is set before finish(), so it is already stored when the screen closes.
     */
    public void cameraClicked(View v){
        Communicator.getInstance().setStatus("cameraPicked");
        finish();
    }


    public void galleryClicked(View v) {
        Communicator.getInstance().setStatus("galleryPicked");
        finish();
    }

}
