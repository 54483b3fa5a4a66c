/*
 * Lets the user supply a check-in photo from the camera or the gallery, then shrinks it, saves it
 * as a JPEG in MyApp.treatedPicFile and hands over to PreCheckinStep2 with the incoming "mode"
 * extra. On the first launch checkFirstTime opens a tutorial screen instead, and that screen's
 * result restarts this activity, so capture only starts on a later pass. Otherwise the "camera"
 * app parameter picks the flow: "dialog" shows a chooser, while "camera" or an empty value opens
 * the camera at once. Camera shots are written to MyApp.outputFileName and read back by
 * processPhoto, and gallery picks are decoded inside onActivityResult. When onActivityResult ends
 * without a valid photo, the activity finishes.
 */
package com.raltavel.around;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.raltavel.managers.UserManager;
import com.thebanterapp.banter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Precheckin  extends BaseActivity {
    /**
     * Request codes that tell onActivityResult which launched screen is answering: a gallery pick,
     * the tutorial or a camera capture.
     */
    private static int RESULT_LOAD_IMAGE = 1887;
    private static int TUTORIAL = 1886;
    private static final int CAMERA_REQUEST = 1888;
    ImageView imageBackground;
    /**
     * Latest decoded and downsized photo, shown in imageBackground and then written out as a JPEG.
     */
    Bitmap photoToSend;
    /**
     * Comes from the "camera" app parameter, and sharedFromGallery sets it to "share".
     */
    String operationMode;
    String photoToSendName;
    /**
     * Set by processPhoto or by an OK gallery result, and cleared by cameraClicked;
     * onActivityResult only moves on to the next step while it is true.
     */
    boolean photoToSendValid;

    /**
     * doAssociations runs first so that imageBackground and a temp output file both exist before
     * any capture can start.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pre_checkin);

        doAssociations();

        operationMode = MyApp.getParameterByField("camera");

         // checkFirstTime has already opened the tutorial when it returns true, so no capture
         // starts here and the tutorial result restarts this activity.
         if (!checkFirstTime()) { // if it is the first time, does nothing

        if (operationMode.equals(""))
                operationMode = "camera";
            if (operationMode.equals("dialog")) {
                cameraClicked(null);
            }
            if (operationMode.equals("camera")) {
                launchCamera();
            }
            // In "share" mode nothing is launched from here.
            if (operationMode.equals("share")) {
            }


        }

        sendMixPanel();

    }

    /**
     * Builds a JSON object with the user's email, the event name and step "1". Any exception while
     * building it is logged and swallowed, so the check-in flow continues.
     */
    public void sendMixPanel()
    {
        try{
            JSONObject props = new JSONObject();
            props.put("User", UserManager.getInstance().currentUser.email);
            props.put("Event", "Checkin");
            props.put("Step", "1");
        } catch(Exception e)
        {
            Log.d("Exception","Send Mixpanel Precheckin");
            e.printStackTrace();
        }
    }


    /**
     * Creates a fresh .tmp file in MyApp.outputFileName and asks the camera app to write the
     * full-size picture there; processPhoto later reads that same file. If any step fails, the
     * error is only printed and no camera opens.
     */
    public void launchCamera() {


                try {
                    MyApp.outputFileName = createImageFile(".tmp");
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApp.outputFileName));
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }


    }

    /**
     * The flag lives in the app's private preferences and defaults to true. The first call opens
     * the tutorial and commits false, so every later call returns false. commit writes
     * synchronously, so the flag is stored before this method returns.
     */
    public boolean checkFirstTime()
    {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("com.raltavel.around", Context.MODE_PRIVATE);
        boolean firstTime = sharedPref.getBoolean("checkFirstTime",true);
        if (firstTime) {
            open_tut();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("checkFirstTime", false);
            editor.commit();
        }
        return firstTime;
    }


    /**
     * Handles an ACTION_SEND intent that carries an image stream: it shows the image, switches to
     * "share" mode and runs processPhoto, which works from the file in MyApp.outputFileName.
     */
    public void sharedFromGallery()
    {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM))
        {
            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null)
            {
                try{
                    imageBackground.setImageURI(imageUri);
                    operationMode = "share";
                    processPhoto(intent);
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the background view, shows the placeholder drawable and pre-creates a temp file, so
     * MyApp.outputFileName is set even before any capture.
     */
    public void doAssociations()
    {
        imageBackground = (ImageView) findViewById(R.id.imageBackground);

        // Setting initial images
        imageBackground.setImageResource(R.drawable.nothing);


        try {
            MyApp.outputFileName = createImageFile(".tmp");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a chooser and matches the tapped entry by comparing its label with the resource
     * strings. The camera entry does the same as launchCamera, and the library entry opens the
     * media store picker under RESULT_LOAD_IMAGE. onCreate calls this with a null view.
     */
    public void cameraClicked(View v)
    {
        // Reset so that only a photo from this new choice counts as valid.
        photoToSendValid = false;
        final CharSequence[] items = { getResources().getString(R.string.fromCamera), getResources().getString(R.string.fromLibrary),
                getResources().getString(R.string.cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.proveIt));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.fromCamera))) { // if the item selected has the same string as the one in the pos item.


                    try {
                        MyApp.outputFileName = createImageFile(".tmp");
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApp.outputFileName));
                        startActivityForResult(takePictureIntent, CAMERA_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                } else if (items[item].equals(getResources().getString(R.string.fromLibrary))) {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else if (items[item].equals(getResources().getString(R.string.cancel))) {
                    dialog.dismiss();
                }

            }
        });
        builder.show();

    }

    /**
     * The blocks below are not exclusive and run in order. After a tutorial result restarts this
     * activity, the final check also finishes this instance, because no photo is valid yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == TUTORIAL) {
            Intent intent = new Intent(this, Precheckin.class);
            intent.putExtra("mode", getIntent().getStringExtra("mode"));
            startActivity(intent);
            finish();
        }


        // processPhoto ignores data and reads the file that the camera wrote to
        // MyApp.outputFileName.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

            processPhoto(data);


        }


        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                // Deals with Gallery
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Turns the picked content URI into a file path through the DATA column, because
                // BitmapFactory.decodeFile needs a path.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // First decode at 1/8 size to learn the width
                try {
                    System.gc();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    photoToSend = BitmapFactory.decodeFile(picturePath, options);
                    if (photoToSend == null) { // No path for it, or not a picture the decoder reads
                        throw new IOException("Cannot decode " + picturePath);
                    }

                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.pictureIneligible), Toast.LENGTH_SHORT);
                    toast.show();
                    finish(); // As when no picture was picked
                    return;
                }

                // Decode again so the result is about 400 pixels wide
                int scaling = (8*photoToSend.getWidth())/400;
                System.gc();

                // Example: an image 4000 px wide decodes at 1/8 to 500 px, so scaling = 8*500/400
                // = 10. The decoder may round that down to a power of two. Below 50 px at 1/8 the
                // division gives 0, which is raised to 1.
                if (scaling==0)
                    scaling = 1;
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scaling;
                photoToSend = BitmapFactory.decodeFile(picturePath, options2);
                photoToSend = Utils.rotateIfNeeded(photoToSend, picturePath);
                try {
                    // A new .jpg file per pick, compressed at quality 75 of 100.
                    MyApp.treatedPicFile = createImageFile(".jpg");
                    photoToSend.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(MyApp.treatedPicFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else // Deals with camera
                photoToSend = (Bitmap) data.getExtras().get("data");

            // Set for every OK gallery result, including the branch with no data URI.
            photoToSendValid = true;
        }

        if (photoToSendValid  ) { // They passed the first sieve


            imageBackground.setImageBitmap(photoToSend);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
            String myBucket = "banter-posts-media";
            // A non-empty "media-bucket" parameter overrides the default bucket name.
            String aux = MyApp.getParameterByField("media-bucket");
            if (!aux.equals(""))
                myBucket = aux;
            // Both parts are empty, so the name is only the GMT time as yyyyMMddHHmmss followed by
            // "sc.jpg".
            String tmpUser =  ""; String tempScene = "";
            String photoName = tmpUser+format1.format(c.getTimeInMillis())+"sc"+tempScene+".jpg"; photoToSendName = "s3://bucket:"+myBucket+"//file:"+photoName;

            // Only the mode is passed on. Both paths leave the processed JPEG in
            // MyApp.treatedPicFile.
            Intent intent = new Intent(this, PreCheckinStep2.class);
            intent.putExtra("mode", getIntent().getStringExtra("mode"));
            startActivity(intent);
            finish();

        }
        else
        {
            finish();
        }


    }
    /**
     * Makes a new empty file in the public Pictures/MyImages directory. Its name is built from the
     * local time, a random part added by createTempFile and the given suffix. A failure to create
     * the directory is only logged, and createTempFile then throws IOException to the caller.
     */
    private File createImageFile(String fileExtensionToUse) throws IOException {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyImages");
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                Log.d("Camera", "was not able to create it");
            }
        }
        if (!storageDir.isDirectory()) {
            Log.d("Camera", "Don't think there is a dir there.");
        }

        // Directory seems to be there, trying to write to it:

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "FOO_" + timeStamp + "_image";

        File image = File.createTempFile(imageFileName, fileExtensionToUse, storageDir);


        return image;
    }

    /**
     * Reads the EXIF orientation of the captured file, decodes it down toward 360x480, rotates it
     * upright, shows it and saves it as a JPEG in MyApp.treatedPicFile. The intent parameter is
     * not read.
     */
    protected void processPhoto(Intent i)
    {
        // Stays 0 when the EXIF header cannot be read, so the picture is left unrotated.
        int imageExifOrientation = 0;

        try {
            ExifInterface exif = new ExifInterface(MyApp.outputFileName.getAbsolutePath());
            imageExifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int rotationAmount = 0;

        // Only the three plain rotations are mapped; mirrored or unknown orientations keep
        // rotationAmount at 0.
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationAmount = 270;
        }
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationAmount = 90;
        }
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationAmount = 180;
        }

        int targetW = 360 ;
        int targetH = 480;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;


        BitmapFactory.decodeFile(MyApp.outputFileName.getAbsolutePath(), bmOptions);
        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;

        // Example: 3264x2448 gives min(3264/360, 2448/480) = min(9, 5) = 5, so the decoder keeps
        // about one pixel in five, or in four after power-of-two rounding. A picture smaller than
        // the target gives 0, which the decoder treats as 1.
        int scaleFactor = Math.min(photoWidth/targetW, photoHeight/targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap scaledDownBitmap = BitmapFactory.decodeFile(MyApp.outputFileName.getAbsolutePath(), bmOptions);

        if (rotationAmount != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(rotationAmount);

            // Returns a rotated copy; for 90 and 270 the width and height swap.
            scaledDownBitmap = Bitmap.createBitmap(scaledDownBitmap, 0, 0, scaledDownBitmap.getWidth(), scaledDownBitmap.getHeight(), mat, true);
        }

        photoToSend = scaledDownBitmap;
        photoToSendValid = true;
        imageBackground.setImageBitmap(scaledDownBitmap);

        // Save the treated picture to treatedPicFile
        try {
            // Same JPEG quality of 75 as the gallery path, in a newly created file.
            MyApp.treatedPicFile = createImageFile(".jpg");
            FileOutputStream outFileStream = new FileOutputStream(MyApp.treatedPicFile);
            scaledDownBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outFileStream);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the check-in tutorial image under TUTORIAL, and onActivityResult turns its result into
     * a restart of this activity.
     */
    public void open_tut()
    {
        Intent intent = new Intent(this, ShowImage.class);
        intent.putExtra("image", "checkin");
        startActivityForResult(intent, TUTORIAL);

    }

}
