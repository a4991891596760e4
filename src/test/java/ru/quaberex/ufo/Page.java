package ru.quaberex.ufo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app launched as Android launches it, seen from the page's side of the Bridge. */
final class Page {
    final ActivityController<MainActivity> app;
    final Bridge bridge;
    /** Every script that the app has run in the page, in order. */
    final List<String> scripts = new ArrayList<>();
    private String last;
    private int ids;

    Page() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
        flush();
    }

    /** Posts a plugin call as the page does; gives its callback id. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        flush();
        return id;
    }

    /** Calls a plugin method and gives Capacitor's answer to the page. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return await(post(plugin, method, options));
    }

    /** Checks that an answer rejects the call with the given message. */
    static void assertRejected(String message, JSONObject answer) throws Exception {
        Assert.assertFalse(answer.getBoolean("success"));
        Assert.assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    /** Waits up to 5 s for the first answer under a callback id. */
    JSONObject await(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            List<JSONObject> a = answers(id);
            if (!a.isEmpty()) return a.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for call " + id + " in " + scripts);
    }

    /** All answers under a callback id so far: a call's one, or each event of a listener. */
    List<JSONObject> answers(String id) throws Exception {
        flush();
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
            if (id.equals(o.optString("callbackId"))) out.add(o);
        }
        return out;
    }

    /** Lets the plugin thread and the main looper run what is due, keeping each script run in the page. */
    void flush() {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String s = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (s != null && s != last) scripts.add(last = s);
        }
    }
}
