/*
 * Builds the playing screen for one level, laying items out from the view's width, height and
 * screen density each time onResize runs. It first calls clean and clears the letter and image
 * lists, then adds a background, a hidden full-width rectangle, a 2x2 image grid, one box per
 * non-space keyword character, the shuffled letters in two rows, and help and show-one-letter
 * buttons. setLevel and setGamePlay must be called before the first resize, because onResize reads
 * the keyword and shuffled characters from them. The created boxes, letters, images and button ids
 * are kept so callers can look them up by index or id.
 */
package com.jalsario.companies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalsario.companies.model.Level;
import com.jalsario.companies.render.BitmapItem;
import com.jalsario.companies.render.Box;
import com.jalsario.companies.render.Image;
import com.jalsario.companies.render.Letter;
import com.jalsario.companies.render.Scene;
import com.jalsario.companies.render.SceneItem;
import com.jalsario.companies.utils.DarkMagic;

import java.util.ArrayList;
import java.util.List;

public class GameScene extends Scene {
  private int mIdActionHelp;
  private int mIdActionSOL;

  /**
   * Source of the keyword; onResize dereferences it without a null check.
   */
  private Level mLevel;
  private GamePlay mGamePlay;

  private Bitmap mTopBox;
  private float mTopBoxText;
  private Bitmap mBottomBox;
  private float mBottomBoxText;
  /**
   * Spans the keyword row; it is added hidden and can be shown through getBoxedRect.
   */
  private BoxedRect mBoxedRect;
  private final List<Box> mBoxes = new ArrayList<>();
  private final List<Letter> mLetters = new ArrayList<>();
  private final List<Image> mImages = new ArrayList<>();

  public GameScene(Context context) {
    super(context);
  }

  public GameScene(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GameScene(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public int getActionHelpId() {
    return mIdActionHelp;
  }

  public int getActionSolId() {
    return mIdActionSOL;
  }

  public void setLevel(Level value) {
    mLevel = value;
  }

  public void setGamePlay(GamePlay gamePlay) {
    mGamePlay = gamePlay;
  }

  public Bitmap getBitmapBoxTop() {
    return mTopBox;
  }

  public Bitmap getBitmapBoxBottom() {
    return mBottomBox;
  }

  public float getTextSizeTop() {
    return mTopBoxText;
  }

  public float getTextSizeBottom() {
    return mBottomBoxText;
  }

  public Box getBoxAt(int index) {
    return mBoxes.get(index);
  }

  public BoxedRect getBoxedRect() {
    return mBoxedRect;
  }

  public Letter getLetterAt(int index) {
    return mLetters.get(index);
  }

  public Image getImageAt(int index) {
    return mImages.get(index);
  }

  /**
   * Matches by reference rather than equals and returns -1 when the image is not one of this
   * scene's images.
   */
  public int indexOfImage(Image image) {
    int index = 0;
    for (Image i : mImages) {
      if (image == i) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Places t[start..end) left to right, starting each letter at the previous letter's right edge
   * plus padding, so consecutive letters are separated by exactly padding.
   */
  private void drawText(char[] t, int start, int end, float startX, float y, float padding, float textSize, Bitmap bg) {
    Letter letter;
    float posX = startX;
    for (int i = start; i < end; ++i) {
      letter = new Letter(posX+padding, y, textSize, t[i], bg);
      posX = letter.getRight();
      addSceneItem(letter);
      mLetters.add(letter);
    }
  }

  /**
   * A box is built for every character so posX still advances on spaces, but only non-space boxes
   * are kept. For "AB C", three boxes are stored and the third sits in the fourth slot, so mBoxes
   * indexes count non-space characters only.
   */
  private void drawBoxes(char[] t, float startX, float y, float padding, Bitmap bg) {
    Box box;
    mBoxes.clear();
    float posX = startX;
    for (int i = 0; i < t.length; ++i) {
      box = new Box(posX+padding, y, bg);
      posX = box.getRight();
      box.setTouchable(false);
      if (t[i] != ' ') {
        mBoxes.add(box);
        addSceneItem(box);
      }
    }
  }

  private void drawBackground(int w, int h) {
    BitmapItem bg = new BitmapItem();
    Bitmap bmp = DarkMagic.getInstance().alloc(BitmapFactory.decodeResource(getResources(), R.drawable.background));
    bg.setBitmap(bmp);
    bg.setTouchable(false);
    addSceneItem(bg);
  }

  /**
   * Adds images in row-major order (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right). padX
   * and padY are the steps between column and row origins, not gaps.
   */
  private void drawImages2x2(float startX, float startY, float padX, float padY, int w, int h) {
    Image image;
    Bitmap b = DarkMagic.getInstance().alloc(BitmapFactory.decodeResource(getResources(), R.drawable.hiddenimages));
    Image.Skin skin = new Image.Skin(b);
    float x, y;
    x = startX;
    y = startY;
    for (int j = 0; j < 2; ++j) {
      x = startX;
      for (int i = 0; i < 2; ++i) {
        image = new Image(x, y, w, h, skin);
        mImages.add(image);
        addSceneItem(image);
        x += padX;
      }
      y += padY;
    }
  }

  @Override
  protected void onResize(int w, int h) {
    clean();
    mLetters.clear();
    mImages.clear();

    Context context = getContext();
    // densityDpi / 160 converts dp to pixels, so 20.0f * factor below is 20dp.
    final float factor = context.getResources().getDisplayMetrics().densityDpi / 160.0f;

    String kw = mLevel.getKeyword();
    int kwlen = kw.length();

    char[] shuffledChars = mGamePlay.getShuffledChars();
    int charsLen = shuffledChars.length;
    // Integer division: with an odd count the first row gets the smaller half and the second row
    // takes the extra letter.
    int halfCharsLen = charsLen / 2;

    //
    // Calculate paddings.
    //
    final float topPadding = h / 50.0f;
    final float bottomPadding = h / 40.0f;
    final float leftPadding = w / 45.0f;
    final float space = leftPadding;

    //
    // Calculate images size.
    //
    final float maxImageBlockHeight = h * 0.6f;
    // Two square images plus one gap fill 60% of the height. For h = 1600 and w = 900: 960 - 32 -
    // 40 - 20 = 868, giving 434 px per image.
    final float height = (maxImageBlockHeight - topPadding - bottomPadding - space) / 2.0f;
    final float width = height;
    final float padding = (w - (width * 2.0f)) / 2.0f;

    //
    // Calculate text boxes size.
    //
    final float boxSpace = 4.0f * factor;
    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.box);
    mBottomBox = BitmapFactory.decodeResource(getResources(), R.drawable.forletter);
    mBottomBoxText = 20.0f * factor;
    // Past 8 characters, the top box and the empty-box bitmap shrink by 8/kwlen. At 10 characters
    // the scale is 0.8, so the keyword row is about as wide as 8 full-size boxes.
    if (kwlen > 8) {
      float scale = 8.0f / kwlen;
      float size = mBottomBox.getWidth() * scale;
      mTopBox = Bitmap.createScaledBitmap(mBottomBox, (int) size, (int) size, true);
      Bitmap tmp = Bitmap.createScaledBitmap(b, (int) size, (int) size, true);
      b.recycle();
      b = tmp;
      mTopBoxText = mBottomBoxText * scale;
    } else {
      mTopBox = mBottomBox;
      mTopBoxText = mBottomBoxText;
    }
    final float letterSize = mBottomBox.getWidth();

    float boxesWidth = b.getWidth() * kwlen + boxSpace * kwlen;

    float lettersWidth = letterSize * halfCharsLen + halfCharsLen * boxSpace;
    // Reserves one extra letter slot plus a gap for the help and show-one-letter buttons, so
    // letters and buttons are centred as one block.
    float lettersWidthPlusAction = lettersWidth + letterSize + boxSpace;

    //
    // Calculate start positions.
    //
    float boxesStartX = (w - boxesWidth) / 2.0f;
    float wordsStartX = (w - lettersWidthPlusAction) / 2.0f;

    // Bottom of the image block, which becomes the top of the keyword box row.
    float btm = topPadding + bottomPadding + (width + space) * 2.0f;
    float rm = (h - btm + letterSize) / 2.0f;

    // Row 0 sits one letter height plus boxSpace above row 1, so the two rows are stacked with a
    // boxSpace gap.
    float startY0 = btm + rm - letterSize - boxSpace;
    float startY1 = btm + rm;

    final float pad_factor = 10.0f * factor;

    drawBackground(w, h);


    //
    // Draw rect behind the keyword boxes, hidden by default.
    //
    mBoxedRect = new BoxedRect(0.0f, btm - pad_factor, w, btm + mTopBox.getWidth() + pad_factor);
    addSceneItem(mBoxedRect);
    mBoxedRect.setVisible(false);
    mBoxedRect.setTouchable(false);


    //
    // Draw image puzzles.
    //
    drawImages2x2(padding, topPadding, leftPadding + width, space + height, (int) width, (int) height);


    //
    // Draw empty boxes around each letter.
    //
    drawBoxes(kw.toCharArray(), boxesStartX, btm, boxSpace, b);


    //
    // Draw shuffled letters in two rows.
    //
    drawText(shuffledChars, 0, halfCharsLen, wordsStartX, startY0, boxSpace, mBottomBoxText, mBottomBox);
    drawText(shuffledChars, halfCharsLen, charsLen, wordsStartX, startY1, boxSpace, mBottomBoxText, mBottomBox);


    //
    // Draw help button.
    //
    BitmapItem help = new BitmapItem();
    help.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.help), mBottomBox.getWidth(), mBottomBox.getHeight(), true));
    // Placed directly after the first letter row's last slot, in the column reserved by
    // lettersWidthPlusAction.
    help.moveTo(wordsStartX+lettersWidth+boxSpace, startY0);
    addSceneItem(help);
    // Stored so touch handling can recognise this button by item id; it is reassigned on every
    // resize.
    mIdActionHelp = help.getId();


    //
    // Draw show one letter button.
    //
    BitmapItem sol = new BitmapItem();
    sol.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.showoneletter), mBottomBox.getWidth(), mBottomBox.getHeight(), true));
    sol.moveTo(wordsStartX+lettersWidth+boxSpace, startY1);
    addSceneItem(sol);
    mIdActionSOL = sol.getId();
  }

  @Override
  public void clean() {
    // When the keyword has 8 or fewer characters, mTopBox and mBottomBox refer to the same bitmap.
    super.clean();

    if (mTopBox != null) {
      mTopBox.recycle();
      mTopBox = null;
    }

    if (mBottomBox != null) {
      mBottomBox.recycle();
      mBottomBox = null;
    }

    // Called after the box bitmaps are recycled; the background and image-sheet bitmaps were
    // passed through DarkMagic alloc.
    DarkMagic.getInstance().freeAll();
  }

  /**
   * Plain filled rectangle rendered as a scene item.
   */
  public static class BoxedRect extends SceneItem {
    /**
     * Colour and alpha come from setColor and setAlpha; until they are called, the paint's
     * defaults apply.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BoxedRect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public void setColor(int color) {
      mPaint.setColor(color);
    }

    public void setAlpha(int alpha) {
      mPaint.setAlpha(alpha);
    }

    @Override
    public void render(Canvas c) {
      // Draws using the bounds fields inherited from SceneItem, which the constructor sets once.
      c.drawRect(left, top, right, bottom, mPaint);
    }
  }
}
