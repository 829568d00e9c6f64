// Stand-in for the R class that an Android build generates for play-services-basement: its AAR
// ships none. Firebase's start reads this field to find the package that holds google_app_id and
// the other project strings, so it points at a string of this app's.
package com.google.android.gms.common;

public final class R {
    public static final class string {
        public static int common_google_play_services_unknown_issue = kr.co.pelnenia.qtan.R.string.app_name;
    }
}
