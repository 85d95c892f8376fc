/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): only the members that
 * MainActivity calls. The signed-in profile is the JSON file named by the system property
 * facebook.profile; without one, sign-in fails. The README lists it with the other stand-ins.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

/** A click signs in: it opens the active session and calls the status callback. */
public class LoginButton extends Button {

    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    private OnErrorListener onErrorListener;
    private Session.StatusCallback sessionStatusCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** The profile file holds what the user grants, so the permissions asked for change nothing. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        sessionStatusCallback = callback;
    }

    private void logIn() {
        try {
            Request.readProfile();
        } catch (Exception e) {
            if (onErrorListener != null) {
                onErrorListener.onError(e instanceof FacebookException ? (FacebookException) e : new FacebookException(e.toString()));
            }
            return;
        }
        Session session = Session.openActiveSession();
        if (sessionStatusCallback != null) {
            sessionStatusCallback.call(session, SessionState.OPENED, null);
        }
    }
}
