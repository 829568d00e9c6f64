// Stand-in for the comics service's registration endpoint, https://m.comics-service.example/app/config.mg,
// which can't be had here. It registers devices for real: it reads the posted form, keeps the devices
// it has registered, and answers {"uid": n} with the uid it holds for the posted uid or token, giving a
// new uid to a device it does not know. It listens on loopback; start() points the JVM's https proxy at
// it (it accepts a tunnel only to m.comics-service.example:443) and its trust store at its certificate,
// so the app's fixed https address reaches it with the app's code unchanged.
package example.comics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ComicsService extends Dispatcher {

    static final String HOST = "m.comics-service.example";

    public final MockWebServer server = new MockWebServer();
    /** Registered devices: uid to the form that the device posted last. */
    public final Map<Integer, Map<String, String>> devices = new ConcurrentHashMap<>();
    private String closedProxyPort;

    public void start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate.certificate());
        File file = File.createTempFile("comics-service", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        closedProxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void stop() throws Exception {
        if (closedProxyPort != null) System.setProperty("https.proxyPort", closedProxyPort);
        server.shutdown();
    }

    @Override
    public MockResponse peek() {
        // Answer the tunnel's CONNECT, then speak TLS on it.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse().setResponseCode(request.getRequestLine().startsWith("CONNECT " + HOST + ":443 ") ? 200 : 403);
        }
        if (!request.getMethod().equals("POST") || !request.getPath().equals("/app/config.mg")) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"uid\": " + register(form) + "}");
    }

    private synchronized int register(Map<String, String> form) {
        int uid = Integer.parseInt(form.getOrDefault("uid", "0"));
        if (!devices.containsKey(uid)) {
            uid = 0;
            for (Map.Entry<Integer, Map<String, String>> device : devices.entrySet()) {
                if (device.getValue().get("token").equals(form.get("token"))) uid = device.getKey();
            }
            if (uid == 0) uid = devices.size() + 1;
        }
        devices.put(uid, form);
        return uid;
    }
}
