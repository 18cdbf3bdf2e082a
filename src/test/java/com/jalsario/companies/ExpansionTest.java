/*
 * Robolectric tests for external levels, whose pictures come from an expansion zip in the external
 * obb folder rather than from assets. writeExpansionFile builds that zip from the first category's
 * bundled pictures, stored under the second category's paths, so the external path can run with no
 * download. The tests cover playing from the file, the game's need-load result and the download
 * offer it triggers, the menu's offer and its No button, and whether the alarm receiver restarts
 * the download service depending on whether the file exists.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.jalsario.companies.expansion.DownloadAlarmReceiver;
import com.jalsario.companies.expansion.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

    /** Writes main.1002.<package>.obb with the pictures of the Cars category's first level. */
    private static void writeExpansionFile() throws Exception {
        // The folder follows the obb layout Android/obb/<package>, and the file name has to be the
        // one the app's loader looks for there.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.jalsario.companies");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(dir, "main.1002.com.jalsario.companies.obb")))) {
            for (int i = 1; i <= 4; i++) {
                // Four entries are written at game/2.1.<n>.jpg, each filled with the asset picture
                // at game/1.1.<n>.jpg, so the test needs no images of its own.
                zip.putNextEntry(new ZipEntry("game/2.1." + i + ".jpg"));
                try (InputStream picture = RuntimeEnvironment.getApplication().getAssets().open("game/1.1." + i + ".jpg")) {
                    picture.transferTo(zip);
                }
            }
        }
    }

    private static Intent nextService() {
        // Pops the next recorded service start and returns null when none was made.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void externalLevelLoadsFromTheExpansionFileAndPlays() throws Exception {
        writeExpansionFile();
        GameHost host = new GameHost(2).render();
        assertEquals(200, host.gamePlay().getCurrentLevel().getImageByIndex(3).getWidth());
        host.place("FERRARI");
        // The word is placed with only the first picture open, which earns the top bonus of 50.
        assertEquals(50, host.result().coins);
    }

    @Test
    public void missingExpansionFileOffersTheDownload() {
        CategoriesActivity activity = CategoriesActivityTest.start();
        // Position 1 is the external category. With no expansion file, the game can't load its
        // level and finishes itself, so the test waits for isFinishing instead of rendering.
        CategoriesActivityTest.grid(activity).performItemClick(null, 1, 0);
        Intent game = shadowOf(activity).getNextStartedActivityForResult().intent;
        GameHost host = new GameHost(game);
        GameHost.waitUntil(() -> host.activity.isFinishing());
        assertEquals(GameActivity.RESULT_CODE_NEED_LOAD, shadowOf(host.activity).getResultCode());

        // Feeding the need-load result back shows the download offer. Yes then starts
        // DownloadService through the library.
        shadowOf(activity).receiveResult(game, GameActivity.RESULT_CODE_NEED_LOAD, null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.activity_base_dialog_downloader_msg), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void moreLevelsMenuOffersTheDownloadAndNoClosesIt() {
        CategoriesActivity activity = CategoriesActivityTest.start();
        shadowOf(activity).clickMenuItem(R.id.main_menu_more_levels);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        // No only closes the dialog, so no service is started.
        assertNull(nextService());
    }

    @Test
    public void alarmRestartsTheDownloadOnlyWhileTheFileIsMissing() throws Exception {
        // Before the file exists, the receiver starts the service; once writeExpansionFile has
        // run, it starts none.
        new DownloadAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertEquals(DownloadService.class.getName(), nextService().getComponent().getClassName());

        writeExpansionFile();
        new DownloadAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertNull(nextService());
    }
}
