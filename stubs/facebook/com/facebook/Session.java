/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): only the members that
 * MainActivity calls. The signed-in profile is the JSON file named by the system property
 * facebook.profile; without one, sign-in fails. The README lists it with the other stand-ins.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Opens a new active session, as the login button does once the user signs in. */
    public static Session openActiveSession() {
        activeSession = new Session();
        activeSession.state = SessionState.OPENED;
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /** The stand-in signs in without a login activity, so there is no result to take. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public String toString() {
        return "Session{state:" + state + "}";
    }
}
