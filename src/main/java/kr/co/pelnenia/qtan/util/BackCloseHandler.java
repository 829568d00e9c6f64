/*
 * Implements exiting by pressing back twice: the first press shows a toast and records the time,
 * and a second press within 2000 ms finishes the activity.
 */
package kr.co.pelnenia.qtan.util;

import android.app.Activity;
import android.widget.Toast;

import kr.co.pelnenia.qtan.R;

/**
 * 뒤로가기 2번으로 앱종료
 *
 */
public class BackCloseHandler {

    /**
     * Starts at 0, so the first press is always more than 2000 ms later and shows the guide.
     */
    private long backKeyPressedTime = 0;
    private Toast toast;

    private Activity activity;

    public BackCloseHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        // Example: first press at t shows the guide; another at t+1500 finishes; one at t+2500
        // shows it again and restarts the window.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            activity.finish();
            toast.cancel();

        }
    }

    public void showGuide() {

        toast = Toast.makeText(activity, R.string.msg_back_close, Toast.LENGTH_SHORT);
        toast.show();

    }

}
