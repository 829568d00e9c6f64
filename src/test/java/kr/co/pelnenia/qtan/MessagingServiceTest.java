/*
 * Feeds RemoteMessages straight into MessagingService and inspects the resulting notification
 * through the shadow NotificationManager. A MockWebServer serves the "sub_img" picture, so both a
 * good image and a failing one can be tested.
 */
package kr.co.pelnenia.qtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;

import kr.co.pelnenia.qtan.activity.MainActivity;
import kr.co.pelnenia.qtan.firebase.MessagingService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MessagingServiceTest {

    /**
     * A fresh image server for each test instance, shut down after each test.
     */
    private final MockWebServer images = new MockWebServer();

    @After
    public void stopImages() throws Exception {
        images.shutdown();
    }

    private Notification receive(RemoteMessage message) {
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void dataMessageBecomesNotificationWithPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG is encoded in memory, so the server returns a body that decodes as a real
        // bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        images.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        Notification notification = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New episode").addData("body", "Chapter 12 is out")
                .addData("url", "https://m.comics-service.example/comics/12")
                .addData("sub_img", images.url("/cover.png").toString()).build());

        // The channel, title, text and small icon come from the fixed channel and the "title" and
        // "body" data keys.
        assertEquals("Pelnenia_noti", notification.getChannelId());
        assertEquals("New episode", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chapter 12 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // A decoded picture fills both the big-picture style and the large icon.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        // Tapping must open MainActivity, which loads the url passed in its "url" extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://m.comics-service.example/comics/12", tap.getStringExtra("url"));
    }

    @Test
    public void noUrlOpensRootAndFailedPictureLeavesTextOnly() throws Exception {
        // A 404 for the picture must still yield a text-only notification, with no picture and no
        // large icon.
        images.enqueue(new MockResponse().setResponseCode(404));

        Notification notification = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Notice").addData("body", "Maintenance tonight")
                .addData("sub_img", images.url("/missing.png").toString()).build());

        assertEquals("Maintenance tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNull(notification.getLargeIcon());
        // With no "url" key, the tap intent carries the site root.
        assertEquals("https://m.comics-service.example/",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
