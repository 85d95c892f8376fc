/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): only the members that
 * MainActivity calls. The signed-in profile is the JSON file named by the system property
 * facebook.profile; without one, sign-in fails. The README lists it with the other stand-ins.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENED
}
