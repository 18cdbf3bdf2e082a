/*
 * Keeps game settings and progress in the private SharedPreferences file "game": the coin balance,
 * the count of solved pictures, the music flag, and which levels of each category are complete.
 * Each setter stores its value through one shared editor and commits at once. Category progress is
 * saved as one string under "cat" plus the English category name. loadCategoryConfig parses that
 * string back and sets each level's complete flag.
 */
package com.jalsario.companies;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalsario.companies.loader.CategoryLoader;
import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.Level;

import java.util.HashMap;
import java.util.Map;

public class GamePreferences {

    public interface CoinsCallback {
        void onCoinsChange(int coins);
    }

    private static final String KEY_SHARED = "game";
    private static final String KEY_COINS = "coins";
    private static final String KEY_PICTURES_DECIDED = "pictures_decided";
    private static final String KEY_MUSIC_NEED = "music_need";
    private static final String KEY_PREFIX_CATEGORY = "cat";
    private static final String KEY_PREFIX_LEVEL = "level";
    private static final String DEL_PAIR = "&";
    private static final String DEL_VALUES = "=";

    private final SharedPreferences mShared;
    private final SharedPreferences.Editor mEditor;

    public GamePreferences(Context context) {
        mShared = context.getSharedPreferences(KEY_SHARED, Context.MODE_PRIVATE);
        mEditor = mShared.edit();
    }

    public void setCoins(int value) {
        mEditor.putInt(KEY_COINS, value);
        mEditor.commit();
    }

    public int getCoins() {
        // An unset balance reads as 500 coins.
        return mShared.getInt(KEY_COINS, 500);
    }

    public int getPicturesDecided() {
        return mShared.getInt(KEY_PICTURES_DECIDED, 0);
    }

    public void setPicturesDecided(int value) {
        mEditor.putInt(KEY_PICTURES_DECIDED, value);
        mEditor.commit();
    }

    public void setMusicNeed(boolean need) {
        mEditor.putBoolean(KEY_MUSIC_NEED, need);
        mEditor.commit();
    }

    public boolean getMusicNeed() {
        return mShared.getBoolean(KEY_MUSIC_NEED, false);
    }

    /**
     * Builds keys "level" plus the id, or "level_" plus the id for external levels, so an external
     * level and a built-in level with the same id get different keys. For example, this gives
     * "level3=true&level_7=false".
     */
    public void saveCategoryConfig(Category category, CategoryLoader loader) {
        Map<String, String> keyValues = new HashMap<String, String>();
        for (int i = 0, c = category.getLevelCount(); i < c; i++) {
            Level level = category.getLevelByPosition(i);
            if (level.isExternal()) {
                keyValues.put(KEY_PREFIX_LEVEL + '_' + level.id, String.valueOf(level.isComplete()));
            } else {
                keyValues.put(KEY_PREFIX_LEVEL + level.id, String.valueOf(level.isComplete()));
            }
        }
        mEditor.putString(KEY_PREFIX_CATEGORY + category.getName("en"), unsplitString(keyValues));
        mEditor.commit();
    }

    public void loadCategoryConfig(Category category, CategoryLoader loader) {
        String keyValues = mShared.getString(KEY_PREFIX_CATEGORY + category.getName("en"), null);
        if (keyValues != null) {
            HashMap<String, String> categoryConfig = new HashMap<String, String>();
            splitString(keyValues, categoryConfig);
            for (int i = 0, c = category.getLevelCount(); i < c; i++) {
                Level level = category.getLevelByPosition(i);
                String isComplete;
                if (level.isExternal()) {
                    isComplete = categoryConfig.get(KEY_PREFIX_LEVEL + '_' + level.id);
                } else {
                    isComplete = categoryConfig.get(KEY_PREFIX_LEVEL + level.id);
                }
                // A level with no stored entry, or with any value other than "true", is marked
                // incomplete.
                level.setComplete(isComplete != null && Boolean.valueOf(isComplete));
            }
        }
    }

    /**
     * Pairs come out in HashMap iteration order, which loading does not depend on because it looks
     * keys up by name.
     */
    private static String unsplitString(final Map<String, String> keyValues) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, String> pair : keyValues.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(DEL_PAIR);
            }
            sb.append(pair.getKey());
            sb.append(DEL_VALUES);
            sb.append(pair.getValue());
        }
        return sb.toString();
    }

    private static void splitString(final String keyValues, Map<String, String> dst) {
        // split takes a regular expression, and "&" and "=" have no special meaning in one.
        String[] pairs = keyValues.split(DEL_PAIR);
        for (String pair : pairs) {
            String[] values = pair.split(DEL_VALUES);
            dst.put(values[0], values[1]);
        }
    }
}
