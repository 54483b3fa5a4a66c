// Stand-in for Google Cloud Messaging's client class (not served): only the scope that a
// registration token is asked for (see InstanceID).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
