/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): only the members that
 * MainActivity calls. The signed-in profile is the JSON file named by the system property
 * facebook.profile; without one, sign-in fails. The README lists it with the other stand-ins.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** Answers /me with the profile file; an unreadable one gives a null user. */
    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        GraphUser user = null;
        try {
            if (session.isOpened()) {
                user = new GraphUser(readProfile());
            }
        } catch (Exception e) {
            user = null;
        }
        // The callback runs on the caller's thread before this method returns. In the Facebook SDK
        // the request runs in the background and a RequestAsyncTask is returned.
        callback.onCompleted(user, new Response());
    }

    public static JSONObject readProfile() throws Exception {
        String path = System.getProperty("facebook.profile");
        if (path == null) {
            throw new FacebookException("No Facebook profile given (system property facebook.profile)");
        }
        InputStream in = new FileInputStream(path);
        try {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } finally {
            in.close();
        }
    }
}
