package com.raltavel.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltavel.around.MapActivity;
import com.raltavel.around.Utils;
import com.google.android.gms.gcm.GcmListenerService;
import com.thebanterapp.banter.R;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String id = data.getString("id");
        String process = data.getString("process");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        // Set for every incoming message; nothing in this service clears it.
        prefs.edit().putBoolean("notificationsPending", true).apply();

        sendNotification(message, id, process);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     */
    private void sendNotification(String message, String id, String process)
    {

        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // If process is also "chat", the block below overwrites type, so chat wins while feed_id
        // stays set as well.
        if(Utils.isNumeric(id))
        {
            intent.putExtra("type","likecomment");
            intent.putExtra("feed_id", id);
        }

        // Comparing from the literal handles a missing (null) process.
        if("chat".equals(process))
        {
            intent.putExtra("type","chat");
            intent.putExtra("chat_id", id);
        }

        // FLAG_ONE_SHOT lets the tap intent be used only once; FLAG_UPDATE_CURRENT gives the
        // replacing notification this message's extras rather than an untapped earlier one's.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle("Banter!")
                .setContentText(message)
                .setVibrate(new long[] {1,1,1})
                .setTicker(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setNumber(1);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each new message replaces the previous notification instead of
        // stacking, and setNumber(1) always shows 1.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
