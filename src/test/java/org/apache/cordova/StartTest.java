/*
 * Checks after start-up that both plugins load as their own classes, that the web view runs on the
 * Crosswalk engine with an RDummyEdit first in its parent layout, and that appVersion answers OK
 * with 1.0.0.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdarix.cordova.rplugin.RDummyEdit;
import com.galdarix.cordova.rplugin.RKeyboard;
import com.galdarix.cordova.rplugin.RPlugin;

import org.crosswalk.engine.XWalkWebViewEngine;
import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void mainActivityStartsBothPlugins() throws Exception {
        assertTrue(plugin("RPlugin") instanceof RPlugin);
        assertTrue(plugin("RKeyboard") instanceof RKeyboard);
        assertTrue(appView.getEngine() instanceof XWalkWebViewEngine);
        // The cast throws ClassCastException if the parent is not a LayoutSoftKeyboardDetect.
        LayoutSoftKeyboardDetect parent = (LayoutSoftKeyboardDetect) appView.getView().getParent();
        assertTrue(parent.getChildAt(0) instanceof RDummyEdit);

        PluginResult version = call("RPlugin", "appVersion");
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), version.getStatus());
        assertEquals("1.0.0", version.getStrMessage());
    }
}
