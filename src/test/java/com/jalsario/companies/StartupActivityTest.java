/*
 * Checks the start screen. It must show what GamePreferences holds, and the sound button must save
 * its setting and flip the icon. The play, more-apps and store buttons must start the right
 * things, and each store offer must credit coins. Every start() sets up a fresh activity, so a
 * test can change the preferences or click, then start again to see what a new screen reads.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private static StartupActivity start() {
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private static String text(StartupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedCoinsAndPicturesDecidedAndStartsCrashReports() {
        // The screen shows 500 while no coins have been saved.
        assertEquals("500", text(start(), R.id.activity_startup_textCoins));

        GamePreferences prefs = new GamePreferences(RuntimeEnvironment.getApplication());
        // These are saved before the second start(), so that screen reads 120 and 7.
        prefs.setCoins(120);
        prefs.setPicturesDecided(7);
        StartupActivity activity = start();
        assertEquals("120", text(activity, R.id.activity_startup_textCoins));
        assertEquals("7", text(activity, R.id.activity_startup_textPicturesDecided));
        // The first BugSense log line comes from initAndStartSession when the screen starts.
        assertTrue(ShadowLog.getLogsForTag("BugSense").get(0).msg.contains("session started"));
    }

    @Test
    public void soundButtonFlipsTheSettingAndTheIcon() {
        StartupActivity activity = start();
        ImageView icon = activity.findViewById(R.id.activity_startup_imageToggleSound);
        // The icon starts as box. A click must make getMusicNeed true and the icon letter, and a
        // new screen must show letter too, so the icon follows the saved setting.
        assertEquals(R.drawable.box, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.activity_startup_buttonSound).performClick();
        assertTrue(new GamePreferences(activity).getMusicNeed());
        assertEquals(R.drawable.letter, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ImageView again = start().findViewById(R.id.activity_startup_imageToggleSound);
        assertEquals(R.drawable.letter, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playOpensTheCategories() {
        StartupActivity activity = start();
        activity.findViewById(R.id.activity_startup_buttonPlayFreeMode).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        // The categories screen gets "freeMode" under the "type" extra.
        assertEquals("freeMode", next.getStringExtra("type"));
    }

    @Test
    public void moreAppsOpensTheGameInGooglePlay() {
        StartupActivity activity = start();
        activity.findViewById(R.id.activity_startup_buttonMoreApps).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=com.jalsario.companies", next.getDataString());
    }

    @Test
    public void eachOfferCreditsItsCoinsAndTheScreenFollows() {
        StartupActivity activity = start();
        // Offers are clicked in turn on one screen, so coins add up from 500: 500+300 = 800, +500
        // = 1300, +800 = 2100.
        int[] offers = {R.id.activity_base_buy_firstLayout, R.id.activity_base_buy_secondLayout,
                R.id.activity_base_buy_thirdLayout};
        // The first offer starts an ACTION_SEND intent, the second starts nothing and the third
        // starts an ACTION_VIEW intent.
        String[] actions = {Intent.ACTION_SEND, null, Intent.ACTION_VIEW};
        int[] totals = {800, 1300, 2100};
        for (int i = 0; i < offers.length; i++) {
            activity.findViewById(R.id.activity_startup_buttonStore).performClick();
            // The store dialog is opened again each round, and the newest one is taken.
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(offers[i]).performClick();
            assertFalse(dialog.isShowing());
            // getNextStartedActivity takes the intent off the queue, so each round sees only its
            // own.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], next == null ? null : next.getAction());
            assertEquals(totals[i], new GamePreferences(activity).getCoins());
            assertEquals(String.valueOf(totals[i]), text(activity, R.id.activity_startup_textCoins));
        }
    }

    @Test
    public void closeLeavesTheCoinsAlone() {
        StartupActivity activity = start();
        activity.findViewById(R.id.activity_startup_buttonStore).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.activity_base_buy_close).performClick();
        assertFalse(dialog.isShowing());
        // Close starts nothing, and the coins stay at the starting 500.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(500, new GamePreferences(activity).getCoins());
    }
}
