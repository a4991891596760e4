/*
 * Launches MainActivity through Page and checks, in one test, what the launch must leave in place:
 * both Capacitor plugins registered under the names the page uses, a UfoSensor bound to the
 * WebView as a JavaScript interface, the screen kept on, and media allowed to play without a user
 * gesture.
 */
package ru.quaberex.ufo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does: README names this test as the way to start it here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchSetsUpBridgePluginsSensorAndWindow() {
        Page page = new Page();
        assertNotNull(page.bridge.getPlugin("UfoAr"));
        assertNotNull(page.bridge.getPlugin("UfoVision"));
        assertTrue(shadowOf(page.bridge.getWebView()).getJavascriptInterface("UfoSensor") instanceof UfoSensor);
        int flags = page.app.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(page.bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
