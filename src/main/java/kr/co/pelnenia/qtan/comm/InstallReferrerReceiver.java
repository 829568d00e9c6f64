/*
 * Saves the broadcast's "referrer" extra into default shared preferences under "refer", where App
 * reads it at startup. getStringExtra yields null when the extra is absent.
 */
package kr.co.pelnenia.qtan.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class InstallReferrerReceiver extends BroadcastReceiver {

    Intent intent;
    String refer;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

            this.context = context;
            this.intent = intent;

            refer = intent.getStringExtra("referrer");

        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putString("refer", refer);
        pref.apply();

    }

}
