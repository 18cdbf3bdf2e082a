/*
 * One level: an id, a keyword stored in two upper-case variants, four image slots, flags for
 * completion and external origin, a levelity set by the owning Category, and a module id.
 * LevelLoader fills the images through setImageByIndex, isLoaded checks them and unload clears
 * them. getKeyword chooses the variant from the Russian flag.
 */
package com.jalsario.companies.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Level implements Parcelable
{
    public static final int IMAGES_COUNT = 4;

    public interface LoadCallback
    {
        void onLevelLoadComplete(Level result);
    }

    /**
     * Package-private so that Category.setModuleId can write it; getModuleId returns it only for
     * external levels.
     */
    int mModuleId;

    public final int id;
    private boolean mIsComplete = false;
    private final String keyWord;
    private final String ru;
    private final Bitmap[] mImages = new Bitmap[IMAGES_COUNT];
    private final boolean mIsExternal;
    private int mLevelity;
    private boolean mIsRus = false;

    public Level(int id, String keyWord, String ru, boolean isExternal)
    {
        this.id = id;
        // Both keywords are upper-cased here, so getKeyword always returns upper case.
        this.keyWord = keyWord.toUpperCase();
        this.ru = ru.toUpperCase();
        this.mIsExternal = isExternal;
    }

    private Level(Parcel in)
    {
        id = in.readInt();
        ClassLoader classLoader = getClass().getClassLoader();
        for (int index = 0; index < mImages.length; index++) {
            mImages[index] = in.readParcelable(classLoader);
        }
        keyWord = in.readString();
        ru = in.readString();
        mIsRus = in.readByte() == 1;
        mIsExternal = in.readByte() == 1;
        mLevelity = in.readInt();
    }

    public int getModuleId()
    {
        if (!mIsExternal) {
            throw new RuntimeException("Level is not external");
        }
        return mModuleId;
    }

    public boolean isComplete()
    {
        return mIsComplete;
    }

    public boolean isLoaded()
    {
        // Only the first slot is checked, so a level with only its first image set counts as
        // loaded.
        return mImages[0] != null;
    }

    public void unload()
    {
        for (int i = 0; i < mImages.length; i++) {
            mImages[i] = null;
        }
    }

    public Bitmap getImageByIndex(int imageIndex)
    {
        return mImages[imageIndex];
    }

    public void setImageByIndex(Bitmap bitmap, int imageIndex)
    {
        mImages[imageIndex] = bitmap;
    }

    public int getLevelity()
    {
        return mLevelity;
    }

    void setLevelity(int value)
    {
        mLevelity = value;
    }

    public boolean isExternal()
    {
        return mIsExternal;
    }

    public void setComplete(boolean value)
    {
        mIsComplete = value;
    }

    public String getKeyword()
    {
        return mIsRus ? ru : keyWord;
    }

    public void setRuss(boolean value)
    {
        mIsRus = value;
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality uses the id alone, so levels with the same number in different categories
        // compare equal.
        return object instanceof Level && ((Level) object).id == id;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<Level> CREATOR = new Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel in) {
            return new Level(in);
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Order must match the Parcel constructor.
        out.writeInt(id);
        for (Bitmap image : mImages) {
            out.writeParcelable(image, flags);
        }
        out.writeString(keyWord);
        out.writeString(ru);
        out.writeByte((byte) (mIsRus ? 1 : 0));
        out.writeByte((byte) (isExternal() ? 1 : 0));
        out.writeInt(mLevelity);
    }
}
