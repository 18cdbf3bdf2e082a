/*
 * Carries a level's levelity, count of opened images, category id, coins and keyword, plus a
 * settable last-level flag, and passes them through a Parcel.
 */
package com.jalsario.companies.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CompleteInfo implements Parcelable
{
    public final int levelity;
    public final int imagesOpen;
    public final int categoryId;
    public final int coins;
    public final String keyword;

    /**
     * False after the public constructor until setLast is called; it is the only field that can
     * change after construction.
     */
    private boolean mIsLastLevel;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with the flag stored as one
     * byte.
     */
    private CompleteInfo(Parcel in)
    {
        levelity = in.readInt();
        imagesOpen = in.readInt();
        categoryId = in.readInt();
        coins = in.readInt();
        keyword = in.readString();
        mIsLastLevel = in.readByte() == 1;
    }

    public CompleteInfo(int levelity, int imagesOpen, int categoryId, int coins, String keyword)
    {
        this.levelity = levelity;
        this.imagesOpen = imagesOpen;
        this.categoryId = categoryId;
        this.coins = coins;
        this.keyword = keyword;
    }

    public void setLast(boolean value)
    {
        mIsLastLevel = value;
    }

    public boolean isLast()
    {
        return mIsLastLevel;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(levelity);
        out.writeInt(imagesOpen);
        out.writeInt(categoryId);
        out.writeInt(coins);
        out.writeString(keyword);
        out.writeByte((byte) (mIsLastLevel ? 1 : 0));
    }

    public static final Creator<CompleteInfo> CREATOR = new Creator<CompleteInfo>() {
        @Override
        public CompleteInfo createFromParcel(Parcel in) {
            return new CompleteInfo(in);
        }

        @Override
        public CompleteInfo[] newArray(int size) {
            return new CompleteInfo[size];
        }
    };
}
