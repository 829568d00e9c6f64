/*
 * Runs App's registration against ComicsService, which receives the app's form POSTs over https
 * and answers with a uid. Assertions read the posted forms from service.devices and App's uid and
 * preferences. Because sending is asynchronous, tests poll with await, or wait a fixed time before
 * checking that nothing was sent.
 */
package kr.co.pelnenia.qtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;
import java.util.function.BooleanSupplier;

import example.comics.ComicsService;
import kr.co.pelnenia.qtan.activity.MainActivity;
import kr.co.pelnenia.qtan.comm.App;
import kr.co.pelnenia.qtan.firebase.MessagingService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class RegistrationTest {

    /**
     * Not final, so a test can swap in a dispatcher with a different reply.
     */
    private ComicsService service = new ComicsService();
    private final App app = App.getApp();

    @Before
    public void startService() throws Exception {
        service.start();
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 250 rounds, about 5 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    private void assertNoRequest() throws InterruptedException {
        // Absence cannot be polled for, so the test waits a fixed 500 ms and then requires that no
        // device was registered.
        Thread.sleep(500);
        assertTrue(service.devices.isEmpty());
    }

    @Test
    public void firstLaunchRegistersDeviceAndKeepsUid() throws Exception {
        // The token is stored before launch so the first-run sendInfo has one to post.
        app.setToken("token-1", false);
        Robolectric.buildActivity(MainActivity.class).setup();

        await(() -> app.getUid() != 0);
        int uid = app.getUid();
        Map<String, String> posted = service.devices.get(uid);
        assertEquals("token-1", posted.get("token"));
        assertEquals("8", posted.get("app_ver"));
        assertEquals("Y", posted.get("push"));
        // The uid from the reply is kept in preferences as a string.
        assertEquals(String.valueOf(uid), app.getPreference("uid", ""));

        // This second post carries the stored uid, so the server overwrites that device's form.
        // The uid stays the same and only "push" changes to "N".
        app.setPush("N");
        app.sendInfo();
        await(() -> "N".equals(service.devices.get(uid).get("push")));
        assertEquals(uid, app.getUid());
    }

    @Test
    public void noTokenNoRequest() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("N", app.getIsFirst());
        assertNoRequest();
    }

    @Test
    public void replyWithoutNumericUidKeepsOldUid() throws Exception {
        service.stop();
        // CONNECT replies pass through so the tunnel opens. The POST is still registered, but its
        // reply has a non-numeric uid.
        service = new ComicsService() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse registered = super.dispatch(request);
                return request.getMethod().equals("CONNECT") ? registered : registered.setBody("{\"uid\": \"none\"}");
            }
        };
        service.start();
        app.setToken("token-1", false);
        app.sendInfo();
        await(() -> !service.devices.isEmpty());
        // The device is recorded before the reply is read, so this pause lets App handle the
        // reply.
        Thread.sleep(300);
        // App keeps 0 and stores "0".
        assertEquals(0, app.getUid());
        assertEquals("0", app.getPreference("uid", ""));
    }

    @Test
    public void newTokenIsKeptAndSentOnlyAfterFirstRun() throws Exception {
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        // Before the first run is over, a new token is only saved, not sent.
        messaging.onNewToken("token-1");
        assertEquals("token-1", app.getPreference("token", ""));
        assertNoRequest();

        // Once first run is marked done, the next token is sent immediately and registered under a
        // new uid.
        app.setIsFirst();
        messaging.onNewToken("token-2");
        await(() -> app.getUid() != 0);
        assertEquals("token-2", service.devices.get(app.getUid()).get("token"));
    }

    @Test
    public void installReferrerIsSentByNextStart() throws Exception {
        // Idling the main looper delivers the referrer broadcast, and the receiver saves it under
        // "refer".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=test", app.getPreference("refer", ""));

        // Re-running onCreate before sendInfo lets the next post include the saved referrer.
        app.onCreate();
        app.setToken("token-1", false);
        app.sendInfo();
        await(() -> app.getUid() != 0);
        assertEquals("utm_source=test", service.devices.get(app.getUid()).get("refer"));
    }
}
