/*
 * Loads the four images of one level on a background thread and reports back through a Handler
 * tied to the thread that created the loader. Levels of an external category come from an
 * expansion zip whose main version depends on the app's version code; other levels come from the
 * app's assets. Both sources use entry names of the form game/<category>.<level>.<n>.jpg. The
 * context stays attached while a load runs and is detached just before the callback, so starting a
 * second load before the first one reports back throws. The level, category id and external flag
 * can cross a Parcel.
 */
package com.jalsario.companies.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalsario.companies.model.Level;

import java.io.IOException;
import java.io.InputStream;

public class LevelLoader extends Loader implements Parcelable
{
    private static final int TIME_FOR_GET_LEVEL_SEC = 1;

    public interface Callback
    {
        /**
         * Runs on the thread that owns mCallbackHandler and receives the same Level object, now
         * holding its images.
         */
        void onLoadLevelComplete(Level level);

        /**
         * Posted only from the expansion branch; the asset branch never calls it.
         */
        void onLoadLevelFailed();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<LevelLoader> CREATOR = new Creator<LevelLoader>() {
        @Override
        public LevelLoader createFromParcel(Parcel in) {
            return new LevelLoader(in);
        }

        @Override
        public LevelLoader[] newArray(int size) {
            return new LevelLoader[size];
        }
    };

    private final Level mLevel;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs it, so that thread
     * needs a Looper. This applies to loaders rebuilt from a Parcel as well.
     */
    private final Handler mCallbackHandler = new Handler();
    private final int mCategoryId;
    // Уровень находится в аддоне?
    private final boolean mIsExternal;

    private LevelLoader(Parcel in)
    {
        ClassLoader classLoader = getClass().getClassLoader();
        // Reads in the order writeToParcel writes: the level, the category id, then the external
        // flag as a byte.
        mLevel = in.readParcelable(classLoader);
        mCategoryId = in.readInt();
        mIsExternal = in.readByte() == 1;
    }

    /**
     * Package-private: CategoryLoader.getLevelLoader builds these from a category's current level.
     */
    LevelLoader(Level level, int categoryId, boolean isExternal)
    {
        mLevel = level;
        mCategoryId = categoryId;
        mIsExternal = isExternal;
    }

    public int getCategoryId()
    {
        return mCategoryId;
    }

    public void load(final Context context, final Callback callback)
    {
        // Throws IllegalStateException if a previous load on this loader has not yet posted its
        // callback.
        attachContext(context);
        new Thread("AsyncLevelLoader") {
            @Override
            public void run() {
                if (mIsExternal) {
                    // Stays 1 if the package lookup fails, which then counts as a version up to
                    // 1007 below.
                    int versionCode = 1;
                    try {
                        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        // Do nothing
                    }

                    ZipResourceFile zipFile;
                    try {
                        // Versions up to 1007 open main expansion version 1002 and later ones open
                        // version 1; the patch version passed is 0.
                        int mainVersion = versionCode <= 1007 ? 1002 : 1;
                        Log.i("zx", "loadingZipFile. MainVer: " + mainVersion);
                        zipFile = APKExpansionSupport.getAPKExpansionZipFile(context, mainVersion, 0);
                        if (zipFile == null) {
                            // When no zip is found, this counts as a failure and onLoadLevelFailed
                            // is posted.
                            throw new Exception();
                        }
                        for (int index = 0; index < Level.IMAGES_COUNT; index++) {
                            InputStream inputStream = null;
                            try {
                                // Example: image 2 of level 5 in category 3 is game/3.5.2.jpg. A
                                // missing entry stops the loop and reports failure, and any images
                                // already set stay on the level.
                                inputStream = zipFile.getInputStream("game/" + mCategoryId + "." + mLevel.id + "." + (index + 1) + ".jpg");
                                mLevel.setImageByIndex(BitmapFactory.decodeStream(inputStream), index);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The context is detached before the callback runs, so the
                                // callback can start a new load on this loader.
                                detachContext();
                                callback.onLoadLevelFailed();
                            }
                        });
                        return;
                    }
                } else {
                    AssetManager assets = context.getAssets();
                    for (int index = 0; index < Level.IMAGES_COUNT; index++) {
                        InputStream inputStream = null;
                        try {
                            // Any failure here is rethrown on the worker thread, so no callback is
                            // posted for it.
                            inputStream = assets.open("game/" + mCategoryId + "." + mLevel.id + "." + (index + 1) + ".jpg");
                            mLevel.setImageByIndex(BitmapFactory.decodeStream(inputStream), index);
                            inputStream.close();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }

                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        detachContext();
                        callback.onLoadLevelComplete(mLevel);
                    }
                });
            }
        }.start();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Order must match the Parcel constructor.
        out.writeParcelable(mLevel, 0);
        out.writeInt(mCategoryId);
        out.writeByte((byte)(mIsExternal ? 1 : 0));
    }
}
