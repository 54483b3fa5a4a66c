package com.raltavel.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Registers the device for push messages and tells the backend its token.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
