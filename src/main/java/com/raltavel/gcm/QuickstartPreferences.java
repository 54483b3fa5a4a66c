package com.raltavel.gcm;

/**
 * Contains the settings and preferences used GCM.
 */

public class QuickstartPreferences {

    /**
     * Key names only; the same strings must be used wherever these values are written and read.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
