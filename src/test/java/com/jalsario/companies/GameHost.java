/*
 * Drives GameActivity in tests the way a device would. levelIntent builds the launch intent from a
 * CategoryLoader, and the constructor starts the activity with it. render() then sizes the scene
 * and calls onReadyRender itself, after which frames() steps GamePlay.onPreRender by hand. tap and
 * place send touches to the scene and run enough frames for each move to finish. Every helper that
 * reaches GamePlay reads it from the scene by reflection, and result() holds only once the level
 * has finished the activity.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalsario.companies.loader.CategoryLoader;
import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.render.Letter;
import com.jalsario.companies.render.Scene;
import com.jalsario.companies.render.SceneItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for GameActivity: starts it as CategoriesActivity does, and plays the
 * render thread of render/Scene, which never draws under Robolectric.
 */
final class GameHost {
    static final int WIDTH = 320;
    static final int HEIGHT = 400;

    ActivityController<GameActivity> controller;
    GameActivity activity;

    GameHost(int categoryId) {
        this(categoryId, 1);
    }

    /** Starts the category's level of this position, the ones before it being complete. */
    GameHost(int categoryId, int levelity) {
        start(levelIntent(categoryId, levelity));
    }

    static Intent levelIntent(int categoryId, int levelity) {
        CategoryLoader loader = new CategoryLoader(RuntimeEnvironment.getApplication());
        Category category = loader.findCategoryById(categoryId);
        // Positions are zero-based, so levelity 2 marks only position 0 complete, and levelity 1
        // leaves every level untouched.
        for (int i = 0; i < levelity - 1; i++) {
            category.getLevelByPosition(i).setComplete(true);
        }
        category.notifyConfigChanged();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // The extra is the level loader from the same loader instance that found and changed the
        // category.
        intent.putExtra(GameActivity.EXTRA_LEVEL_LOADER, loader.getLevelLoader(category));
        return intent;
    }

    /** Starts the game with the intent that another screen asked for. */
    GameHost(Intent intent) {
        start(intent);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Polls every 5 ms and idles the main looper between polls, so posted work can change the
     * condition. It fails with "timed out" after 10 s and returns at once if the condition already
     * holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    GameScene scene() {
        return activity.findViewById(R.id.activity_game_gameScene);
    }

    GamePlay gamePlay() {
        // The GamePlay lives in the scene's mPreRenderHandler field and is read by reflection, so
        // that field name must stay in step with the scene class.
        return ReflectionHelpers.getField(scene(), "mPreRenderHandler");
    }

    /** Waits for the level, then sizes the scene and starts rendering, as the render thread does. */
    GameHost render() {
        waitUntil(() -> scene().getVisibility() == View.VISIBLE);
        Scene scene = scene();
        scene.mCanvasWidth = WIDTH;
        scene.mCanvasHeight = HEIGHT;
        scene().onResize(WIDTH, HEIGHT);
        gamePlay().onReadyRender();
        // Idling runs whatever onReadyRender posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Touches the item's centre, then runs the frames that its animation takes. */
    void tap(SceneItem item) {
        // The centre comes from the bounds, e.g. left 10 and right 50 give x 30. Only ACTION_DOWN
        // is sent, with no ACTION_UP after it.
        float x = (item.getLeft() + item.getRight()) / 2;
        float y = (item.getTop() + item.getBottom()) / 2;
        scene().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The count is fixed at 300 frames, so an animation longer than that would still be moving
        // when tap returns.
        frames(300);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each call is one frame of step 1f, and the looper is idled once after all of them.
            gamePlay().onPreRender(1f);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first pool letter with this character that is still in the pool. */
    Letter poolLetter(char c) {
        // Slots are scanned in order, so with a repeated character the lowest free slot is taken.
        // Letters already in a box or no longer touchable are passed over.
        for (int i = 0; i < GamePlay.MAX_LETTERS_FOR_SHUFFLING; i++) {
            Letter letter = scene().getLetterAt(i);
            if (letter.getLetter() == c && !letter.isInBox && letter.isTouchable()) {
                return letter;
            }
        }
        throw new AssertionError("no letter " + c);
    }

    /** Taps the pool letters of the word in order. */
    void place(String word) {
        for (char c : word.toCharArray()) {
            // poolLetter runs again after each finished tap, so the lookup sees the pool as the
            // previous tap left it.
            tap(poolLetter(c));
        }
    }

    /** The CompleteInfo that the finished game answered with RESULT_OK. */
    CompleteInfo result() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(GameActivity.EXTRA_RESULT_COMPLETE_INFO);
    }

    String keyword() {
        // Spaces are dropped so that indices match boxes: a keyword "COCA COLA" gives "COCACOLA".
        return gamePlay().getCurrentLevel().getKeyword().replace(" ", "");
    }

    /** The views of the popups that the game shows, newest last. */
    static View popup(int id) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        // Walks from the newest window back, so the latest popup holding the id wins, and the
        // answer is null when no window has it.
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
