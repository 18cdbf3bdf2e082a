/*
 * Shows the categories as a grid of icon, progress bar and localized name, and runs the play loop.
 * Tapping a category starts GameActivity on that category's current level. A finished level is
 * recorded, and CompleteLevelActivity is shown. That screen's OK result starts the next level
 * unless the last one was just finished. One CategoryLoader supplies categories and level loaders
 * and is parceled across recreation, while GamePreferences stores completion, coins and the solved
 * count. The game's need-load result and the "more levels" menu item both offer the expansion
 * download.
 */
package com.jalsario.companies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsario.companies.loader.CategoryLoader;
import com.jalsario.companies.model.Category;
import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.utils.LinkedAdapter;
import com.jalsario.companies.utils.LinkedHolder;

import java.util.List;

public class CategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * The loader itself is stored in the bundle under this key, so a recreated screen reuses it
	 * instead of building a new one.
	 */
	private static final String KEY_LOADER = "loader";
	/**
	 * These two request codes tell onActivityResult whether a result came from the game or from
	 * the completion screen.
	 */
	private static final int REQUEST_GAME = 1;
	private static final int REQUEST_COMPLETE_LEVEL = 2;

	private GamePreferences mGamePreferences;
	private CategoryLoader mLoader;
	private LinkedAdapter<Category, CategoryHolder> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		mGamePreferences = new GamePreferences(this);
		mAdapter = new LinkedAdapter<Category, CategoryHolder>(this, R.layout.activity_category_cell) {
			@Override
			public CategoryHolder createHolder(View v) {
				return new CategoryHolder(v);
			}

			@Override
			public void fillHolder(CategoryHolder holder, Category item, int position) {
				holder.mImage.setImageBitmap(item.icon);
				// getPercent is a fraction from 0 to 1, scaled by 100 and truncated. One of three
				// levels complete gives 0.333…, which shows as 33.
				holder.mLine.setProgress((int) (item.getPercent() * 100));
				// The language is chosen by the lang_key string resource, so the device's locale
				// resources decide which name is shown.
				holder.mName.setText(item.getName(getString(R.string.lang_key)));
			}
		};
		GridView grid = (GridView) findViewById(R.id.activity_categories_gridLayout);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);

		// A fresh start builds a new loader. After recreation, the parceled loader comes back from
		// the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			mLoader = new CategoryLoader(this);
		} else {
			mLoader = savedInstanceState.getParcelable(KEY_LOADER);
		}
		// The adapter stays empty until this callback runs. For each category, saved completion is
		// merged in first, then notifyConfigChanged recomputes the current level and percent, and
		// only then is the list handed to the grid.
		mLoader.load(new CategoryLoader.Callback() {
			@Override
			public void onLoadCategoryLoadComplete(List<Category> result) {
				for (Category category : result) {
					mGamePreferences.loadCategoryConfig(category, mLoader);
					category.notifyConfigChanged();
				}
				mAdapter.setData(result);
			}
		});
	}

	@Override
	public String getName() {
		return "Categories";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_LOADER, mLoader);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_menu_more_levels) {
			showDownloaderDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category category = mAdapter.getItem(position);
		// A category with every level complete gets a toast instead of a game.
		if (category.hasLevelForPlay()) {
			startLevel(category);
		} else {
			Toast.makeText(this, R.string.levels_was_completed, Toast.LENGTH_SHORT).show();
		}
	}

	private void startLevel(Category category) {
		Intent intent = new Intent(this, GameActivity.class);
		// The game receives a level loader that the shared loader builds for this category, not
		// the category itself.
		intent.putExtra(GameActivity.EXTRA_LEVEL_LOADER, mLoader.getLevelLoader(category));
		startActivityForResult(intent, REQUEST_GAME);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This result comes back when the game could not load its level, for example an external
		// level with no expansion file. The download is offered, and no progress is recorded.
		if (requestCode == REQUEST_GAME && resultCode == GameActivity.RESULT_CODE_NEED_LOAD) {
			showDownloaderDialog();
		} else if (requestCode == REQUEST_GAME && resultCode == Activity.RESULT_OK) {
			// info.levelity counts from 1 while getLevelByPosition counts from 0, so levelity 1
			// marks position 0.
			CompleteInfo info = data.getParcelableExtra(GameActivity.EXTRA_RESULT_COMPLETE_INFO);
			Category category = mLoader.findCategoryById(info.categoryId);
			category.getLevelByPosition(info.levelity - 1).setComplete(true);
			// Saving comes first so the stored state includes this level. notifyConfigChanged must
			// run before hasLevelForPlay below, which reads the recomputed state.
			mGamePreferences.saveCategoryConfig(category, mLoader);
			category.notifyConfigChanged();
			// The level's reward is added to the stored balance, and the solved counter goes up by
			// exactly one per finished level.
			mGamePreferences.setCoins(mGamePreferences.getCoins() + info.coins);
			mGamePreferences.setPicturesDecided(mGamePreferences.getPicturesDecided() + 1);
			// The isLast flag set here travels with info to the completion screen, which uses it
			// for its Finish label and buy-more-levels panel, and it comes back in that screen's
			// result.
			info.setLast(!category.hasLevelForPlay());
			mAdapter.notifyDataSetChanged();

			Intent intent = new Intent(this, CompleteLevelActivity.class);
			intent.putExtra(CompleteLevelActivity.EXTRA_COMPLETE_INFO, info);
			startActivityForResult(intent, REQUEST_COMPLETE_LEVEL);
		} else if (requestCode == REQUEST_COMPLETE_LEVEL && resultCode == Activity.RESULT_OK) {
			CompleteInfo info = data.getParcelableExtra(CompleteLevelActivity.EXTRA_COMPLETE_INFO);
			// Nothing starts after the last level. Otherwise the category's current level, already
			// moved on above, is started.
			if (!info.isLast()) {
				startLevel(mLoader.findCategoryById(info.categoryId));
			}
		}
	}

	/**
	 * Caches the cell's three views so the adapter's fillHolder can set them without looking them
	 * up again.
	 */
	static class CategoryHolder extends LinkedHolder {
		ImageView mImage;
		ProgressBar mLine;
		TextView mName;

		CategoryHolder(View v) {
			super(v);
		}

		@Override
		protected void fillHolder(View v) {
			mImage = (ImageView) v.findViewById(R.id.activity_categories_row_image);
			mLine = (ProgressBar) v.findViewById(R.id.activity_categories_row_line);
			mName = (TextView) v.findViewById(R.id.activity_categories_row_name);
		}
	}
}
