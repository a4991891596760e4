/*
 * Tests how the app stores, confirms, keeps and undoes a downloaded web bundle. The state sits in
 * two SharedPreferences files: ufo_upd, holding the plugin's path, pending and ok versions, and
 * Capacitor's CapWebViewSettings, whose serverBasePath is what the Bridge serves. Each Page launch
 * reads them again. The checks use the UfoAr calls updApply, updOk and updReset, fresh launches
 * over prepared preferences, and MainActivity.cmpVer.
 */
package ru.quaberex.ufo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences upd() { return app.getSharedPreferences("ufo_upd", Context.MODE_PRIVATE); }

    private SharedPreferences cap() { return app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE); }

    /** A downloaded web bundle: a folder with an index.html of the given VER, or none when ver is null. */
    private String bundle(String name, String ver) throws Exception {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        if (ver != null) Files.write(new File(dir, "index.html").toPath(), ("<script>var VER = '" + ver + "';</script>").getBytes(UTF_8));
        return dir.getPath();
    }

    /** Launches the app over an update stored as a phone that ran this build before holds it; gives what the Bridge serves. */
    private String launchOver(String path, String pending, String ok) {
        // The binary version fields make the preferences read as written by a run of this build,
        // version 1.0.0, so the launch judges only the pending and ok versions and the bundle.
        cap().edit().putString("lastBinaryVersionCode", "1").putString("lastBinaryVersionName", "1.0.0")
            .putString("serverBasePath", path).commit();
        // clear() drops any earlier record, so each launch in a test starts from only these three
        // keys.
        upd().edit().clear().putString("path", path).putString("pending", pending).putString("ok", ok).commit();
        return new Page().bridge.getServerBasePath();
    }

    @Test
    public void applyConfirmKeepAtLaunchThenReset() throws Exception {
        Page page = new Page();
        String path = bundle("u", "1.2.0");
        // The folder exists and has an index.html, so 1.2.0 is recorded as pending, the path is
        // saved in both stores, and the running Bridge serves it at once.
        assertTrue(page.call("UfoAr", "updApply", "{\"path\":\"" + path + "\",\"ver\":\"1.2.0\"}").getBoolean("success"));
        assertEquals("1.2.0", upd().getString("pending", null));
        assertEquals(path, upd().getString("path", null));
        assertEquals(path, cap().getString("serverBasePath", null));
        assertEquals(path, page.bridge.getServerBasePath());
        // Confirming the pending version answers with the path now in use.
        assertEquals(path, page.call("UfoAr", "updOk", "{\"ver\":\"1.2.0\"}").getJSONObject("data").getString("path"));

        // Relaunching after confirmation keeps serving the bundle.
        Page again = new Page();
        assertEquals(path, again.bridge.getServerBasePath());
        assertTrue(again.call("UfoAr", "updReset", "{}").getBoolean("success"));
        // Reset goes back to the bundled public folder and empties both records.
        assertEquals("public", again.bridge.getServerBasePath());
        assertFalse(cap().contains("serverBasePath"));
        assertTrue(upd().getAll().isEmpty());
    }

    @Test
    public void launchRollsBackMissingUnconfirmedOrNotNewerUpdates() throws Exception {
        // Rolled back even though confirmed, because the folder has no index.html.
        assertEquals("public", launchOver(bundle("no-index", null), "1.2.0", "1.2.0"));
        // Pending 1.2.0 was never confirmed (ok is null), so it is rolled back.
        assertEquals("public", launchOver(bundle("new", "1.2.0"), "1.2.0", null));
        // 1.0.0 equals the build's own version, so it is not newer and is rolled back.
        assertEquals("public", launchOver(bundle("same", "1.0.0"), "1.0.0", "1.0.0"));
        // The rollbacks leave ufo_upd empty and remove serverBasePath.
        assertTrue(upd().getAll().isEmpty());
        assertFalse(cap().contains("serverBasePath"));
        String kept = bundle("kept", "1.0.10");
        // 1.0.10 is newer than 1.0.0 because parts compare by number, not as text, so it is kept.
        assertEquals(kept, launchOver(kept, "1.0.10", "1.0.10"));
    }

    @Test
    public void versionsCompareByNumberedParts() {
        // 10 beats 9 as numbers although "10" sorts before "9" as text, and a missing part counts
        // as 0, so 2.1 equals 2.1.0.
        assertTrue(MainActivity.cmpVer("2.10", "2.9") > 0);
        assertTrue(MainActivity.cmpVer("2.9", "2.10") < 0);
        assertEquals(0, MainActivity.cmpVer("2.1", "2.1.0"));
    }

    @Test
    public void applyWithoutPathVerOrIndexRejects() throws Exception {
        Page page = new Page();
        String[] calls = {
            "{\"ver\":\"1.2.0\"}",
            "{\"path\":\"" + bundle("u", "1.2.0") + "\"}",
            "{\"path\":\"" + bundle("empty", null) + "\",\"ver\":\"1.2.0\"}"};
        // Each option set lacks a path, a ver, or an index.html; each is rejected with "no files",
        // and nothing is stored.
        for (String options : calls) Page.assertRejected("no files", page.call("UfoAr", "updApply", options));
        assertFalse(upd().contains("path"));
    }
}
