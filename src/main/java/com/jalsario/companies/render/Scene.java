/*
 * Owns a list of scene items and draws them on its own render thread at up to about 60 frames per
 * second. Surface callbacks start and stop that thread. Each frame locks the canvas, reports size
 * changes to onResize and the pre-render handler, then draws the visible items in list order.
 * Touches are hit-tested against the same list and forwarded to the touch listener. The list has
 * its own lock, so items can be added from other threads while rendering.
 */
package com.jalsario.companies.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.List;

public class Scene extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
    public final static int INVALID_ID = -1;

    public interface TouchListener {
        void onTouchDown(SceneItem item);
        void onTouchMove(float dx, float dy);
        void onTouchUp();
    }

    public interface PreRenderHandler {
        void onReadyRender();
        void onPreRender(float step);
    }

    private final List<SceneItem> mItems = new LinkedList<>();

    public int mCanvasWidth = -1;
    public int mCanvasHeight = -1;

    private boolean mIsRender;
    private Thread mRenderThread;
    private TouchListener mTouchListener;
    private PreRenderHandler mPreRenderHandler;

    public Scene(Context context) {
        super(context);
        init();
    }

    public Scene(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Scene(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Recycles the bitmaps of bitmap items and empties the list, so ids handed out afterwards
     * start at 1 again.
     */
    public void clean() {
        synchronized (mItems) {
            for (SceneItem item : mItems) {
                if (item instanceof BitmapItem)
                    ((BitmapItem)item).clean();
            }
            mItems.clear();
        }
    }

    private void init() {
        getHolder().addCallback(this);
    }

    public void addSceneItem(SceneItem item) {
        synchronized (mItems) {
            mItems.add(item);
            // The id is the list size after adding, so the first item gets 1, and ids stay unique
            // only while nothing is removed.
            item.setId(mItems.size());
        }
        item.setVisible(true);
    }

    /**
     * Returns the first item with that id, or null when none matches.
     */
    public SceneItem findItemById(int id) {
        synchronized (mItems) {
            for (SceneItem item : mItems) {
                if (item.getId() == id)
                    return item;
            }
        }
        return null;
    }

    public void setTouchListener(TouchListener l) {
        mTouchListener = l;
    }

    public void setPreRenderHandler(PreRenderHandler callback) {
        mPreRenderHandler = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            mIsRender = true;
        }
        mRenderThread = new Thread(this, "RenderThread");
        mRenderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change restarts the render thread: the old thread is stopped and joined
        // before a new one starts.
        surfaceDestroyed(holder);
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            mIsRender = false;
        }
        try {
            // Blocks until run sees mIsRender false and finishes its current frame.
            mRenderThread.join();
        } catch (NullPointerException npe) {
            // no render thread was started
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    public void run() {
        long sleepUntil = System.currentTimeMillis();
        SurfaceHolder holder = getHolder();

        // This flag is local to each render thread, so a restarted thread reports ready again, but
        // only when the canvas size differs from the stored one.
        boolean isReady = false;

        while (true) {
            synchronized (this) {
                if (!mIsRender)
                    break;
            }

            Canvas canvas = null;

            synchronized (holder) {
                try {
                    canvas = holder.lockCanvas();
                    int w = canvas.getWidth();
                    int h = canvas.getHeight();
                    // The initial sizes of -1 make the first frame always count as a resize.
                    if (w != mCanvasWidth || h != mCanvasHeight) {
                        mCanvasWidth = w;
                        mCanvasHeight = h;

                        onResize(w, h);
                        if (!isReady) {
                            isReady = true;
                            if (mPreRenderHandler != null)
                                mPreRenderHandler.onReadyRender();
                        }
                    }

                    // The step is always 1.0, one unit per frame whatever the real frame time.
                    if (mPreRenderHandler != null)
                        mPreRenderHandler.onPreRender(1.0f);

                    renderItemsToCanvas(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }

            // wait
            long currTime = System.currentTimeMillis();
            // Targets 16 ms after the previous wake. With sleepUntil 1000 and now 1005, it sleeps
            // 11 ms and the next target is 1016. An overrun frame gets no sleep and resets the
            // target to now.
            long sleepTime = 16 - currTime + sleepUntil; // 16ms == 60fps
            sleepUntil = currTime + Math.max(sleepTime, 0);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                // don't care
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();

                findItemAndNotifyDown(x, y);

                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();

                // Passes the pointer's current position in view coordinates.
                mTouchListener.onTouchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mTouchListener.onTouchUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    private void findItemAndNotifyDown(float x, float y) {
        SceneItem selected = null;
        synchronized (mItems) {
            for (SceneItem item : mItems) {
                // The first match in list order wins, which is the earliest added item and so the
                // one drawn beneath the others. selected stays null when nothing is hit, and null
                // is still passed on.
                if (item.isTouchable() && item.isAtPoint(x, y)) {
                    selected = item;
                    break;
                }
            }
        }

        mTouchListener.onTouchDown(selected);
    }

    protected void onResize(int widthPx, int heightPx) {
    }

    /**
     * Renders the items off-screen at the last canvas size, so at least one frame must have
     * rendered first; before that the sizes are -1.
     */
    public Bitmap grabScene() {
        Bitmap bmp = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        renderItemsToCanvas(canvas);
        return bmp;
    }

    private void renderItemsToCanvas(Canvas canvas) {
        synchronized (mItems) {
            for (SceneItem item : mItems) {
                if (item.mIsVisible)
                    item.render(canvas);
            }
        }
    }
}
