/*
 * Checks game rules both in a live game and through GamePlay and the models directly. Hints placed
 * by showOneLetter must keep their boxes while taps fill the others in order. The shuffled pool
 * must hold every keyword letter plus filler from the level's alphabet. Category, Level,
 * CompleteInfo and a running GamePlay must come back unchanged from a Parcel.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.model.Level;
import com.jalsario.companies.render.Letter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    @Test
    public void hintedBoxesAreSkippedAndCheckedInTheirPlace() {
        // Opens level 2 of category 1, with position 0 marked complete.
        GameHost host = new GameHost(1, 2).render();
        String keyword = host.keyword();
        assertEquals("COCACOLA", keyword);
        // Each hint gets 300 frames, so its letter has settled in a box before the loop below
        // reads positions.
        host.gamePlay().showOneLetter();
        host.frames(300);
        host.gamePlay().showOneLetter();
        host.frames(300);
        boolean[] hinted = new boolean[keyword.length()];
        // A box counts as hinted when some letter already in a box shares its left edge. Letters
        // still in the pool skip the inner loop.
        for (int i = 0; i < GamePlay.MAX_LETTERS_FOR_SHUFFLING; i++) {
            Letter letter = host.scene().getLetterAt(i);
            for (int box = 0; letter.isInBox && box < keyword.length(); box++) {
                hinted[box] |= host.scene().getBoxAt(box).getLeft() == letter.getLeft();
            }
        }
        for (int box = 0; box < keyword.length(); box++) {
            if (!hinted[box]) {
                // Only unhinted boxes are filled, left to right, and each tapped letter must land
                // on the box of that index, so taps pass over hinted boxes.
                Letter letter = host.poolLetter(keyword.charAt(box));
                host.tap(letter);
                assertEquals(host.scene().getBoxAt(box).getLeft(), letter.getLeft(), 0f);
            }
        }
        assertEquals(50, host.result().coins);
    }

    /**
     * One pool char is removed for each keyword char, so repeats must be present as often as in
     * the word: COCACOLA needs three C, two O, two A and one L. Every char left over must lie
     * between first and last inclusive.
     */
    private static void assertPool(String keyword, char first, char last, char[] pool) {
        StringBuilder rest = new StringBuilder(new String(pool));
        for (char c : keyword.toCharArray()) {
            int at = rest.indexOf(String.valueOf(c));
            assertTrue(keyword + " lost " + c, at >= 0);
            rest.deleteCharAt(at);
        }
        for (char c : rest.toString().toCharArray()) {
            assertTrue(keyword + " filler " + c, c >= first && c <= last);
        }
    }

    @Test
    public void letterPoolKeepsTheKeywordAndFillsFromItsAlphabet() {
        Level level = new Level(2, "coca cola", "кока кола", false);
        char[] pool = new GamePlay(level).getShuffledChars();
        assertEquals(GamePlay.MAX_LETTERS_FOR_SHUFFLING, pool.length);
        assertPool("COCACOLA", 'A', 'Z', pool);

        // setRuss switches the level to its Russian word, so the pool must then hold КОКАКОЛА with
        // filler from А to Я.
        level.setRuss(true);
        assertPool("КОКАКОЛА", 'А', 'Я', new GamePlay(level).getShuffledChars());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        // writeParcelable stores the class name with the data, and the position is rewound to 0 so
        // readParcelable rebuilds the object from the start.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(GameRulesTest.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelsKeepTheGameState() {
        Map<String, String> names = new HashMap<String, String>();
        names.put("en", "Brands");
        Category category = new Category(4, names, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), true);
        Level first = new Level(1, "nike", "найк", true);
        Level second = new Level(2, "coca cola", "кока кола", true);
        category.addLevel(first);
        category.addLevel(second);
        // Only the first of two levels is complete when notifyConfigChanged runs, so the copy must
        // report 0.5 and the second level as current.
        first.setComplete(true);
        category.notifyConfigChanged();
        // The 5 by 7 image at index 2 must survive the parcel, and its height of 7 is checked
        // below.
        second.setImageByIndex(Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888), 2);
        second.setRuss(true);

        Category categoryCopy = roundTrip(category);
        assertEquals(4, categoryCopy.id);
        assertEquals("Brands", categoryCopy.getName("en"));
        assertEquals(2, categoryCopy.getLevelCount());
        assertEquals(0.5f, categoryCopy.getPercent(), 0f);
        assertEquals(3, categoryCopy.icon.getWidth());
        assertTrue(categoryCopy.external);

        Level levelCopy = categoryCopy.getCurrentLevel();
        assertEquals(2, levelCopy.id);
        assertEquals(2, levelCopy.getLevelity());
        // After setRuss the keyword is the Russian word in upper case.
        assertEquals("КОКА КОЛА", levelCopy.getKeyword());
        assertTrue(levelCopy.isExternal());
        assertEquals(7, levelCopy.getImageByIndex(2).getHeight());

        // The arguments in order are levelity 2, imagesOpen 3, categoryId 4, coins 10 and the
        // keyword.
        CompleteInfo info = new CompleteInfo(2, 3, 4, 10, "NIKE");
        info.setLast(true);
        CompleteInfo infoCopy = roundTrip(info);
        assertEquals(2, infoCopy.levelity);
        assertEquals(3, infoCopy.imagesOpen);
        assertEquals(4, infoCopy.categoryId);
        assertEquals(10, infoCopy.coins);
        assertEquals("NIKE", infoCopy.keyword);
        assertTrue(infoCopy.isLast());

        GameHost host = new GameHost(1).render();
        host.place("NI");
        host.tap(host.scene().getImageAt(1));
        GamePlay gamePlay = host.gamePlay();
        // An entry 3→9 is put in mSureBoxes by reflection so that a non-empty map crosses the
        // parcel.
        ReflectionHelpers.<Map<Integer, Integer>>getField(gamePlay, "mSureBoxes").put(3, 9);
        GamePlay gamePlayCopy = roundTrip(gamePlay);
        assertArrayEquals(gamePlay.getShuffledChars(), gamePlayCopy.getShuffledChars());
        assertEquals(2, gamePlayCopy.getImagesOpen());
        assertEquals("NIKE", gamePlayCopy.getCurrentLevel().getKeyword());
        assertEquals(ReflectionHelpers.<Object>getField(gamePlay, "mLettersInBoxes"),
                ReflectionHelpers.getField(gamePlayCopy, "mLettersInBoxes"));
        assertEquals(Collections.singletonMap(3, 9), ReflectionHelpers.getField(gamePlayCopy, "mSureBoxes"));
        assertEquals("NIKE", ReflectionHelpers.getField(gamePlayCopy, "mKeyword"));
    }
}
