/*
 * Holds the payment service's session in one static field that every subclass screen shares, so
 * all pay screens see the same session or the same null.
 */
package com.chinaums.pppay;

import android.app.Activity;

/**
 * Base of the pay screens: the session of the payment service they run in.
 */
public class BasicActivity extends Activity {

    /** The payment service's session; null until the service hands one in. */
    public static SessionInfo sessionInfo;

    public static class SessionInfo {
        /** "0" when the session's cards may pay offline. */
        public String unSuportOffline;
    }
}
