/*
 * Handles Firebase Cloud Messaging callbacks: a new token is handed to App for saving and possibly
 * sending, and each incoming data message becomes a system notification. onMessageReceived copies
 * title, body, url and sub_img from the data map into fields, and showMessage builds the
 * notification from those fields; tapping it opens MainActivity with the url extra. When sub_img
 * is set, the image is downloaded within showMessage and shown as big picture and large icon.
 * Every notification is posted with id 0, so a new one replaces the previous.
 */
package kr.co.pelnenia.qtan.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.pelnenia.qtan.R;
import kr.co.pelnenia.qtan.activity.MainActivity;
import kr.co.pelnenia.qtan.comm.App;

public class MessagingService extends FirebaseMessagingService {

    final String TAG = "Qt";

    private App app;

    /**
     * On Android O and later notifications are posted to this channel, created the first time it
     * is missing.
     */
    final String CHANNEL_ID = "Pelnenia_noti";

    /**
     * Shared between onMessageReceived and showMessage and overwritten by each message.
     */
    private String title = "";
    private String body = "";
    private String url = "";
    private String sub_img = "";

    public MessagingService() {

    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("Qt", "firebase 새로운 토큰 : " + s);
        // App's instance is set in its onCreate, which the framework runs before any service is
        // created.
        app = App.getApp();
        // update true lets App send the new token once the first run has been marked done.
        app.setToken(s, true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().isEmpty() == false ) {
            Log.d("Qt", "Message data payload: " + remoteMessage.getData());
        }


        // Only the data payload is read; a missing key yields null, and a null title or body
        // leaves that text blank.
        this.title = remoteMessage.getData().get("title");
        this.body = remoteMessage.getData().get("body");
        this.url = remoteMessage.getData().get("url");
        this.sub_img = remoteMessage.getData().get("sub_img");

        // Missing or empty url falls back to the site's root so the tap always carries a url.
        if( this.url == null || this.url.equals("") ) this.url = "https://m.comics-service.example/";

        showMessage();

    }

    private void showMessage(){

        // 알림을 터치시 실행될 작업
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", this.url);


        Log.d("Qt", "title : "+title);
        Log.d("Qt", "url : "+url);
        Log.d("Qt", "sub_img : "+sub_img);

        PendingIntent pendingIntent=null;

        // Android 12 and later require an explicit mutability flag. With request code 0 and
        // FLAG_UPDATE_CURRENT, each message updates the url extra in the single shared
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 메시지가 출력될 알림매니저
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = null;

        // 안드로이드 버전이 오레오 이상일 경우
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){



            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "pelnenia notification channel", importance);
            // A channel's settings are fixed once created, so it is created only when absent.
            if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) notificationManager.createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);

        }

        // 오레오 미만일 경우
        else{
            // Before Oreo there are no channels, so the builder takes only the context.
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // ARGB accent colour for the notification.
        notificationBuilder.setColor(0xffab0000);

        // 아이콘 지정
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setTicker(title);

        // 알림 출력 시간 지정
        notificationBuilder.setWhen(System.currentTimeMillis());

        // 알림 제목 지정
        notificationBuilder.setContentTitle(title);

        // 알림 내용 지정
        notificationBuilder.setContentText(body);

        // 알림 사운드/진동 설정
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

        // 알림 터치시 반응 지정
        notificationBuilder.setContentIntent(pendingIntent);

        // 알림을 터치하면 알림이 삭제
        notificationBuilder.setAutoCancel(true);

        // 알림의 중요도 지정
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        // 알림의 이미지
        NotificationCompat.BigPictureStyle big = null;

        // 공통 큰 이미지
        if( sub_img != null && ! sub_img.trim().equals("")){
            // Any failure while downloading or decoding is caught, and the notification is posted
            // without the picture.
            try {
                URL url = new URL(this.sub_img);
                HttpURLConnection connection= (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream  input         = connection.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // Passing the builder attaches the style; setStyle below sets it again explicitly.
                big = new NotificationCompat.BigPictureStyle(notificationBuilder);
                big.setBigContentTitle(title);
                big.setSummaryText(body);
                big.bigPicture(bm);
                notificationBuilder.setStyle(big);

                notificationBuilder.setLargeIcon(bm);

            } catch (Exception e) {

            }
        }


        // 알림 구현
        notificationManager.notify(0, notificationBuilder.build());

        Log.d("Qt", " 알림");
    }


    private int getNotificationIcon() {
        return R.drawable.icon;
    }

}
