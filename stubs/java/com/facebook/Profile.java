/* Stand-in for the Facebook SDK (not served by any registry): the signed-in user's profile (id,
 * name). Login makes it current; fetchProfileForCurrentAccessToken refreshes it from "me" in the
 * in-memory Graph stand-in; logOut clears it. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public final class Profile {
    private static volatile Profile currentProfile;

    private final String id;
    private final String name;

    /**
     * Only id and name; the SDK's profile also has first, middle and last names, a link and a
     * picture.
     */
    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
        android.util.Log.i("Facebook", profile != null
                ? "current profile set: " + profile
                : "current profile cleared");
    }

    /** Asks the Graph for "me" with the current token and makes the answer the current profile. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            setCurrentProfile(null);
            return;
        }
        Bundle params = new Bundle();
        // Asks only for id and name, where the SDK also fetches the name parts and the link.
        params.putString("fields", "id,name");
        new GraphRequest(token, "me", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject me = response.getJSONObject();
                if (me == null) {
                    android.util.Log.i("Facebook", "profile fetch failed: " + response.getError());
                    return;
                }
                setCurrentProfile(new Profile(me.optString("id", null), me.optString("name", null)));
            }
        }).executeAsync();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "{Profile " + id + ", " + name + "}";
    }
}
