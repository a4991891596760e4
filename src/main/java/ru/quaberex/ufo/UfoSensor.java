/*
 * Records game-rotation-vector readings into a 32-slot ring, on a handler thread of its own, and
 * serves them to page JavaScript as text. Each reading gets a sequence number so the page can ask
 * only for readings newer than the last one it has seen. start() and stop() follow the activity
 * lifecycle, and every access to the ring and the counter is made under the object's lock.
 */
package ru.quaberex.ufo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JavascriptInterface;

public class UfoSensor implements SensorEventListener {

        /**
         * The ring holds the 32 newest readings; a newer one overwrites the slot of the reading 32
         * sequence numbers older.
         */
        private static final int N = 32;
        private final SensorManager sm;
        private final Sensor s;
        private HandlerThread ht;
        private final long[] ts = new long[N];
        private final float[][] q = new float[N][4];
        /**
         * Total readings ever received. Reading number seq lives in slot seq % N, and 0 means
         * there are none yet.
         */
        private long cnt = 0;

        UfoSensor(Context c) { sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE); s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR); }

        /**
         * The ht check stops a second start from registering twice. Events are delivered on the
         * handler thread's looper, not the main thread.
         */
        void start() { if (s == null || ht != null) return; ht = new HandlerThread("ufo-sensor"); ht.start(); sm.registerListener(this, s, SensorManager.SENSOR_DELAY_FASTEST, new Handler(ht.getLooper())); }

        void stop() { if (ht == null) return; sm.unregisterListener(this); ht.quitSafely(); ht = null; }

        @Override
        public void onSensorChanged(SensorEvent e) {
                float[] v = new float[4];
                // The quaternion comes out as w,x,y,z and is stored as x,y,z,w.
                SensorManager.getQuaternionFromVector(v, e.values);
                synchronized (this) {
                        // The pre-increment gives the first reading sequence 1.
                        int i = (int) ((++cnt) % N);
                        ts[i] = e.timestamp;
                        q[i][0] = v[1];
                        q[i][1] = v[2];
                        q[i][2] = v[3];
                        q[i][3] = v[0];
                }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @JavascriptInterface
        public String q(double lastSeq) {
                StringBuilder b = new StringBuilder();
                synchronized (this) {
                        long min = Math.max((long) lastSeq + 1, cnt - N + 1);
                        for (long seq = Math.max(1, min); seq <= cnt; seq++) {
                                int i = (int) (seq % N);
                                if (b.length() > 0) b.append(';');
                                // Sensor timestamps are in nanoseconds, so dividing by 1,000,000
                                // gives milliseconds.
                                b.append(seq).append(',').append(ts[i] / 1_000_000.0).append(',').append(q[i][0]).append(',').append(q[i][1]).append(',').append(q[i][2]).append(',').append(q[i][3]);
                        }
                }
                return b.toString();
        }

        @JavascriptInterface
        public boolean ok() { return s != null; }
}
