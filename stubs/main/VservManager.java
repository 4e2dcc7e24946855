/*
 * Stand-in for the ad SDK that Main calls at start and at exit. Ads are not rebuilt:
 * it shows no ad, and only does what the SDK does for the app around the ad.
 */
package main;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    /** True once the app was started, so that a later startApp goes straight to the app. */
    public static boolean startMainApp = false;

    private MIDlet midlet;
    private Hashtable config;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
        this.config = config;
    }

    public void showAtStart() {
        startMainApp = true;
        ((Main) midlet).constructorMainApp();
        ((Main) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
