// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker):
// keeps the screen name and the hits handed to it, in memory only.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String mScreenName;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (mScreenName != null) sent.put("&cd", mScreenName);
        mHits.add(sent);
    }
}
