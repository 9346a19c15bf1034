package org.apache.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.galdarix.cordova.rplugin.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity as the app does and calls plugins as a page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected CordovaWebView appView;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = activity.appView;
        idle();
    }

    protected CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Hands the action to the plugin's execute as PluginManager does; the answers are recorded. */
    protected Answers exec(String service, String action, Object... args) throws Exception {
        Answers answers = new Answers(appView);
        assertTrue(action, plugin(service).execute(action, new JSONArray(args), answers));
        return answers;
    }

    /** Calls the action and waits for its first answer. */
    protected PluginResult call(String service, String action, Object... args) throws Exception {
        return exec(service, action, args).first();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as the app's threads answer. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static class Answers extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult first() throws Exception {
            until(() -> !results.isEmpty());
            return results.get(0);
        }
    }
}
