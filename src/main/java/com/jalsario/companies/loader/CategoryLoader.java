/*
 * Reads the bundled game/init.js asset during construction and turns its categories array into
 * Category objects with their levels and icons. It keeps that list for later calls. Callers then
 * call load, which marks the list ready and passes it on; only after that does getLoadedCategories
 * stop throwing. findCategoryById and getLevelLoader work from the same list, and getLevelLoader
 * hands out a LevelLoader for a category's current level. The list can cross a Parcel, and a
 * static helper builds the path of a main expansion file on external storage.
 */
package com.jalsario.companies.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLoader extends Loader implements Parcelable
{
    public interface Callback
    {
        /**
         * Called synchronously from load with the very list the loader holds, not a copy.
         */
        void onLoadCategoryLoadComplete(List<Category> result);
    }

    /**
     * Folder under the external storage root where the per-package expansion folder is looked for.
     */
    private static final String EXP_PATH = "/Android/obb/";

    /**
     * Set only by load; getLoadedCategories refuses to return the list until then.
     */
    private boolean mIsLoaded = false;
    private List<Category> mLoadedCategories = new ArrayList<Category>();

    public CategoryLoader(Context context)
    {
        AssetManager assets = context.getAssets();
        InputStream inputStream = null;
        try {
            // Any failure while reading or parsing, a malformed JSON document included, is
            // rethrown unchecked, so construction either yields the full list or fails.
            inputStream = assets.open("game/init.js");

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so they are put back before the text is parsed as
                // JSON.
                builder.append(line).append('\n');
            }

            JSONObject json = new JSONObject(builder.toString());
            parseJsonConfig(json, assets, mLoadedCategories);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) { throw new RuntimeException(e); }
            }
        }
    }

    private CategoryLoader(Parcel in)
    {
        ClassLoader classLoader = getClass().getClassLoader();
        // Restores the category list in the form writeToParcel wrote it.
        in.readList(mLoadedCategories, classLoader);
    }

    // Возвращает путь к главному файлу-расширению, если его возможно использовать для поиска ресурсов обновления
    public static String getAPKExpansionMainFile(Context ctx)
    {
        String mainFilePath = null;

        String packageName = ctx.getPackageName();
        // Every failure in this block, including the deliberate throw below, lands in the empty
        // catch and leaves the result null.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);

            // Для версий больше 1007 путь не возвращается
            if (pInfo.versionCode > 1007)
                throw new Exception();

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                File expPath = new File(root.toString() + EXP_PATH + packageName);
                if (expPath.exists()) {
                    // Example: version 1005 of package P, with its folder present, gives
                    // <root>/Android/obb/P/main.1005.P.obb; only the folder's existence is
                    // checked, not the file's.
                    mainFilePath = expPath + File.separator + "main." + pInfo.versionCode + "." + packageName + ".obb";
                }
            }
        } catch (Exception e) { }

        return mainFilePath;
    }

    /**
     * Each category needs an id, names in all seven languages en, ru, es, fr, de, pl and pt, an
     * external flag and a levels array. A missing key throws JSONException, which becomes the
     * RuntimeException at the end.
     */
    private void parseJsonConfig(JSONObject json, AssetManager assets,
                                 List<Category> output)
    {
        try {
            JSONArray categories = json.getJSONArray("categories");
            int categoriesCount = categories.length();
            for (int categoryIndex = 0; categoryIndex < categoriesCount; categoryIndex++) {
                JSONObject jsonCategory = categories.getJSONObject(categoryIndex);
                int id = jsonCategory.getInt("id");
                Bitmap icon;
                InputStream inputStream = null;
                try {
                    JSONObject jsonNames = jsonCategory.getJSONObject("names");
                    Map<String, String> names = new HashMap<String, String>();
                    names.put("en", jsonNames.getString("en"));
                    names.put("ru", jsonNames.getString("ru"));
                    names.put("es", jsonNames.getString("es"));
                    names.put("fr", jsonNames.getString("fr"));
                    names.put("de", jsonNames.getString("de"));
                    names.put("pl", jsonNames.getString("pl"));
                    names.put("pt", jsonNames.getString("pt"));

                    // The icon asset name comes from the English name in lower case, so a category
                    // named Cars loads game/category_cars.jpg.
                    inputStream = assets.open("game/category_" + names.get("en").toLowerCase() + ".jpg");
                    icon = BitmapFactory.decodeStream(inputStream);

                    Category category = new Category(id, names, icon, jsonCategory.getBoolean("external"));

                    JSONArray jsonLevels = jsonCategory.getJSONArray("levels");
                    int levelsCount = jsonLevels.length();
                    for (int levelIndex = 0; levelIndex < levelsCount; levelIndex++) {
                        JSONObject jsonLevel = jsonLevels.getJSONObject(levelIndex);

                        int levelId = jsonLevel.getInt("id");
                        // Levels must be listed in order with ids counting from 1: the third entry
                        // must have id 3, or loading stops with an exception.
                        if (levelId != (levelIndex + 1)) {
                            throw new RuntimeException("Illegal id for level");
                        }

                        // Levels from the config are always built as not external, whatever the
                        // category's flag says; the second keyword comes from the ru key.
                        Level level = new Level(levelId, jsonLevel.getString("keyword"),
                                jsonLevel.getString("ru"), false);

                        category.addLevel(level);
                    }

                    output.add(category);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    // The icon stream is closed for each category, even when parsing that category
                    // throws.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException("Can't load local levels", e);
        }
    }

    public void load(Callback callback)
    {
        // The constructor has already parsed the categories, so this only sets the flag and hands
        // them over on the calling thread.
        mIsLoaded = true;
        callback.onLoadCategoryLoadComplete(mLoadedCategories);
    }

    public Category findCategoryById(int id)
    {
        // Linear search by id that returns null when nothing matches. Unlike getLoadedCategories,
        // it works before load is called.
        for (Category category : mLoadedCategories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    public List<Category> getLoadedCategories()
    {
        if (!mIsLoaded) {
            throw new IllegalStateException("Categories wasn't loaded");
        }

        return mLoadedCategories;
    }

    public LevelLoader getLevelLoader(Category category)
    {
        // When every level has been played, getCurrentLevel returns null and the LevelLoader is
        // built with a null level.
        Level level = category.getCurrentLevel();
        return new LevelLoader(level, category.id, category.external);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Must stay in step with the Parcel constructor, which reads this list back.
        out.writeList(mLoadedCategories);
    }

    public static final Creator<CategoryLoader> CREATOR = new Creator<CategoryLoader>() {
        @Override
        public CategoryLoader createFromParcel(Parcel in) {
            return new CategoryLoader(in);
        }

        @Override
        public CategoryLoader[] newArray(int size) {
            return new CategoryLoader[size];
        }
    };
}
