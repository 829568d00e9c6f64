/*
 * Holds app-wide state (user id, push token, install referrer, first-run flag), loads it from
 * default shared preferences at startup and writes it back through setInfo. On create it reads the
 * stored values, records the version code and asks Firebase Messaging for the current token, which
 * arrives asynchronously and is saved by setToken without being sent. sendInfo posts uid, token,
 * OS and app versions, referrer and push flag to the server. Its response callback replaces uid
 * with the server's value and saves it again. Other classes reach this state through getApp().
 */
package kr.co.pelnenia.qtan.comm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class App extends Application {

    /**
     * Assigned in onCreate, so getApp() returns null before the application has been created.
     */
    private static App instance;
    /**
     * Kept in preferences as a string and parsed back in onCreate; 0 until the server returns an
     * id.
     */
    private int uid = 0;
    private String token;
    private String refer;
    /**
     * Stays "Y" until setIsFirst runs; while it is not "N", setToken saves tokens but never sends
     * them.
     */
    private String is_first;
    private int app_ver;
    /**
     * Sent as the "push" form field; changed only by setPush and not written to preferences, so it
     * returns to "Y" on each start.
     */
    private String push = "Y";


    public static App getApp() {
         return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // parseInt throws on a non-numeric value; setInfo writes uid with String.valueOf, so
        // values stored there parse back.
        uid = Integer.parseInt(getPreference("uid","0"));// Default value : 0
        token = getPreference("token","");
        refer = getPreference("refer","");
        is_first = getPreference("is_first","Y");       // Default value : Y

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Sent as app_ver; 0 when the package lookup fails.
            app_ver = pInfo.versionCode;
        } catch(Exception e) {
            app_ver = 0;
        }

        // The token request completes later, so token still holds the stored value when onCreate
        // returns.
        this.firebaseToken();

        Log.d("Qt", "app oncreate");
    }


    public void firebaseToken(){

        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the token loaded from preferences stays in use.
                        if (!task.isSuccessful()) {
                            Log.w("Moo", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // update is false here, so the token is only saved; sending happens on the
                        // onNewToken path, which passes true.
                        setToken(token, false);
                    }
                });

    }

    /**
     * A null or empty newToken keeps the current token, but setInfo still rewrites both
     * preferences. Example: onNewToken passes true; before setIsFirst runs the token is only
     * saved, after it the token is also posted to the server.
     */
    public void setToken(String newToken, boolean update){

        Log.d("Qt", "setToken start");

        // Set token
        if(newToken != null && !newToken.equals("")){
            this.token = newToken;
        }

        this.setInfo();

        if( update && is_first.equals("N")){
            this.sendInfo();
        }
        Log.d("Qt", "setToken end");
    }

    public String getToken(){
        return this.token;
    }

    public int getUid(){
        return this.uid;
    }


    /**
     * Both values are stored as strings so onCreate can read them back with getPreference.
     */
    public void setInfo(){

        // Preference
        this.setPreference("uid", String.valueOf(this.uid));
        this.setPreference("token", this.token);
    }

    // 서버로 uid 와 토큰 전송하기
    public void sendInfo(){

        // Without a token nothing is sent and uid stays unchanged.
        if( this.token == null || this.token.equals("") ) return ;

        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("uid", String.valueOf(this.uid))
                .add("token", this.token)
                .add("os_ver", String.valueOf(Build.VERSION.SDK_INT))
                .add("app_ver", String.valueOf(this.app_ver))
                .add("refer", this.refer)
                .add("push", this.push)
                .build();

        Request request = new Request.Builder()
                .url("https://m.comics-service.example/app/config.mg")
                .post(formBody)
                .build();

        // enqueue runs the request on OkHttp's background thread and delivers the result to
        // cbAfterRegister.
        client.newCall(request).enqueue(this.cbAfterRegister);

    }

    /**
     * Failure only logs. A response is read as a JSON object whose "uid" replaces the current id
     * and is persisted; a non-JSON body or missing key lands in the catch and leaves uid
     * unchanged.
     */
    private Callback cbAfterRegister = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Qt", "onFailuer");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d("Qt", "onResponse");

            try {

                final String string_response = response.body().string();
                Log.d("Qt", "res : "+string_response);
                JSONObject rc = new JSONObject(string_response);

                // Written from OkHttp's callback thread, not the main thread.
                uid = rc.getInt("uid");

                setInfo();

            } catch (Exception e) {
                Log.d("Qt", "json parsing error!");
                e.printStackTrace();
            }
        }
    };

    /**
     * Updates both the field used by setToken and the stored flag, so later token refreshes with
     * update true are sent.
     */
    public void setIsFirst(){
        this.is_first = "N";
        this.setPreference("is_first","N");
    }

    /**
     * Reads preferences rather than the field; both agree once setIsFirst has run.
     */
    public String getIsFirst(){
        return this.getPreference("is_first","Y");
    }

    public void setPush(String p){
        this.push = p;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public String getPreference(String key, String defValue){
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setPreference(String key, String value){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, value);
        editor.apply();
    }

}
