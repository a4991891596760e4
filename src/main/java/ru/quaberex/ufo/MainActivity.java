/*
 * Hosts the Capacitor web app and sets up the native side around it. onCreate registers two
 * plugins, may roll back a downloaded web update, keeps the screen on, draws edge to edge under
 * the cutout in immersive mode and allows media to play without a user gesture. It then exposes a
 * UfoSensor to page JavaScript as "UfoSensor", which onResume starts and onPause stops. The update
 * rollback clears both the update state and Capacitor's stored serverBasePath.
 */
package ru.quaberex.ufo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

        private UfoSensor sensor;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                // Plugins are registered before super.onCreate, because Capacitor builds its
                // bridge during that call.
                registerPlugin(UfoArPlugin.class);
                registerPlugin(UfoVisionPlugin.class);
                // Откат битого обновления игры: при негодном обновлении сбрасываем его путь и состояние.
                checkWebUpdate();
                super.onCreate(savedInstanceState);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The short-edges cutout mode exists only from API 28 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                // The same call is repeated when focus returns, because the system bars can come
                // back while the app is away.
                immersive();
                WebSettings s = getBridge().getWebView().getSettings();
                // Видео воспроизводится без жеста пользователя
                s.setMediaPlaybackRequiresUserGesture(false);
                sensor = new UfoSensor(this);
                // Page JavaScript calls the object's @JavascriptInterface methods on a WebView
                // background thread, not the UI thread.
                getBridge().getWebView().addJavascriptInterface(sensor, "UfoSensor");
        }

        @Override
        public void onResume() { super.onResume(); if (sensor != null) sensor.start(); }

        @Override
        public void onPause() { if (sensor != null) sensor.stop(); super.onPause(); }

        @Override
        public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

        // Откат на встроенные ассеты, если: (а) index.html нет; (б) отложенная версия не подтверждена (ok != pending);
        // (в) версия в APK-ассетах не старее загруженной.
        private static final String VER_RE = "VER = '([0-9.]+)'";
        /**
         * The checks go in a fixed order: first a missing index.html, then an unconfirmed pending
         * version, then the version comparison. The first one that matches sets the logged reason.
         * With no stored path there is no update, so nothing is done.
         */
        private void checkWebUpdate() {
                SharedPreferences pr = getSharedPreferences(UfoArPlugin.UPD_PREFS, MODE_PRIVATE);
                String path = pr.getString("path", null);
                if (path == null) return;
                String pending = pr.getString("pending", null), ok = pr.getString("ok", null);
                File idx = new File(path, "index.html");
                String reason = null;
                if (!idx.exists()) reason = "нет файлов";
                else if (pending != null && !pending.equals(ok)) reason = "не запустилось";
                else {
                        // readVer(null) reads the index.html bundled in the APK assets, and
                        // readVer(idx) reads the downloaded one.
                        String b = readVer(null), u = readVer(idx);
                        // Equal versions also roll back. For example, a bundled "2.1.6" against a
                        // downloaded "2.1.6" gives 0, so the update is reset. If either version
                        // can't be read, this check causes no rollback.
                        if (b != null && u != null && cmpVer(b, u) >= 0) reason = "в APK не старее";
                }
                if (reason != null) { Log.w("ufo", "откат обновления игры: " + reason); resetWebUpdate(this); }
        }

        // Сброс обновлённого веба: убираем serverBasePath Capacitor и состояние обновления.
        static void resetWebUpdate(Context c) {
                // apply() writes to disk asynchronously, but the in-memory preferences change at
                // once.
                c.getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit().remove("serverBasePath").apply();
                c.getSharedPreferences(UfoArPlugin.UPD_PREFS, MODE_PRIVATE).edit().clear().apply();
        }

        /**
         * Returns the first VER = '...' capture, or null when the pattern is missing or any
         * exception occurs.
         */
        private String readVer(File f) {
                try (InputStream in = f == null ? getAssets().open("public/index.html") : new FileInputStream(f)) {
                        // Reads at most 400000 bytes, using available() as a size hint when it is
                        // positive. A single read() may return fewer bytes, and only those bytes
                        // are searched. When read() returns -1, Math.max turns the text into an
                        // empty string.
                        byte[] buf = new byte[Math.min(400000, in.available() > 0 ? in.available() : 400000)];
                        int n = in.read(buf);
                        Matcher m = Pattern.compile(VER_RE).matcher(new String(buf, 0, Math.max(0, n), "UTF-8"));
                        return m.find() ? m.group(1) : null;
                } catch (Exception e) { return null; }
        }

        // сравнение версий вида "2.1.6": >0 если a новее b
        static int cmpVer(String a, String b) {
                // Parts are compared as integers and a missing part counts as 0. For example,
                // "2.1" vs "2.1.0" gives 0, and "2.10" vs "2.9" gives 1 because 10 > 9. Each part
                // must parse as an int.
                String[] pa = a.split("\\."), pb = b.split("\\.");
                for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                        int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
                        int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
                        if (x != y) return x < y ? -1 : 1;
                }
                return 0;
        }

        private void immersive() {
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                // The bars are hidden, and a swipe shows them only for a moment.
                c.hide(WindowInsetsCompat.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
}
