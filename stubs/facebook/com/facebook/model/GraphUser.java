/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): only the members that
 * MainActivity calls. The signed-in profile is the JSON file named by the system property
 * facebook.profile; without one, sign-in fails. The README lists it with the other stand-ins.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** A Graph API user, read from its JSON fields (id, name, first_name, last_name, birthday...). */
public class GraphUser {

    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getFirstName() {
        return json.optString("first_name", null);
    }

    public String getLastName() {
        return json.optString("last_name", null);
    }

    public String getBirthday() {
        return json.optString("birthday", null);
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
