/*
 * Drives the UfoAr plugin from the page's side. Each test fills ArScene.current, which the ARCore
 * classes answer from, and then Page launches the app. Calls and listener registrations are posted
 * through the Bridge, and what Capacitor hands back to the page is read under each callback id. No
 * GL thread runs, so frames come only from calling the plugin's renderer callbacks by hand:
 * surface() sets a 300 x 400 surface and frame() draws. In these tests, listeners are added before
 * start, and surface() is called after start.
 */
package ru.quaberex.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.ArScene;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UfoArPluginTest {
    private ArScene scene;
    private Page page;

    @Before
    public void setUp() {
        // A fresh scene per test undoes what an earlier one changed, such as an availability that
        // requestInstall switched to installed; it is set before Page so the launch already sees
        // it.
        scene = ArScene.current = new ArScene();
        page = new Page();
    }

    private void grantCamera() {
        // Without this grant, start asks for the camera, as deniedCameraRejectsStart shows; tests
        // that need a running session grant it first.
        shadowOf(page.app.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A frame as the phone's GL thread draws it, a while after the one before. */
    private void frame(UfoArPlugin ar) {
        // Moves the clock on by 600 ms before each draw, so every frame carries a later time than
        // the one before; the GL10 argument is null as no GL context exists here.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        ar.onDrawFrame(null);
    }

    private UfoArPlugin surface() {
        // Takes the instance the Bridge registered, so the frames drawn reach the same plugin that
        // start ran on.
        UfoArPlugin ar = (UfoArPlugin) page.bridge.getPlugin("UfoAr").getInstance();
        ar.onSurfaceCreated(null, null);
        // The pose and scan checks below rely on this 300 x 400 portrait size.
        ar.onSurfaceChanged(null, 300, 400);
        return ar;
    }

    @Test
    public void startStreamsPoseScanPlanesThenSnapshotAndStop() throws Exception {
        // Depth and labels give each corner of the image its own value.
        scene.depthW = 4; scene.depthH = 3;
        // Read as 4 x 3 row by row, the corners hold 1 (top left), 4 (top right), 9 (bottom left)
        // and 12 (bottom right).
        scene.depth = new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        scene.labelW = 4; scene.labelH = 3;
        // The value 1 fills three of the twelve cells, which is where the sky fraction of 0.25
        // asserted below comes from; the corners are 1, 2, 3 and 0.
        scene.labels = new byte[] {1, 1, 1, 2, 0, 0, 0, 0, 3, 0, 0, 0};
        // An identity rotation with position (1, 2, 3), so the view matrix's translation is simply
        // the negated position.
        scene.cameraPose = new Pose(new float[] {1, 2, 3}, new float[] {0, 0, 0, 1});
        scene.planes.add(new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[] {0, -1, -2}, new float[] {0, 0, 0, 1}), 1.5f, 2f));
        // A tracked upward plane plus a stopped vertical one: the list below holds only the first,
        // while total counts both.
        Plane gone = new Plane(Plane.Type.VERTICAL, new Pose(new float[] {1, 0, 0}, new float[] {0, 0, 0, 1}), 1, 1);
        gone.trackingState = TrackingState.STOPPED;
        scene.planes.add(gone);
        grantCamera();
        // Each addListener gives the callback id under which that event's answers arrive; they are
        // added before start so the first frames' events are kept.
        String pose = page.post("UfoAr", "addListener", "{\"eventName\":\"pose\"}");
        String scan = page.post("UfoAr", "addListener", "{\"eventName\":\"scan\"}");
        String planes = page.post("UfoAr", "addListener", "{\"eventName\":\"planes\"}");

        // All three come back true with the default scene, which supports depth and semantics.
        JSONObject started = page.call("UfoAr", "start", "{}").getJSONObject("data");
        assertTrue(started.getBoolean("ok"));
        assertTrue(started.getBoolean("depth"));
        assertTrue(started.getBoolean("semantics"));
        ViewGroup parent = (ViewGroup) page.bridge.getWebView().getParent();
        // start puts a GLSurfaceView first among the WebView's siblings, so it is drawn behind the
        // page.
        assertTrue(parent.getChildAt(0) instanceof GLSurfaceView);

        // Asks for scans to carry a JPEG as well, checked below.
        page.call("UfoAr", "setScan", "{\"jpeg\":true}");
        UfoArPlugin ar = surface();
        // Two frames are drawn; the pose, scan and planes checks read the first answer each
        // listener got.
        frame(ar);
        frame(ar);

        String[] m = page.await(pose).getJSONObject("data").getString("m").split(",");
        // 33 numbers: the view matrix at 0 to 15, the projection at 16 to 31, and one more at 32
        // that is compared with the mean image brightness.
        assertEquals(33, m.length);
        // The view matrix undoes the camera's translation.
        assertEquals(-1f, Float.parseFloat(m[12]), 1e-6);
        // With an identity rotation, -R^T t is just -t, so m[12] and m[14] are -1 and -3.
        assertEquals(-3f, Float.parseFloat(m[14]), 1e-6);
        // 60 degrees of view on a 300 x 400 view.
        float f = (float) (1 / Math.tan(Math.toRadians(30)));
        // f = 1 / tan(30°) ≈ 1.732; the x scale is f * 400 / 300 ≈ 2.309, and m[21], the y scale,
        // is f itself.
        assertEquals(f * 400 / 300, Float.parseFloat(m[16]), 1e-4);
        assertEquals(f, Float.parseFloat(m[21]), 1e-4);
        // The default camera image is all 128, so the light estimate's mean brightness is 128 /
        // 255 ≈ 0.502.
        assertEquals(128 / 255f, Float.parseFloat(m[32]), 1e-4);

        JSONObject s = page.await(scan).getJSONObject("data");
        int gw = s.getInt("gw"), gh = s.getInt("gh");
        // A 96 x 128 grid, portrait with the same 3:4 shape as the 300 x 400 view.
        assertEquals(96, gw);
        assertEquals(128, gh);
        assertEquals(0.25, s.getDouble("sky"), 1e-6);
        // The portrait view shows the landscape image turned a quarter clockwise: its corners
        // (top left, top right, bottom left, bottom right) are the image's bottom left, top left,
        // bottom right and top right.
        ByteBuffer depth = ByteBuffer.wrap(Base64.decode(s.getString("depth"), 0)).order(ByteOrder.LITTLE_ENDIAN);
        // Two little-endian bytes per cell.
        assertEquals(gw * gh * 2, depth.capacity());
        // With the corners set above, the view's corners read 9, 1, 12 and 4.
        assertEquals(9, depth.getShort(0));
        assertEquals(1, depth.getShort((gw - 1) * 2));
        assertEquals(12, depth.getShort((gh - 1) * gw * 2));
        assertEquals(4, depth.getShort((gw * gh - 1) * 2));
        byte[] labels = Base64.decode(s.getString("labels"), 0);
        // Labels turn the same way: the view's top left is the image's bottom left, 3, and its
        // bottom right is the image's top right, 2.
        assertEquals(3, labels[0]);
        assertEquals(2, labels[gw * gh - 1]);
        assertTrue(s.getString("jpeg").length() > 0);

        JSONObject p = page.await(planes).getJSONObject("data");
        // Only the tracking plane is listed: a leading 0, then x, y and z to three places and the
        // extents 1.5 and 2 to two, ending in ';'.
        assertEquals("0,0.000,-1.000,-2.000,1.50,2.00;", p.getString("list"));
        assertEquals(2, p.getInt("total"));

        // Posted without waiting; the snapshot is answered only after the next frame is drawn.
        String snap = page.post("UfoAr", "snapshot", "{}");
        frame(ar);
        assertTrue(page.await(snap).getJSONObject("data").getString("jpeg").length() > 0);

        assertTrue(page.call("UfoAr", "stop", "{}").getBoolean("success"));
        // stop hides the GL view with GONE but leaves it in place as the first child.
        assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
    }

    @Test
    public void checkPollsWhileTransientThenAnswersFromAvailability() throws Exception {
        // UNKNOWN_CHECKING is transient, so this check gets no answer at once; availability
        // changes and the clock moves 150 ms before the answer is awaited, and the answer reflects
        // the new state.
        scene.availability = ArCoreApk.Availability.UNKNOWN_CHECKING;
        String check = page.post("UfoAr", "check", "{}");
        scene.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        assertEquals("install", page.await(check).getJSONObject("data").getString("status"));
        scene.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
        // Once installed, check answers supported right away.
        assertEquals("supported", page.call("UfoAr", "check", "{}").getJSONObject("data").getString("status"));
    }

    @Test
    public void declinedInstallRejectsStartOnResume() throws Exception {
        scene.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;
        // With acceptsInstall false, the requestInstall made after resume throws the declined
        // exception.
        scene.acceptsInstall = false;
        grantCamera();
        String start = page.post("UfoAr", "start", "{}");
        // No answer yet: the first requestInstall only opens the install prompt.
        assertTrue(page.answers(start).isEmpty());
        // Pausing and resuming stands for the user coming back from the prompt; the start call is
        // only settled after resume.
        page.app.pause().resume();
        Page.assertRejected("declined", page.await(start));
    }

    @Test
    public void deniedCameraRejectsStart() throws Exception {
        String start = page.post("UfoAr", "start", "{}");
        // No grant was given, so start has asked for CAMERA; the answer is then delivered by hand
        // as denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(page.app.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        page.app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        Page.assertRejected("camera", page.await(start));
    }

    @Test
    public void snapshotBeforeStartRejects() throws Exception {
        // snapshot needs a running session; before start it is rejected at once.
        Page.assertRejected("not running", page.call("UfoAr", "snapshot", "{}"));
    }

    @Test
    public void lostTrackingSendsLostAndNoPose() throws Exception {
        // Tracking is paused with a failure reason, so the frame sends a lost event that names the
        // reason and no pose event.
        scene.tracking = TrackingState.PAUSED;
        scene.failure = TrackingFailureReason.INSUFFICIENT_FEATURES;
        grantCamera();
        String pose = page.post("UfoAr", "addListener", "{\"eventName\":\"pose\"}");
        String lost = page.post("UfoAr", "addListener", "{\"eventName\":\"lost\"}");
        page.call("UfoAr", "start", "{}");
        UfoArPlugin ar = surface();
        frame(ar);
        assertEquals("INSUFFICIENT_FEATURES", page.await(lost).getJSONObject("data").getString("reason"));
        assertTrue(page.answers(pose).isEmpty());
    }
}
