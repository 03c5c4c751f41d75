/*
 * Application class holding the process-wide state used by the screens. It keeps the screen
 * counter that MainActivity raises on results and resets on stop, and a static application context
 * set in onCreate. Through ProcessLifecycleOwner it flips a static foreground flag on app-wide
 * start and stop. On API 24 and later it calls StrictMode's disableDeathOnFileUriExposure by
 * reflection, printing and ignoring any failure.
 */
package com.lanroro.adda.messenger;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import java.lang.reflect.Method;

public class MyApplicationClass extends MultiDexApplication implements LifecycleObserver {
    public static Context appContext;
    /**
     * MainActivity compares this against 2; it starts at 0 and returns to 0 whenever MainActivity
     * stops.
     */
    private  int screenCount=0;
    public   int getScreenCount(){
        return screenCount;
    }
    public void setScreenCount(int c){
        screenCount=c;
    }

    /**
     * False until the first app-wide ON_START event arrives.
     */
    public static boolean inForeground;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The observer is registered on the whole process lifecycle, so the annotated methods
        // below follow the app as a whole, not any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appContext =getApplicationContext();
        if(Build.VERSION.SDK_INT>=24){
            try{
                // The method is looked up by name, so any exception from the lookup or the call is
                // caught and printed instead of stopping startup.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public  void onMoveToBackGround() {
        // app moved to background
        inForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public  void onMoveToForeground() {
        // app moved to foreground
        inForeground = true;
    }


    public static boolean isInForeground() {
        return inForeground;
    }

    /** The push function's address; the system property adda.push.function points it elsewhere. */
    public static String pushFunctionUrl() {
        return System.getProperty("adda.push.function", "https://functions.example/sendMessages");
    }

    /** The SMS gateway's address; the system property adda.sms.gateway points it elsewhere. */
    public static String smsGatewayUrl() {
        return System.getProperty("adda.sms.gateway", "https://control.msg91.com/api/sendotp.php");
    }




}
