package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.sun.net.httpserver.HttpServer;

import org.chromium.media.VideoCaptureCamera;
import org.chromium.net.X509Util;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RPluginDeviceTest extends AppTest {
    private static final String CERT = "MIIBbjCCARWgAwIBAgIUcmgUUvzWzElVM67x8Qo+O6ozwMMwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBYTAgFw0yNjEy"
            + "MTcyMTQ5MjBaGA8yMTI2MTEyMzIxNDkyMFowDDEKMAgGA1UEAwwBYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABDA6+brofnqk"
            + "/0EVMbKYYGUZzJtbpWwzNFtMszVeAM9NPUfAylw/Qm2RBEAZfcExCzHHGLtib54g4uFt1zd0whOjUzBRMB0GA1UdDgQWBBSS5AeK"
            + "55owWAPblv3dD/0iixcYxTAfBgNVHSMEGDAWgBSS5AeK55owWAPblv3dD/0iixcYxTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49"
            + "BAMCA0cAMEQCIBfK+dpSq1Tqprv2DWT9mLl/25BuNwwEQ998fSvzM17AAiAzybMm81a2Vv9DWfnmCqKqD/jF2Anu4plvBYxBBG1/VA==";
    private static final List<Throwable> sCrashes = new CopyOnWriteArrayList<Throwable>();

    static {
        // As on a device, the process has a crash handler before the app starts.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> sCrashes.add(e));
    }

    private JSONObject json(PluginResult result) throws Exception {
        assertOk(result);
        return new JSONObject(result.getMessage());
    }

    private void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void isJailbrokenReadsBuildTags() throws Exception {
        ShadowBuild.setTags("test-keys");
        assertEquals("true", call("RPlugin", "isJailbroken").getMessage());
        ShadowBuild.setTags("release-keys");
        assertEquals("false", call("RPlugin", "isJailbroken").getMessage());
        assertFalse(plugin("RPlugin").execute("noSuchAction", new JSONArray(), new Answers(appView)));
    }

    @Test
    public void propertiesAndPaddingFollowTheDisplay() throws Exception {
        JSONObject props = json(call("RPlugin", "getProperties"));
        assertFalse(props.has("carrier") || props.has("phone_number"));
        Display screen = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ShadowDisplay display = shadowOf(screen);
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        display.setRotation(Surface.ROTATION_90);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier");
        shadowOf(tm).setLine1Number("5550100");
        props = json(call("RPlugin", "getProperties"));
        assertEquals(1080, props.getInt("width"));
        assertEquals(1920, props.getInt("height"));
        assertEquals("android", props.getString("os"));
        assertEquals("Carrier", props.getString("carrier"));
        assertEquals("5550100", props.getString("phone_number"));

        display.setRotation(Surface.ROTATION_0);
        DisplayMetrics normal = new DisplayMetrics();
        screen.getMetrics(normal);
        display.setRealWidth(normal.widthPixels);
        display.setRealHeight(normal.heightPixels + 100);
        JSONObject padding = json(call("RPlugin", "getDisplayPadding"));
        assertEquals(100.0 / (normal.heightPixels + 100), padding.getDouble("bottom"), 1e-4);
        assertEquals(0, padding.getDouble("right"), 0);
        assertTrue(padding.getDouble("top") > 0);
    }

    @Test
    public void connectionInfoNamesTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office"); // reported quoted, as Android does
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject info = json(call("RPlugin", "getConnectionInfo"));
        assertEquals("wifi", info.getString("connection_method"));
        assertEquals("Office", info.getJSONObject("connection_info").getString("router_ssid"));
        assertEquals("00:11:22:33:44:55", info.getJSONObject("connection_info").getString("router_mac"));

        int[] types = {ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE};
        String[] methods = {"wired", "mobile"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(methods[i], json(call("RPlugin", "getConnectionInfo")).getString("connection_method"));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, json(call("RPlugin", "getConnectionInfo")).length());
    }

    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.phone";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void callsAndMessagesGoToTheirApps() throws Exception {
        assertError("NO_CALL_SUPPORT", call("RPlugin", "callNumber", "555", true));
        assertError("NO_SMS_SUPPORT", call("RPlugin", "sendSMS", new JSONArray(Arrays.asList("1", "2")), "hi"));
        handle(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555")));
        handle(new Intent(Intent.ACTION_CALL, Uri.parse("tel:555")));
        handle(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:1,2")));

        assertOk(call("RPlugin", "callNumber", "555", true));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertOk(call("RPlugin", "callNumber", "555", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:555", started.getDataString());

        assertOk(call("RPlugin", "sendSMS", new JSONArray(Arrays.asList("1", "2")), "hi"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:1,2", started.getDataString());
        assertEquals("hi", started.getStringExtra("sms_body"));
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void takePictureSavesTheCameraStill() throws Exception {
        assertError("CANNOT_TAKE_PICTURE", call("RPlugin", "takePicture"));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoCaptureCamera capture = new VideoCaptureCamera(0); // as when the page opens the camera
        File file = new File(activity.getCacheDir(), "camera.jpg");
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        PluginResult result = call("RPlugin", "takePicture");
        assertEquals("file://" + file.getAbsolutePath(), result.getStrMessage());
        assertEquals(0, file.length()); // the shadow camera's JPEG is empty
        assertTrue(VideoCaptureCamera.sLastCapture.get() == capture);
    }

    @Test
    public void audioRouteAndVolume() throws Exception {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);
        exec("RPlugin", "setAudioOutRoute", "earpiece");
        until(() -> am.getMode() == AudioManager.MODE_IN_COMMUNICATION && !am.isSpeakerphoneOn());
        exec("RPlugin", "setAudioOutRoute", "speaker");
        until(() -> am.getMode() == AudioManager.MODE_NORMAL && am.isSpeakerphoneOn());
        exec("RPlugin", "setAudioOutRoute", "software");
        until(() -> am.getMode() == AudioManager.MODE_INVALID && !am.isSpeakerphoneOn());

        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        exec("RPlugin", "increaseVolume");
        until(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        exec("RPlugin", "decreaseVolume");
        until(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
    }

    @Test
    public void appFactsAndData() throws Exception {
        long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        assertEquals(Long.toString(installed), call("RPlugin", "getInstallTime").getStrMessage());
        WebViewDatabase database = WebViewDatabase.getInstance(activity);
        exec("RPlugin", "clearFormData");
        until(() -> shadowOf(database).wasClearFormDataCalled());

        SharedPreferences prefs = activity.getSharedPreferences("RPlugin", Context.MODE_PRIVATE);
        exec("RPlugin", "setDeviceId", "device-7");
        until(() -> "device-7".equals(prefs.getString("device_id", null)));
        exec("RPlugin", "clearDeviceId");
        until(() -> !prefs.contains("device_id"));
    }

    @Test
    public void wakeLocksAreHeldThenReleased() throws Exception {
        String[][] cases = {{"sensorActivate", "mProximityWakelock"}, {"screenWakelock", "mScreenWakelock"},
                {"cpuWakelock", "mCpuWakelock"}};
        for (String[] c : cases) {
            PowerManager.WakeLock lock = ReflectionHelpers.getField(plugin("RPlugin"), c[1]);
            Object[] on = c[0].equals("sensorActivate") ? new Object[]{"proximity", true} : new Object[]{true};
            exec("RPlugin", c[0], on);
            until(lock::isHeld);
            on[on.length - 1] = false;
            exec("RPlugin", c[0], on);
            until(() -> !lock.isHeld());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void nativeTouchTapsTheMiddle() throws Exception {
        List<MotionEvent> events = new CopyOnWriteArrayList<MotionEvent>();
        appView.getView().setOnTouchListener((v, e) -> events.add(MotionEvent.obtain(e)));
        exec("RPlugin", "nativeTouch", new JSONObject("{\"left\":10,\"top\":20,\"right\":30}"));
        Thread.sleep(200);
        idle();
        assertTrue(events.isEmpty());
        exec("RPlugin", "nativeTouch", new JSONObject("{\"left\":10,\"top\":20,\"right\":30,\"bottom\":40}"));
        until(() -> events.size() == 2);
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, events.get(1).getAction());
        assertEquals(40, events.get(1).getX(), 0); // (10 + 30) / 2 dp at density 2
        assertEquals(60, events.get(1).getY(), 0);
    }

    @Test
    public void certificateOfATlsErrorCanBeTrusted() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(CERT, Base64.DEFAULT)));
        WebView view = (WebView) appView.getView();
        shadowOf(view).getWebViewClient().onReceivedSslError(view,
                ReflectionHelpers.callConstructor(SslErrorHandler.class),
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert)));
        String recorded = call("RPlugin", "getUnapprovedCertificate").getStrMessage();
        assertEquals(CERT, recorded);

        assertEquals(PluginResult.Status.ERROR.ordinal(), call("RPlugin", "setCertificate", "a.test", "AAAA").getStatus());
        assertOk(call("RPlugin", "setCertificate", "a.test", recorded));
        Map<String, X509Certificate> kept = ReflectionHelpers.getStaticField(X509Util.class, "sCertificates");
        assertEquals(cert, kept.get("a.test"));
        assertNull(call("RPlugin", "getUnapprovedCertificate").getStrMessage());

        assertOk(call("RPlugin", "setUseCertTrustStore", false));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(X509Util.class, "sUseCertTrustStore"));
        assertOk(call("RPlugin", "clearCertificate"));
        assertTrue(kept.isEmpty());
    }

    @Test
    public void cpuUsageCountsUserTime() throws Exception {
        // One busy thread for each CPU that /proc/stat counts.
        Thread[] spinners = new Thread[(int) java.nio.file.Files.lines(new File("/proc/stat").toPath())
                .filter(l -> l.matches("cpu\\d+ .*")).count()];
        for (int i = 0; i < spinners.length; i++) {
            spinners[i] = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { } });
            spinners[i].start();
        }
        try {
            PluginResult result = call("RPlugin", "getCpuUsage");
            int usage = Integer.parseInt(result.getMessage());
            assertTrue("usage " + usage, usage > 50 && usage <= 100);
        } finally {
            for (Thread t : spinners) t.interrupt();
        }
    }

    @Test
    public void crashesReachSentryOnceInstalled() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            String dsn = "http://public:secret@127.0.0.1:" + server.getAddress().getPort() + "/1";
            assertError("ILLEGALARGUMENTEXCEPTION", call("RPlugin", "sentryInstall", "not a dsn"));
            assertOk(call("RPlugin", "sentryInstall", dsn));
            assertError("ALREADY_INSTALLED", call("RPlugin", "sentryInstall", dsn));

            exec("RPlugin", "testCrash");
            until(() -> !posts.isEmpty() && sCrashes.stream().anyMatch(e -> "This is a test".equals(e.getMessage())));
            assertEquals("/api/1/store/", posts.get(0));

            assertOk(call("RPlugin", "sentryUninstall"));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() == previous);
        } finally {
            server.stop(0);
        }
    }
}
