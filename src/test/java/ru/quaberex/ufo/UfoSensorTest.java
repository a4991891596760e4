/*
 * Checks the UfoSensor JavaScript interface against Robolectric's sensor service. A game rotation
 * vector sensor is added before Page launches the app. Samples are pushed straight to the
 * registered listeners, and q reads them back as text. The listener is present while the activity
 * is resumed and gone after pause.
 */
package ru.quaberex.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class UfoSensorTest {
    private SensorManager sensors;
    private Sensor rotation;
    private Page page;
    private UfoSensor js;

    @Before
    public void setUp() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // Added before Page launches the app, so the sensor is already there at launch.
        shadowOf(sensors).addSensor(rotation);
        page = new Page();
        js = (UfoSensor) shadowOf(page.bridge.getWebView()).getJavascriptInterface("UfoSensor");
    }

    private void send(long nanos, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(nanos).setValues(values).build());
    }

    @Test
    public void listensWhileResumedAndAnswersNewerSamples() {
        assertTrue(js.ok());
        assertTrue(shadowOf(sensors).hasListener(js));
        send(2_500_000, 0, 0, 0.6f, 0.8f);
        send(5_000_000, 0.6f, 0, 0, 0.8f);
        // Each sample reads as its number, its timestamp in ms (2 500 000 ns gives 2.5), then the
        // four values; samples are joined with ';', and q(0) gives both.
        assertEquals("1,2.5,0.0,0.0,0.6,0.8;2,5.0,0.6,0.0,0.0,0.8", js.q(0));
        // q(1) gives only the samples after number 1.
        assertEquals("2,5.0,0.6,0.0,0.0,0.8", js.q(1));
        page.app.pause();
        assertFalse(shadowOf(sensors).hasListener(js));
    }

    @Test
    public void keepsOnlyTheLast32Samples() {
        for (int i = 1; i <= 40; i++) send(i * 1_000_000L, 0, 0, 0, 1);
        String[] all = js.q(0).split(";");
        assertEquals(32, all.length);
        // Of the forty samples sent, the last 32 are kept: numbers 9 to 40, oldest first.
        assertTrue(all[0].startsWith("9,9.0,"));
        assertTrue(all[31].startsWith("40,40.0,"));
    }
}
