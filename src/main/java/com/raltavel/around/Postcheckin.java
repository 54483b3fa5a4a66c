/*
 * Shows the processed picture from MyApp.treatedPicFile as the screen background. During setup it
 * creates a new empty temporary file under the public Pictures directory and stores it in
 * MyApp.outputFileName. disableDialog and enableDialog hide or show the share prompt's three texts
 * together. onCreate binds the views before loadImage, which needs the ImageView to exist.
 */
package com.raltavel.around;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.thebanterapp.banter.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Postcheckin extends BaseActivity {


    ImageView imageBackground;
    TextView textShare;
    TextView textNotNow;
    TextView textYeah;
    TextView textHeader;
    String operationMode;

    boolean photoToSendValid;
    Bitmap photoToSend;
    String photoToSendName;

    private static int RESULT_LOAD_IMAGE = 1887;
    private static final int CAMERA_REQUEST = 1888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postcheckin);
        doAssociations();
        loadImage();
    }



    public void doAssociations(){
        imageBackground = (ImageView) findViewById(R.id.imageBackground);
        textShare = (TextView) findViewById(R.id.textShare);
        textNotNow = (TextView) findViewById(R.id.textNotNow);
        textYeah = (TextView) findViewById(R.id.textYeah);
        textHeader = (TextView) findViewById(R.id.textHeader);

        textShare.setTypeface(MyApp.typefaceGothic);
        textNotNow.setTypeface(MyApp.typefaceGothic);
        textYeah.setTypeface(MyApp.typefaceGothic);
        textHeader.setTypeface(MyApp.typefaceGothic);

        // If the file cannot be created, the exception is only logged and MyApp.outputFileName
        // keeps its previous value.
        try {
            MyApp.outputFileName = createImageFile(".tmp");
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    public void disableDialog(){
        // INVISIBLE rather than GONE keeps the texts' layout space, so the rest of the screen does
        // not move.
        textShare.setVisibility(View.INVISIBLE);
        textNotNow.setVisibility(View.INVISIBLE);
        textYeah.setVisibility(View.INVISIBLE);
    }

    public void enableDialog(){
        textShare.setVisibility(View.VISIBLE);
        textNotNow.setVisibility(View.VISIBLE);
        textYeah.setVisibility(View.VISIBLE);
    }

    public void loadImage(){
        File imgFile = MyApp.treatedPicFile;

        // A missing file leaves the background unset. decodeFile decodes at full size and returns
        // null for unreadable data, which clears the image.
        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageBackground.setImageBitmap(myBitmap);

        }
    }


    private File createImageFile(String fileExtensionToUse) throws IOException {

        // Directory for the image file
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyImages");

        // Create the storage directory if it does not exist
        if (! storageDir.exists()){
            // mkdir creates only the last level, so the Pictures directory itself must already
            // exist. A failure is only logged, and createTempFile then throws an IOException to
            // the caller.
            if (! storageDir.mkdir()){
                Log.d("Camera", "was not able to create it");
            }
        }

        if(! storageDir.isDirectory()) {
            Log.d("Camera", "Don't think there is a dir there.");
        }

        // The timestamp has one-second resolution, but createTempFile adds its own characters
        // between prefix and suffix. Two calls in the same second therefore still get distinct
        // names, each ending in the suffix passed in, here ".tmp".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "FOO_" + timeStamp + "_image";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                fileExtensionToUse,         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

}
