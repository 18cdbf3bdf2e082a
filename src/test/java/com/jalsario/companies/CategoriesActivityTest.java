/*
 * Robolectric tests for the categories screen and its round trip through the game and completion
 * screens. They also cover how GamePreferences stores completion and how Category picks its
 * current level. The helpers drive real activities: start launches the screen, cell builds a grid
 * cell through the adapter, and saveComplete writes completion for the first category before start
 * reads it. finishLevel taps that category, plays the started game through GameHost and feeds the
 * game's result back, returning the completion screen's intent for checks. Robolectric gives each
 * test fresh preferences, so coins start at the default 500 and nothing starts out complete.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsario.companies.loader.CategoryLoader;
import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.model.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    /** Starts the categories screen as StartupActivity's Play does. */
    static CategoriesActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        intent.putExtra("type", "freeMode");
        // setup runs the activity through create, start and resume, so the grid and its adapter
        // exist when the test reads them.
        return Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
    }

    static GridView grid(CategoriesActivity activity) {
        return activity.findViewById(R.id.activity_categories_gridLayout);
    }

    private static View cell(CategoriesActivity activity, int position) {
        // A null convertView makes the adapter build a new cell on every call, so each read
        // reflects the adapter's current data rather than a recycled view.
        return grid(activity).getAdapter().getView(position, null, grid(activity));
    }

    private static int progress(CategoriesActivity activity, int position) {
        return ((ProgressBar) cell(activity, position).findViewById(R.id.activity_categories_row_line)).getProgress();
    }

    /** Saves the first levels of the Brands category as complete. */
    private static void saveComplete(int levels) {
        // A separate loader finds the same category by id 1 and writes to the same preferences
        // that start's GamePreferences later reads. That is why saveComplete must run before
        // start.
        CategoryLoader loader = new CategoryLoader(RuntimeEnvironment.getApplication());
        Category category = loader.findCategoryById(1);
        for (int i = 0; i < levels; i++) {
            category.getLevelByPosition(i).setComplete(true);
        }
        new GamePreferences(RuntimeEnvironment.getApplication()).saveCategoryConfig(category, loader);
    }

    /** Taps the Brands category and answers the game it starts with a finish with these coins. */
    private static Intent finishLevel(CategoriesActivity activity, int pictures) {
        grid(activity).performItemClick(cell(activity, 0), 0, 0);
        ShadowActivity.IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
        GameHost host = new GameHost(game.intent).render();
        // The first picture opens by itself, so pictures − 1 more are tapped, starting at index 1.
        // For example, 2 taps picture 1, and finishing with two open earns 20 coins.
        for (int i = 1; i < pictures; i++) {
            host.tap(host.scene().getImageAt(i));
        }
        host.place(host.keyword());
        // The game's result code and intent are handed back as if the system delivered them, which
        // runs the game branch of onActivityResult.
        shadowOf(activity).receiveResult(game.intent, shadowOf(host.activity).getResultCode(),
                shadowOf(host.activity).getResultIntent());
        ShadowActivity.IntentForResult complete = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CompleteLevelActivity.class.getName(), complete.intent.getComponent().getClassName());
        return complete.intent;
    }

    private static CompleteLevelActivity showComplete(Intent intent) {
        return Robolectric.buildActivity(CompleteLevelActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gridListsTheCategoriesWithNamesAndProgress() {
        // One of the three Brands levels is saved complete, so cell 0 shows 33 (0.333 × 100,
        // truncated) and Cars shows 0.
        saveComplete(1);
        CategoriesActivity activity = start();
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals("Brands", ((TextView) cell(activity, 0).findViewById(R.id.activity_categories_row_name)).getText());
        assertEquals("Cars", ((TextView) cell(activity, 1).findViewById(R.id.activity_categories_row_name)).getText());
        assertEquals(33, progress(activity, 0));
        assertEquals(0, progress(activity, 1));
    }

    @Test
    public void tapStartsTheGameAtTheCategorysCurrentLevel() {
        CategoriesActivity activity = start();
        grid(activity).performItemClick(cell(activity, 0), 0, 0);
        Intent game = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The game starts at the category's current level, which is level 1 when nothing is saved.
        assertEquals("NIKE", new GameHost(game).render().keyword());
    }

    @Test
    public void finishedLevelIsSavedCreditedAndShownThenNextStartsTheNextLevel() {
        CategoriesActivity activity = start();
        Intent complete = finishLevel(activity, 2);
        GamePreferences prefs = new GamePreferences(activity);
        // 500 starting coins plus 20 for finishing with two pictures open gives 520.
        assertEquals(520, prefs.getCoins());
        assertEquals(1, prefs.getPicturesDecided());
        assertEquals(33, progress(activity, 0));
        // Reading progress from a freshly started screen, not only the live grid, shows the
        // completion was saved and not merely held in memory.
        assertEquals(33, progress(start(), 0));

        CompleteLevelActivity screen = showComplete(complete);
        assertEquals("Level 1 complete", text(screen, R.id.activity_complete_level_textTitle));
        assertEquals("NIKE", text(screen, R.id.activity_complete_level_textKeyword));
        assertEquals("2", text(screen, R.id.activity_complete_level_textImagesOpen));
        assertEquals("20", text(screen, R.id.activity_complete_level_textCoins));
        // The buy-more-levels panel stays hidden because this was not the category's last level.
        assertEquals(View.GONE, screen.findViewById(R.id.activity_complete_level_layoutBuyMoreLevels).getVisibility());
        screen.findViewById(R.id.activity_complete_level_buttonNext).performClick();

        // Next returns OK with an info whose isLast is false, so the categories screen starts the
        // game again, now at level 2.
        shadowOf(activity).receiveResult(complete, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("COCA COLA", new GameHost(next).render().gamePlay().getCurrentLevel().getKeyword());
    }

    @Test
    public void lastLevelShowsFinishAndBuyMoreLevels() {
        // With two of three levels saved complete, finishing the third makes it the last level.
        saveComplete(2);
        CategoriesActivity activity = start();
        // Passing 1 taps no pictures, so only the first picture is open when the word is placed.
        CompleteLevelActivity screen = showComplete(finishLevel(activity, 1));
        Button next = screen.findViewById(R.id.activity_complete_level_buttonNext);
        assertEquals("Finish", next.getText().toString());
        screen.findViewById(R.id.activity_complete_level_buttonBuyMoreLevels).performClick();
        assertEquals("market://details?id=com.jalsario.companies",
                shadowOf(screen).getNextStartedActivity().getDataString());

        next.performClick();
        CompleteInfo info = shadowOf(screen).getResultIntent().getParcelableExtra(CompleteLevelActivity.EXTRA_COMPLETE_INFO);
        assertTrue(info.isLast());
        // Earlier starts are cleared so the null check below sees only what this result starts,
        // and after the last level nothing should start.
        shadowOf(activity).clearNextStartedActivities();
        // The screen's own intent is the one the categories screen started it with, which ties
        // this result to REQUEST_COMPLETE_LEVEL.
        shadowOf(activity).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(100, progress(activity, 0));
    }

    @Test
    public void finishedCategoryToastsInsteadOfStartingAGame() {
        saveComplete(3);
        CategoriesActivity activity = start();
        grid(activity).performItemClick(cell(activity, 0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.levels_was_completed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds category id 1, named Brands in English, with one level per flag and level ids
     * counting from 1. The external flag is set on the category and on all its levels alike.
     */
    private static Category category(boolean external, boolean... complete) {
        Category category = new Category(1, new HashMap<String, String>() {{ put("en", "Brands"); }}, null, external);
        for (int i = 0; i < complete.length; i++) {
            Level level = new Level(i + 1, "word", "слово", external);
            level.setComplete(complete[i]);
            category.addLevel(level);
        }
        return category;
    }

    private static boolean[] loaded(Category category) {
        // Loads stored completion into the given category with no loader, then reads each level's
        // flag back out.
        new GamePreferences(RuntimeEnvironment.getApplication()).loadCategoryConfig(category, null);
        boolean[] complete = new boolean[category.getLevelCount()];
        for (int i = 0; i < complete.length; i++) {
            complete[i] = category.getLevelByPosition(i).isComplete();
        }
        return complete;
    }

    @Test
    public void categoryConfigRoundTripKeepsInternalAndExternalLevelsApart() {
        GamePreferences prefs = new GamePreferences(RuntimeEnvironment.getApplication());
        // With nothing saved, loading leaves the level's own true flag in place.
        assertTrue(loaded(category(false, true, false))[0]);

        prefs.saveCategoryConfig(category(false, true, false, true), null);
        // After the internal category is saved as true, false, true, another internal category
        // loads exactly those flags over its own. The external category with the same id comes
        // back all false and does not take the internal flags.
        assertEquals("[true, false, true]", java.util.Arrays.toString(loaded(category(false, false, true, false))));
        assertEquals("[false, false, false]", java.util.Arrays.toString(loaded(category(true, true, true, true))));

        prefs.saveCategoryConfig(category(true, false, true), null);
        // A saved external config is likewise loaded over the flags a new external category starts
        // with.
        assertEquals("[false, true]", java.util.Arrays.toString(loaded(category(true, true, false))));
    }

    @Test
    public void currentLevelFollowsTheLastCompleteOne() {
        Category category = category(false, true, false, true, false);
        category.notifyConfigChanged();
        // The current level is the one after the last complete level, not the first incomplete
        // one. With flags true, false, true, false, level 2 is passed over and id 4 is current,
        // and 2 of 4 complete gives 0.5.
        assertEquals(4, category.getCurrentLevel().id);
        assertEquals(0.5f, category.getPercent(), 0f);

        category = category(false, false, false);
        category.notifyConfigChanged();
        // With none complete, level 1 is current and progress is 0.
        assertEquals(1, category.getCurrentLevel().id);
        assertEquals(0f, category.getPercent(), 0f);

        category = category(false, true, true);
        category.notifyConfigChanged();
        // With every level complete there is nothing to play, and progress is 1.
        assertFalse(category.hasLevelForPlay());
        assertEquals(1f, category.getPercent(), 0f);
    }
}
