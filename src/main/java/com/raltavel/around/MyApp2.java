/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance works
 * app-wide. It also holds whichever activity callers last registered and forwards getContext to
 * MyApp.
 */
package com.raltavel.around;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class MyApp2 extends Application {

    private static MyApp2 instance;
    private Activity currentActivity = null;

    public static synchronized MyApp2 getInstance() {
        return instance;
    }

    public static Context getContext() {
        return MyApp.getContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void setCurrentActivity(Activity activity){
        this.currentActivity= activity;
    }

    public Activity getCurrentActivity(){
        return this.currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files load before onCreate runs.
        MultiDex.install(this);
    }

}
