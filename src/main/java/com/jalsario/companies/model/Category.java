/*
 * A game category holding localized names, an icon, an external flag and an ordered list of
 * levels, plus progress worked out from them. addLevel numbers each level by its 1-based position.
 * notifyConfigChanged recomputes the current level index and the completion fraction from the
 * levels' complete flags, and getCurrentLevel and hasLevelForPlay read that index. The whole state
 * crosses a Parcel, levels included.
 */
package com.jalsario.companies.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Category implements Parcelable
{
    public static final int INVALID_ID = -1;

    private Map<String, String> mName = new HashMap<String, String>();
    private List<Level> mLevels = new LinkedList<Level>();
    /**
     * Index into mLevels of the level to play next; it equals the list size when no level is left.
     */
    private int mCurrentLevel = 0;
    private float mPercentOfComplete = 0;
    public final boolean external;

    public final int id;
    public final Bitmap icon;

    public Category(int id, Map<String, String> names, Bitmap icon, boolean isExternal)
    {
        this.id = id;
        this.icon = icon;
        this.mName.putAll(names);
        this.external = isExternal;
    }

    private Category(Parcel in)
    {
        id = in.readInt();
        int levelCount = in.readInt();
        ClassLoader classLoader = getClass().getClassLoader();
        for (int index = 0; index < levelCount; index++) {
            mLevels.add(in.readParcelable(classLoader));
        }

        mCurrentLevel = in.readInt();
        in.readMap(mName, classLoader);
        mPercentOfComplete = in.readFloat();
        icon = in.readParcelable(classLoader);
        external = in.readByte() == 1;
    }

    public Level getCurrentLevel()
    {
        // Returns null once the index has reached the end, so callers must check for it.
        return hasLevelForPlay() ? mLevels.get(mCurrentLevel) : null;
    }

    public boolean hasLevelForPlay()
    {
        return mCurrentLevel < mLevels.size();
    }

    public Level getLevelByPosition(int levelIndex)
    {
        // LinkedList lookup walks the list, and it throws IndexOutOfBoundsException outside 0 to
        // count minus 1.
        return mLevels.get(levelIndex);
    }

    public int getLevelCount()
    {
        return mLevels.size();
    }

    public void addLevel(Level level)
    {
        mLevels.add(level);
        // Levelity is the 1-based position after insertion, so the first level added gets 1.
        level.setLevelity(mLevels.size());
    }

    public void addLevels(Category category)
    {
        for (Level level : category.mLevels) {
            addLevel(level);
        }
    }

    public void setModuleId(int moduleId)
    {
        Iterator<Level> it = mLevels.iterator();
        while (it.hasNext()) {
            Level level = it.next();
            level.mModuleId = moduleId;
        }
    }

    public String getName(String language)
    {
        return mName.get(language);
    }

    public float getPercent()
    {
        return mPercentOfComplete;
    }

    public void notifyConfigChanged()
    {
        int completeLevelsCount = 0;
        int currentLevel = 0;
        int levelIndex = 0;
        // The current level is one past the last complete level, not the first incomplete one. For
        // levels done, open, done, open the index becomes 3 and the percent 0.5. With no levels,
        // 0/0 in float gives NaN.
        for (Level level : mLevels) {
            if (level.isComplete()) {
                completeLevelsCount++;
                currentLevel = levelIndex + 1;
            }
            levelIndex++;
        }

        mCurrentLevel = currentLevel;
        mPercentOfComplete = (float) completeLevelsCount / mLevels.size();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        // The count tells the Parcel constructor how many levels to read, and the field order here
        // must match its order.
        out.writeInt(mLevels.size());
        for (Level l : mLevels) {
            out.writeParcelable(l, 0);
        }
        out.writeInt(mCurrentLevel);
        out.writeMap(mName);
        out.writeFloat(mPercentOfComplete);
        out.writeParcelable(icon, 0);
        out.writeByte((byte) (external ? 1 : 0));
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
