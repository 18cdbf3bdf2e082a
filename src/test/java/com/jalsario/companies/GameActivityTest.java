/*
 * Robolectric tests for the game screen, driven through GameHost. They cover loading behind the
 * wait dialog, opening pictures in order and the preview popup, placing and returning letters, and
 * the coin bonus for finishing. They also cover the three paid helps, the buy dialog when coins
 * run short, the ways to close the help popup, and recreation both after and before the level has
 * loaded. Coins start at the default 500 unless a test stores another amount first. Paid actions
 * are checked both in GamePreferences and in the coin text shown in the action bar.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.render.Letter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static String coinsInActionBar(GameHost host) {
        // The counter is looked up from the window's decor view because it sits in the action bar.
        return ((TextView) host.activity.getWindow().getDecorView().findViewById(R.id.activity_game_textCoins))
                .getText().toString();
    }

    @Test
    public void levelLoadsBehindTheWaitDialogAndTheFirstPictureOpens() {
        GameHost host = new GameHost(1);
        host.render();
        // By the time render returns, the latest dialog is the wait ProgressDialog and it is
        // already hidden, so the level has loaded.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());
        // The first picture opens on its own, which may take frames, hence waitUntil.
        GameHost.waitUntil(() -> host.scene().getImageAt(0).isOpen());
        assertEquals("NIKE", host.keyword());
        assertFalse(host.scene().getImageAt(1).isOpen());
        assertEquals("500", coinsInActionBar(host));
        // The first "Ads" log entry shows that an ad was requested while the game started.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.contains("ad requested"));
    }

    @Test
    public void nextPictureOpensAndAnOpenOneShowsInThePreview() {
        GameHost host = new GameHost(1).render();
        // Pictures open only in order, so tapping index 3 while 1 and 2 are closed does nothing.
        // Tapping 1 opens it, making two open.
        host.tap(host.scene().getImageAt(3));
        assertFalse(host.scene().getImageAt(3).isOpen());
        host.tap(host.scene().getImageAt(1));
        GameHost.waitUntil(() -> host.scene().getImageAt(1).isOpen());
        assertEquals(2, host.gamePlay().getImagesOpen());

        // Tapping an already open picture shows the preview popup with that exact bitmap, and
        // clicking the preview's parent closes it.
        host.tap(host.scene().getImageAt(1));
        ImageView preview = (ImageView) GameHost.popup(R.id.activity_game_preview_image);
        assertSame(host.gamePlay().getCurrentLevel().getImageByIndex(1),
                ((BitmapDrawable) preview.getDrawable()).getBitmap());
        ((View) preview.getParent()).performClick();
        assertNull(GameHost.popup(R.id.activity_game_preview_image));
    }

    @Test
    public void rightWordFinishesWithTheCoinsForThePicturesOpened() {
        new GamePreferences(RuntimeEnvironment.getApplication()).setMusicNeed(true);
        GameHost host = new GameHost(1).render();
        // With picture 1 opened, two pictures are open when the word is placed, which is worth 20
        // coins. The result also reports level 1 and category 1.
        host.tap(host.scene().getImageAt(1));
        host.place("NIKE");
        CompleteInfo info = host.result();
        assertEquals(20, info.coins);
        assertEquals(2, info.imagesOpen);
        assertEquals(1, info.levelity);
        assertEquals(1, info.categoryId);
        assertEquals("NIKE", info.keyword);
    }

    @Test
    public void bonusFallsWithEachPictureOpened() {
        // The bonus by number of pictures open is 1→50, 2→20, 3→10 and 4→5. The loop checks 3 and
        // 4 by tapping open − 1 pictures.
        int[] bonus = {50, 20, 10, 5};
        for (int open = 3; open <= 4; open++) {
            GameHost host = new GameHost(1).render();
            for (int i = 1; i < open; i++) {
                host.tap(host.scene().getImageAt(i));
            }
            host.place("NIKE");
            assertEquals(bonus[open - 1], host.result().coins);
        }
    }

    @Test
    public void wrongWordFlashesAndSendsTheLastLetterBack() {
        GameHost host = new GameHost(1).render();
        // Three correct letters plus a wrong fourth fill every box, so the word is checked. It
        // doesn't match, so the last letter goes back to its source position srcL while the screen
        // stays open. Placing the right letter then finishes with one picture open, for 50 coins.
        host.place("NIK");
        Letter last = host.poolLetter(pick(host, 'E'));
        host.tap(last);
        assertFalse(host.activity.isFinishing());
        assertFalse(last.isInBox);
        assertEquals(last.srcL, last.getLeft(), 0f);
        host.place("E");
        assertEquals(50, host.result().coins);
    }

    /** A pool letter other than c, for a wrong last letter. */
    private static char pick(GameHost host, char c) {
        for (char l : host.gamePlay().getShuffledChars()) {
            // Skipping c and the letters already placed guarantees a letter that can't complete
            // the word.
            if (l != c && "NIK".indexOf(l) < 0) {
                return l;
            }
        }
        // Fails the test if the pool holds no such letter.
        throw new AssertionError();
    }

    @Test
    public void tappingTheLastPlacedLetterSendsItBack() {
        GameHost host = new GameHost(1).render();
        Letter first = host.poolLetter('N');
        host.tap(first);
        Letter second = host.poolLetter('I');
        host.tap(second);
        assertTrue(second.isInBox);
        // Tapping a placed letter that is not the last one placed does nothing. Only the last one
        // returns, back to its source top srcT.
        host.tap(first);
        assertTrue(first.isInBox);
        host.tap(second);
        assertFalse(second.isInBox);
        assertEquals(second.srcT, second.getTop(), 0f);
    }

    private static void help(GameHost host, int button) {
        // Opens the help popup from the scene's help item, clicks the given button, then advances
        // the host 300 frames before any checks.
        host.tap(host.scene().findItemById(host.scene().getActionHelpId()));
        GameHost.popup(button).performClick();
        host.frames(300);
    }

    @Test
    public void showOneLetterChargesSeventyFiveAndPlacesALetterOfTheWord() {
        GameHost host = new GameHost(1).render();
        help(host, R.id.activity_game_buttonShowOneLetter);
        // Showing one letter costs 75, so 500 − 75 = 425.
        assertEquals(425, new GamePreferences(host.activity).getCoins());
        assertEquals("425", coinsInActionBar(host));
        int inBox = 0;
        // Exactly one pool letter lands in a box, and that box is at the letter's first index in
        // the keyword.
        for (int i = 0; i < GamePlay.MAX_LETTERS_FOR_SHUFFLING; i++) {
            Letter letter = host.scene().getLetterAt(i);
            if (letter.isInBox) {
                inBox++;
                int box = host.keyword().indexOf(letter.getLetter());
                assertEquals(host.scene().getBoxAt(box).getLeft(), letter.getLeft(), 0f);
            }
        }
        assertEquals(1, inBox);

        host.tap(host.scene().findItemById(host.scene().getActionSolId()));
        // The scene's sol item charges the same 75 again: 425 − 75 = 350.
        assertEquals(350, new GamePreferences(host.activity).getCoins());
    }

    @Test
    public void removeLettersChargesTwoHundredAndHidesTheLettersNotInTheWord() {
        GameHost host = new GameHost(1).render();
        host.place("NI");
        // Removing letters also sends back letters already placed. After two are placed, none
        // stays in a box, only the word's letters stay touchable, and 500 − 200 = 300.
        help(host, R.id.activity_game_buttonRemoveLetters);
        assertEquals(300, new GamePreferences(host.activity).getCoins());
        for (int i = 0; i < GamePlay.MAX_LETTERS_FOR_SHUFFLING; i++) {
            Letter letter = host.scene().getLetterAt(i);
            assertEquals(host.keyword().indexOf(letter.getLetter()) >= 0, letter.isTouchable());
            assertFalse(letter.isInBox);
        }
    }

    @Test
    public void skipLevelChargesThreeHundredAndFinishesWithNoCoins() {
        GameHost host = new GameHost(1).render();
        help(host, R.id.activity_game_buttonSkipLevel);
        // Skipping costs 300 (500 − 300 = 200) and finishes the level with no reward.
        assertEquals(200, new GamePreferences(host.activity).getCoins());
        assertEquals(0, host.result().coins);
    }

    @Test
    public void tooFewCoinsOrGetMoreCoinsOpenTheBuyDialog() {
        // 70 coins is below every price (75, 200 and 300), so each help opens the buy dialog
        // instead of charging, as Get more coins does. Closing the dialog leaves the balance
        // unchanged.
        new GamePreferences(RuntimeEnvironment.getApplication()).setCoins(70);
        GameHost host = new GameHost(1).render();
        int[] buttons = {R.id.activity_game_buttonShowOneLetter, R.id.activity_game_buttonRemoveLetters,
                R.id.activity_game_buttonSkipLevel, R.id.activity_game_buttonGetMoreCoins};
        for (int button : buttons) {
            help(host, button);
            Dialog buy = ShadowDialog.getLatestDialog();
            assertNotNull(buy.findViewById(R.id.activity_base_buy_close));
            buy.findViewById(R.id.activity_base_buy_close).performClick();
        }
        host.tap(host.scene().findItemById(host.scene().getActionSolId()));
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        // The second option adds 500 coins. onCoinsUpdates carries 570 to the action bar, and the
        // game keeps running.
        buy.findViewById(R.id.activity_base_buy_secondLayout).performClick();
        assertEquals("570", coinsInActionBar(host));
        assertEquals(70 + 500, new GamePreferences(host.activity).getCoins());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void closeAndBackCloseTheHelpPopup() {
        GameHost host = new GameHost(1).render();
        help(host, R.id.activity_game_buttonClose);
        assertNull(GameHost.popup(R.id.activity_game_buttonClose));

        host.tap(host.scene().findItemById(host.scene().getActionHelpId()));
        // Back closes the open popup and returns true, without finishing the game or charging
        // anything.
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(GameHost.popup(R.id.activity_game_buttonClose));
        assertFalse(host.activity.isFinishing());
        assertEquals(500, new GamePreferences(host.activity).getCoins());
    }

    @Test
    public void recreatedGameStillPlays() {
        GameHost host = new GameHost(1).render();
        host.tap(host.scene().getImageAt(1));
        host.place("NI");
        // recreate rebuilds the activity, and host.activity is pointed at the new instance before
        // rendering again. Both opened pictures and the placed letters must survive.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.render();
        GameHost.waitUntil(() -> host.scene().getImageAt(0).isOpen() && host.scene().getImageAt(1).isOpen());
        StringBuilder inBoxes = new StringBuilder();
        for (int box = 0; box < host.keyword().length(); box++) {
            for (int i = 0; i < GamePlay.MAX_LETTERS_FOR_SHUFFLING; i++) {
                Letter letter = host.scene().getLetterAt(i);
                // Walking the boxes left to right and matching each letter's left edge to a box
                // reads the placed letters back in order.
                if (letter.isInBox && letter.getLeft() == host.scene().getBoxAt(box).getLeft()) {
                    inBoxes.append(letter.getLetter());
                }
            }
        }
        assertEquals("NI", inBoxes.toString());
        host.place("KE");
        CompleteInfo info = host.result();
        // Finishing after recreation still counts two open pictures, for 20 coins.
        assertEquals(20, info.coins);
        assertEquals(1, info.categoryId);
    }

    @Test
    public void gameRecreatedBeforeItsLevelLoadedClosesWithNoResult() {
        // The load's callback runs only when the main looper idles, so the state is saved first.
        Intent intent = GameHost.levelIntent(1, 1);
        Bundle saved = new Bundle();
        // The first instance is only created before its state is saved, so its level never loads.
        // The instance rebuilt from that state has no level to resume, so it finishes at once with
        // RESULT_CANCELED.
        Robolectric.buildActivity(GameActivity.class, intent).create().saveInstanceState(saved);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup(saved).get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
