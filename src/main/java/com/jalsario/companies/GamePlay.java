/*
 * Runs one level of a word puzzle. The keyword's letters and random filler letters from the same
 * alphabet make a shuffled pool of tiles, and the player moves tiles into boxes until they spell
 * the keyword. Touches from the scene and paid hints each build a chain of Action objects held in
 * mPreAction. The scene's pre-render callback runs one step of that chain per frame, and each step
 * returns the next step, or null to end the chain. Letters the player places are kept as ids on
 * the stack mLettersInBoxes, and hint letters are kept in mSureBoxes by box index; both are read
 * when checking the answer and when rebuilding the scene. setGameScene must be called before
 * touches, hints or rendering, because speeds, preferences and sounds are set up there.
 */
package com.jalsario.companies;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.jalsario.companies.model.Level;
import com.jalsario.companies.render.BitmapItem;
import com.jalsario.companies.render.Box;
import com.jalsario.companies.render.Image;
import com.jalsario.companies.render.Letter;
import com.jalsario.companies.render.Scene;
import com.jalsario.companies.render.SceneItem;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

public class GamePlay implements Parcelable, Scene.TouchListener, Scene.PreRenderHandler {

    /**
     * Coin prices of the three paid hints. Each price is compared with the balance in
     * GamePreferences, and taken from it, before its hint starts.
     */
    public static final int PRICE_FOR_SHOW_ONE_LETTER = 75;
    public static final int PRICE_FOR_REMOVE_LETTERS = 200;
    public static final int PRICE_FOR_SKIP_LEVEL = 300;

    /**
     * Alpha change per animation step at 160 dpi. setGameScene scales both speeds by
     * densityDpi/160, so on a 320 dpi screen the base speed becomes 36.
     */
    private static final float BASE_LINEAR_SPEED = 18;
    private static final float FAST_LINEAR_SPEED = 20.5f;

    /**
     * Inclusive code-point range of filler letters for English keywords: 26 letters.
     */
    private static final char CHAR_FIRST_EN = 'A';
    private static final char CHAR_LAST_EN = 'Z';
    private static final char CHAR_COUNT_EN = CHAR_LAST_EN - CHAR_FIRST_EN + 1;

    /**
     * Range of filler letters for Russian keywords, 'А' through 'Я', which is 32 code points.
     */
    private static final char CHAR_FIRST_RU = 'А';
    private static final char CHAR_LAST_RU = 'Я';
    private static final char CHAR_COUNT_RU = CHAR_LAST_RU - CHAR_FIRST_RU + 1;

    /**
     * Length of the tile pool. prepareShuffledChars writes each non-space keyword letter into an
     * array of this length, so a keyword has to have at most 14 of them.
     */
    public static final int MAX_LETTERS_FOR_SHUFFLING = 14;

    private final Level mLevel;
    private int mScore = 0;
    /**
     * Ids of letters the player placed, in placement order. The top of the stack is the newest
     * placed letter, and only that letter can be taken back by touch. This stack is also the
     * monitor that guards mSureBoxes.
     */
    private final Stack<Integer> mLettersInBoxes;
    /**
     * Maps a box index to the id of the letter that the showOneLetter hint put there. Touches
     * never take these letters back out, and removeAllLettersFromBoxes leaves them in place.
     */
    private final Map<Integer, Integer> mSureBoxes = new HashMap<Integer, Integer>();
    private SoundPool mSoundPool;
    private int mSoundClickId;
    private int mSoundCompleteId;
    private final Handler mHandlerForCallback = new Handler();
    /**
     * Tile letters by tile index. removeLetters and showOneLetter read the scene tile at the same
     * index through getLetterAt(i).
     */
    private final char[] mShuffledChars = new char[MAX_LETTERS_FOR_SHUFFLING];
    /**
     * The keyword with its spaces removed. Its length is the number of boxes, and answers are
     * compared with it.
     */
    private String mKeyword;
    /**
     * Number of images opened so far. Images open strictly in order, and this count picks the
     * completion bonus.
     */
    private int mImagesOpen = 0;
    private final ReentrantLock mActionLock = new ReentrantLock();
    /**
     * Current step of the running animation chain, or null when idle. onTouchDown ignores touches
     * while this is set.
     */
    private Action mPreAction;

    private GameScene mGameScene;
    private StateListener mStateListener;
    private float mLinearSpeed;
    private float mFastLinearSpeed;
    private GamePreferences mGamePreferences;

    public GamePlay(Level level) {
        mLevel = level;
        mLettersInBoxes = new Stack<Integer>();
        prepareShuffledChars();
    }

    public interface StateListener {
        void onPreviewImage(Bitmap bitmap);
        void onLevelComplete(int bonus);
        void onCoinsChange(int coins);
        void onActionHelp();
        void onActionSol();
    }

    /**
     * Fills the pool and shuffles it. For example, the keyword "AB C" gives mKeyword "ABC" and
     * pool slots A, B, C, then 11 random letters from A–Z, and all of them are then mixed.
     */
    private void prepareShuffledChars() {
        Random rnd = new Random();
        String keyword = mLevel.getKeyword();
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < keyword.length(); i++) {
            char c = keyword.charAt(i);
            if (c != ' ') {
                sb.append(c);
                mShuffledChars[pos++] = c;
            }
        }
        mKeyword = sb.toString();
        // filler letters are taken from the keyword's alphabet
        char startLetter;
        char maxRand;
        // The alphabet is chosen by the first keyword letter only.
        if (mShuffledChars[0] >= CHAR_FIRST_RU && mShuffledChars[0] <= CHAR_LAST_RU) {
            startLetter = CHAR_FIRST_RU;
            maxRand = CHAR_COUNT_RU;
        } else {
            startLetter = CHAR_FIRST_EN;
            maxRand = CHAR_COUNT_EN;
        }
        for (; pos < mShuffledChars.length; pos++) {
            mShuffledChars[pos] = (char) (startLetter + rnd.nextInt(maxRand));
        }
        // shuffle
        for (int i = 0; i < mShuffledChars.length; i++) {
            // Each position is swapped with a random position anywhere in the array.
            int newPos = rnd.nextInt(mShuffledChars.length);
            char c = mShuffledChars[newPos];
            mShuffledChars[newPos] = mShuffledChars[i];
            mShuffledChars[i] = c;
        }
    }

    public static final Creator<GamePlay> CREATOR = new Creator<GamePlay>() {
        @Override
        public GamePlay createFromParcel(Parcel source) {
            return new GamePlay(source);
        }

        @Override
        public GamePlay[] newArray(int size) {
            return new GamePlay[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them. Speeds, scene, preferences and
     * sounds are not parcelled, so setGameScene has to be called again.
     */
    private GamePlay(Parcel in) {
        final ClassLoader classLoader = getClass().getClassLoader();
        mLevel = in.readParcelable(classLoader);
        mScore = in.readInt();
        mLettersInBoxes = (Stack<Integer>) in.readSerializable();
        in.readMap(mSureBoxes, classLoader);
        // readCharArray needs the parcelled array to have the same length as mShuffledChars. Both
        // are MAX_LETTERS_FOR_SHUFFLING long.
        in.readCharArray(mShuffledChars);
        mImagesOpen = in.readInt();
        mKeyword = in.readString();
    }

    /**
     * Builds an action that hands over to action once the stack is empty. Otherwise it returns the
     * take-back chain for the top letter, with itself as the continuation. This empties the stack
     * one letter at a time, newest first.
     */
    private Action removeAllLettersFromBoxes(final Action action) {
        return new Action("RemoveLettersFromBoxes") {
            @Override
            public Action run(float deltaTicks) {
                boolean isEmpty;
                synchronized (mLettersInBoxes) {
                    isEmpty = mLettersInBoxes.isEmpty();
                }
                if (isEmpty) {
                    return action;
                }
                // moveLetterToSrc pops the stack only at the end of its chain, so peek sees the
                // same letter until that letter has gone back.
                return moveLetterToSrc((Letter) mGameScene.findItemById(mLettersInBoxes.peek()), mFastLinearSpeed, this);
            }
        };
    }

    /**
     * The lock keeps the new chain from being swapped in while onPreRender is running a step. Any
     * chain already running is replaced.
     */
    private void setPreAction(Action value) {
        mActionLock.lock();
        mPreAction = value;
        mActionLock.unlock();
    }

    public boolean showOneLetter() {
        int coins = mGamePreferences.getCoins();
        if (coins >= PRICE_FOR_SHOW_ONE_LETTER) {
            coins -= PRICE_FOR_SHOW_ONE_LETTER;
            mGamePreferences.setCoins(coins);
            notifyCoinsChanged();
            // run(Float.NaN) evaluates the first step at once. It yields either the take-back of
            // the top letter, or, when the stack is empty, the letter-placing action itself, which
            // then runs on the next frame.
            setPreAction(removeAllLettersFromBoxes(new Action("CorrectLetterToBoxMoverAfterRemoving") {
                @Override
                public Action run(float deltaTicks) {
                    Random random = new Random();
                    int newIndex;
                    do {
                        // Picks a random box that no hint holds yet.
                        newIndex = random.nextInt(mKeyword.length());
                    } while (mSureBoxes.containsKey(newIndex));
                    char symbol = mKeyword.charAt(newIndex);
                    // Finds the first tile with the needed letter that is not in a box. If there
                    // is none, the chain ends with null and no letter moves.
                    for (int i = 0; i < mShuffledChars.length; i++) {
                        if (mShuffledChars[i] == symbol) {
                            Letter letter = mGameScene.getLetterAt(i);
                            if (!letter.isInBox) {
                                // Passing a box index makes moveLetterToDest record the letter in
                                // mSureBoxes instead of pushing it onto the stack.
                                return moveLetterToDest(letter, mFastLinearSpeed, null, newIndex);
                            }
                        }
                    }
                    return null;
                }
            }).run(Float.NaN));
            return true;
        }
        return false;
    }

    /**
     * Fades out and disables every tile whose letter does not occur in the keyword. For example,
     * with keyword "CAT", a filler 'Q' is removed, but a filler 'A' stays because 'A' occurs in
     * the keyword.
     */
    public boolean removeLetters() {
        int coins = mGamePreferences.getCoins();
        if (coins >= PRICE_FOR_REMOVE_LETTERS) {
            coins -= PRICE_FOR_REMOVE_LETTERS;
            mGamePreferences.setCoins(coins);
            notifyCoinsChanged();
            List<Letter> lettersForRemove = new ArrayList<Letter>();
            char[] chars = mKeyword.toCharArray();
            for (int i = 0; i < mShuffledChars.length; i++) {
                int j = 0;
                while (j < chars.length && mShuffledChars[i] != chars[j]) {
                    j++;
                }
                if (j == chars.length) {
                    // not found
                    lettersForRemove.add(mGameScene.getLetterAt(i));
                }
            }
            // Boxed letters are taken back first, so any removed tile that was in a box is already
            // back in the pool when it fades.
            setPreAction(removeAllLettersFromBoxes(new RemoveFullyLetterAnimator(lettersForRemove)));
            return true;
        }
        return false;
    }

    public boolean skipLevel() {
        int coins = mGamePreferences.getCoins();
        if (coins >= PRICE_FOR_SKIP_LEVEL) {
            coins -= PRICE_FOR_SKIP_LEVEL;
            mGamePreferences.setCoins(coins);
            notifyCoinsChanged();
            mHandlerForCallback.post(new Runnable() {
                @Override
                public void run() {
                    // Skipping finishes the level with a bonus of 0 and does not check the boxes.
                    mStateListener.onLevelComplete(0);
                }
            });
            return true;
        }
        return false;
    }

    public void setStateListener(StateListener stateListener) {
        mStateListener = stateListener;
    }

    public Level getCurrentLevel() {
        return mLevel;
    }

    public void setGameScene(GameScene value) {
        Context context = value.getContext();
        mGameScene = value;
        DisplayMetrics dm = value.getResources().getDisplayMetrics();
        // 160 dpi is the Android baseline density, so the speeds match the constants on such
        // screens.
        mLinearSpeed = BASE_LINEAR_SPEED * dm.densityDpi / 160.0f;
        mFastLinearSpeed = FAST_LINEAR_SPEED * dm.densityDpi / 160.0f;
        mGamePreferences = new GamePreferences(context);
        // Sounds are loaded only when the music preference is on. mSoundPool stays null otherwise,
        // and every play call checks for that.
        if (mGamePreferences.getMusicNeed()) {
            AssetManager am = context.getAssets();
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            try {
                AssetFileDescriptor click = am.openFd("game/click.mp3");
                mSoundClickId = mSoundPool.load(click, 1);
                click.close();
                AssetFileDescriptor complete = am.openFd("game/complete.mp3");
                mSoundCompleteId = mSoundPool.load(complete, 1);
                complete.close();
            } catch (Exception e) {
                // A missing or unreadable sound asset is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Frees the sound pool. Later touches then play no sounds, because they check for null.
     */
    public void destroy() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Returns the shuffled pool array itself, not a copy.
     */
    public char[] getShuffledChars() {
        return mShuffledChars;
    }

    @Override
    public void onPreRender(float deltaTicks) {
        // Checked outside the lock to skip locking on idle frames. The step runs under the lock,
        // and what it returns becomes the current step.
        if (mPreAction != null) {
            mActionLock.lock();
            try {
                mPreAction = mPreAction.run(deltaTicks);
            } finally {
                mActionLock.unlock();
            }
        }
    }

    @Override
    public void onReadyRender() {
        // The rebuilt scene shows what this game holds: the images opened before, at least the
        // first one, which is free, so mImagesOpen is at least 1 when a level is finished. Hinted
        // letters go back into their boxes, and the stacked letters, in stack order, into the
        // boxes left to right that no hint holds, as moveLetterToDest leaves them.
        int imagesOpen = Math.max(mImagesOpen, 1);
        // Reset because openImage opens only the image at index mImagesOpen and then increments
        // the count. Opening 0 to imagesOpen-1 in order counts back up.
        mImagesOpen = 0;
        for (int i = 0; i < imagesOpen; i++) {
            openImage(i);
        }
        synchronized (mLettersInBoxes) {
            for (int i = 0, stacked = 0; i < mKeyword.length(); i++) {
                Integer letterId = mSureBoxes.containsKey(i) ? mSureBoxes.get(i)
                        : stacked < mLettersInBoxes.size() ? mLettersInBoxes.get(stacked++) : null;
                if (letterId != null) {
                    Letter letter = (Letter) mGameScene.findItemById(letterId);
                    Box box = mGameScene.getBoxAt(i);
                    letter.isInBox = true;
                    letter.moveTo(box.getLeft(), box.getTop());
                    letter.setBitmapAndTextSize(mGameScene.getBitmapBoxTop(), mGameScene.getTextSizeTop());
                }
            }
        }
        // Posts the current balance so the listener shows it after a rebuild.
        notifyCoinsChanged();
    }

    private void notifyCoinsChanged() {
        mHandlerForCallback.post(new Runnable() {
            @Override
            public void run() {
                mStateListener.onCoinsChange(mGamePreferences.getCoins());
            }
        });
    }

    public int getImagesOpen() {
        return mImagesOpen;
    }

    @Override
    public void onTouchUp() {

    }

    @Override
    public void onTouchMove(float currentX, float currentY) {

    }

    @Override
    public void onTouchDown(SceneItem sceneItem) {
        // A touch is ignored while a chain runs, so two animations never move letters at once.
        if (sceneItem == null || mPreAction != null) {
            return;
        }
        if (sceneItem instanceof Letter) {
            final Letter letter = (Letter) sceneItem;
            if (mSoundPool != null) {
                mSoundPool.play(mSoundClickId, 1, 1, 0, 0, 1);
            }
            // A boxed letter goes back only if it is the top of the stack. Earlier placed letters
            // and hint letters are ignored.
            if (letter.isInBox) {
                Integer letterIndex;
                try {
                    synchronized (mLettersInBoxes) {
                        letterIndex = mLettersInBoxes.peek();
                    }
                    if (letterIndex.equals(sceneItem.getId())) {
                        setPreAction(moveLetterToSrc(letter, mLinearSpeed, null));
                    }
                } catch (EmptyStackException ignored) {
                    // no letters in boxes
                }
            } else {
                // -1 sends the letter to the next free box and pushes it onto the stack.
                setPreAction(moveLetterToDest(letter, mLinearSpeed, null, -1));
            }
        } else if (sceneItem instanceof Image) {
            int index = mGameScene.indexOfImage((Image) sceneItem);
            // Opens the next image in order, or previews an image that is already open.
            openImage(index);
        } else if (sceneItem instanceof BitmapItem) {
            BitmapItem bitmapItem = (BitmapItem) sceneItem;
            final int itemId = bitmapItem.getId();
            if (itemId == mGameScene.getActionHelpId()) {
                mStateListener.onActionHelp();
            } else if (itemId == mGameScene.getActionSolId()) {
                mStateListener.onActionSol();
            }
        }
    }

    /**
     * Takes a letter back. It fades the letter out from 255 by speed per step, moves it to its
     * source spot with the bottom style, and fades it in from 10. Then it pops the stack and
     * continues with action. With speed 18, countTo is 13; at one tick per frame, alpha falls to
     * 21 and then rises to 244. The pop assumes this letter is on top.
     */
    private Action moveLetterToSrc(final Letter letter, final float speed, final Action action) {
        final int countTo = (int) (245f / speed);
        return new LetterAlphaAnimator(letter, 255, -speed, countTo, new Action("LetterAlphaAnimatorBuffer2") {
            @Override
            public Action run(float deltaTicks) {
                letter.isInBox = false;
                letter.moveTo(letter.srcL, letter.srcT);
                letter.setBitmapAndTextSize(mGameScene.getBitmapBoxBottom(),
                        mGameScene.getTextSizeBottom());
                return new LetterAlphaAnimator(letter, 10, speed, countTo, new Action("InBoxedChecker2") {
                    @Override
                    public Action run(float deltaTicks) {
                        synchronized (mLettersInBoxes) {
                            mLettersInBoxes.pop();
                        }
                        return action;
                    }
                });
            }
        });
    }

    /**
     * Places a letter with the same fade-out, move and fade-in steps as moveLetterToSrc. With
     * boxPos -1 it fills the leftmost box that no letter holds and pushes the letter onto the
     * stack; otherwise it fills box boxPos and records the letter in mSureBoxes.
     */
    private Action moveLetterToDest(final Letter letter, final float speed,
                                    final Action action, final int boxPos) {
        final int countTo = (int) (245f / speed);
        return new LetterAlphaAnimator(letter, 255, -speed, countTo, new Action("LetterAlphaAnimatorBuffer") {
            @Override
            public Action run(float deltaTicks) {
                letter.isInBox = true;
                final Box box;
                if (boxPos == -1 ) {
                    int boxSize;
                    synchronized (mLettersInBoxes) {
                        // need to known index of last box
                        boxSize = mLettersInBoxes.size();
                        // Walks past hinted boxes to find the first free box. For example, with 1
                        // stacked letter and hints at 0 and 2: i=0 raises the count to 2, i=2
                        // raises it to 3, and the loop ends, giving box 3.
                        for (int i = 0; i <= boxSize; i++) {
                            if (mSureBoxes.containsKey(i)) {
                                boxSize++;
                            }
                        }
                    }
                    box = mGameScene.getBoxAt(boxSize);
                } else {
                    box = mGameScene.getBoxAt(boxPos);
                }
                letter.moveTo(box.getLeft(), box.getTop());
                letter.setBitmapAndTextSize(mGameScene.getBitmapBoxTop(), mGameScene.getTextSizeTop());
                return new LetterAlphaAnimator(letter, 10, speed, countTo, new Action("InBoxedChecker") {
                    @Override
                    public Action run(float deltaTicks) {
                        int inBoxed;
                        synchronized (mLettersInBoxes) {
                            if (boxPos == -1) {
                                mLettersInBoxes.push(letter.getId());
                            } else {
                                mSureBoxes.put(boxPos, letter.getId());
                            }
                            // The boxes are full when the stacked letters and the hint letters
                            // together number as many as the keyword has letters.
                            inBoxed = mLettersInBoxes.size() + mSureBoxes.size();
                        }
                        Action nextAction = action;
                        if (inBoxed == mKeyword.length()) {
                            if (checkLetters(mKeyword.toCharArray())) {
                                if (mSoundPool != null) {
                                    mSoundPool.play(mSoundCompleteId, 1, 1, 0, 0, 1);
                                }
                                // A correct answer flashes the frame green twice and then posts
                                // onLevelComplete. The bonus depends on the images opened: 1 gives
                                // 50, 2 gives 20, 3 gives 10 and 4 gives 5; any other count
                                // throws.
                                nextAction = new BoxedRectColorAnimator(mGameScene.getBoxedRect(),
                                        0xFF9AD227, 2, new Action("FinishGameCalled") {
                                    @Override
                                    public Action run(float deltaTicks) {
                                        mHandlerForCallback.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int bonus;
                                                switch (mImagesOpen) {
                                                    case 1:
                                                        bonus = 50;
                                                        break;
                                                    case 2:
                                                        bonus = 20;
                                                        break;
                                                    case 3:
                                                        bonus = 10;
                                                        break;
                                                    case 4:
                                                        bonus = 5;
                                                        break;
                                                    default:
                                                        throw new RuntimeException("wtf?");
                                                }
                                                mStateListener.onLevelComplete(bonus);
                                            }
                                        });
                                        return null;
                                    }
                                });
                            } else {
                                // A wrong answer flashes the frame red three times, then fades the
                                // letter just placed back out of its box.
                                nextAction = new BoxedRectColorAnimator(mGameScene.getBoxedRect(), 0xFFFF0000, 3,
                                        moveLetterToSrc(letter, speed, null));
                            }
                        }
                        return nextAction;
                    }
                });
            }
        });
    }

    /**
     * Reads the boxes left to right. A hinted box takes its letter from mSureBoxes, and any other
     * box takes the stack entry at its index minus the hinted boxes seen so far. For example, with
     * "CAT" and a hint at 1, box 0 reads stack[0], box 1 reads the hint, and box 2 reads stack[1].
     */
    private boolean checkLetters(char[] src) {
        synchronized (mLettersInBoxes) {
            for (int i = 0, noSuredCount = 0; i < src.length; i++) {
                if (mSureBoxes.containsKey(i)) {
                    noSuredCount++;
                    if (((Letter) mGameScene.findItemById(
                            mSureBoxes.get(i))).getLetter() != src[i])
                        return false;
                } else {
                    if (((Letter) mGameScene
                            .findItemById(mLettersInBoxes.get(i - noSuredCount)
                            )).getLetter() != src[i])
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * An open image is sent to the listener for preview. A closed image opens only if it is the
     * next in order; touches on later closed images do nothing.
     */
    private void openImage(int index) {
        Image imageRoot = mGameScene.getImageAt(index);
        Bitmap image = mLevel.getImageByIndex(index);
        if (imageRoot.isOpen()) {
            mStateListener.onPreviewImage(image);
        } else if (index == mImagesOpen) {
            imageRoot.open(image);
            mImagesOpen++;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the order in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mLevel, 0);
        dest.writeInt(mScore);
        dest.writeSerializable(mLettersInBoxes);
        dest.writeMap(mSureBoxes);
        dest.writeCharArray(mShuffledChars);
        dest.writeInt(mImagesOpen);
        dest.writeString(mKeyword);
    }

    /**
     * One step of an animation chain. run receives the ticks since the last frame and returns
     * itself to repeat, another action to continue, or null to stop.
     */
    abstract static class Action {
        public final String name;

        public Action(String name) {
            this.name = name;
        }

        public abstract Action run(float deltaTicks);
    }

    /**
     * Pulses the frame's alpha between 220 and 100: down by 3.5 per frame, then up by 3 per frame,
     * ignoring ticks. Each turn counts as one iteration. When the count is reached at the top, the
     * next action follows and the frame stays visible; at the bottom, the frame is hidden first.
     * The first run only turns it downward, because it starts at 220 with step 0.
     */
    static class BoxedRectColorAnimator extends Action {
        private float mAlpha;
        private boolean mIsTo;
        private float mStep;
        private int mIteration = 0;
        private final GameScene.BoxedRect mBoxedRect;
        private final Action mNextAction;
        private final int mIterationCount;

        private final static float MAX_ALPHA = 220.0f;
        private final static float MIN_ALPHA = 100.0f;

        public BoxedRectColorAnimator(GameScene.BoxedRect boxedRect, int color, int iterationCount,
                                      Action nextAction) {
            super("BoxedRectColorAnimator");
            mStep = 0;
            mAlpha = MAX_ALPHA;
            mIsTo = true;
            boxedRect.setAlpha((int) mAlpha);
            boxedRect.setColor(color);
            boxedRect.setVisible(true);
            mBoxedRect = boxedRect;
            mNextAction = nextAction;
            mIterationCount = iterationCount;
        }

        @Override
        public Action run(float deltaTicks) {
            if (mIsTo) {
                if (mAlpha < MAX_ALPHA) {
                    mAlpha += mStep;
                } else {
                    if (mIteration >= mIterationCount) {
                        return mNextAction;
                    } else {
                        mAlpha = MAX_ALPHA;
                        mStep = 3.5f;
                        mIsTo = false;
                        ++mIteration;
                    }
                }
            } else {
                if (mAlpha > MIN_ALPHA) {
                    mAlpha -= mStep;
                } else {
                    if (mIteration >= mIterationCount) {
                        mBoxedRect.setVisible(false);
                        return mNextAction;
                    } else {
                        mIsTo = true;
                        mStep = 3;
                        ++mIteration;
                    }
                }
            }
            mBoxedRect.setAlpha((int) mAlpha);
            return this;
        }
    }

    /**
     * Changes the letter's alpha by step on every run, while the ticks summed across runs stay
     * below count. Once they reach it, the after action is returned.
     */
    static class LetterAlphaAnimator extends Action {
        private final Letter mLetter;
        private final Action mAfter;
        private final float mCount;
        private final float mStep;
        private float mAlpha;
        private float mCurrentStep = 0;
        public LetterAlphaAnimator(Letter ltr, float initAlpha, float step, int count, Action after) {
            super("FromSrcToDstAnimator");
            if (count < 0)
                throw new RuntimeException("wtf?");
            mLetter = ltr;
            mAfter = after;
            mAlpha = initAlpha;
            mCount = count;
            mStep = step;
        }
        @Override
        public Action run(float deltaTicks) {
            if (mCurrentStep < mCount) {
                mCurrentStep += deltaTicks;
                mAlpha += mStep;
                mLetter.setAlpha((int) mAlpha);
                return this;
            }
            return mAfter;
        }
    }

    /**
     * Fades the given letters from 255 with a step that starts at 7 and shrinks by 0.1 per frame.
     * The step no longer shrinks once it is at or below 1. When alpha is no larger than the step,
     * the letters are hidden and made untouchable, and the chain ends.
     */
    static class RemoveFullyLetterAnimator extends Action {
        private final List<Letter> mLetterForRemove;
        private float mAlpha = 255;
        private float mStep = 7f;
        public RemoveFullyLetterAnimator(List<Letter> letterForRemove) {
            super("RemoveFullyLetterAnimator");
            mLetterForRemove = letterForRemove;
        }
        @Override
        public Action run(float deltaTicks) {
            if (mAlpha > mStep) {
                mAlpha -= mStep;
                if (mStep > 1f)
                    mStep -= 0.1;
                for (Letter letter : mLetterForRemove) {
                    letter.setAlpha((int) mAlpha);
                }
                return this;
            }
            for (Letter letter : mLetterForRemove) {
                letter.setTouchable(false);
                letter.setVisible(false);
            }
            return null;
        }
    }
}
