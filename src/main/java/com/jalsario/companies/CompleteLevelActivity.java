/*
 * Shows the results of a finished level, taken from a CompleteInfo passed in the launching intent,
 * and hands that same info back to the caller as the activity result. When the activity is
 * recreated, the info comes from saved state instead, which onSaveInstanceState writes under its
 * own key. The screen layout depends on whether the level was the last one.
 */
package com.jalsario.companies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalsario.companies.model.CompleteInfo;

public class CompleteLevelActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String EXTRA_COMPLETE_INFO = "complete_info";
	
	private static final String KEY_COMPLETE_INFO = "complete_info";
	
	private CompleteInfo mInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView below, or Android throws when the
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// A fresh start reads the intent extra and a restore reads the bundle; either way mInfo
		// must be non-null, because every view below is filled from it.
		if (savedInstanceState == null) {
			mInfo = getIntent().getParcelableExtra(EXTRA_COMPLETE_INFO);
		} else {
			mInfo = savedInstanceState.getParcelable(KEY_COMPLETE_INFO);
		}
		
		setContentView(R.layout.activity_complete_level);
		
		TextView textTitle = (TextView) findViewById(R.id.activity_complete_level_textTitle);
		textTitle.setText(getString(R.string.act_compl_level_n_complete, mInfo.levelity));
		
		TextView textKeyword = (TextView) findViewById(R.id.activity_complete_level_textKeyword);
		textKeyword.setText(mInfo.keyword);
		
		TextView textImagesOpen = (TextView) findViewById(R.id.activity_complete_level_textImagesOpen);
		textImagesOpen.setText(String.valueOf(mInfo.imagesOpen));
		
		TextView textCoins = (TextView) findViewById(R.id.activity_complete_level_textCoins);
		textCoins.setText(String.valueOf(mInfo.coins));
		
		Button btnNext = (Button) findViewById(R.id.activity_complete_level_buttonNext);
		View btnBuyMoreLevels = findViewById(R.id.activity_complete_level_buttonBuyMoreLevels);
		TextView textWhatNext = (TextView) findViewById(R.id.activity_complete_level_textWhatNext);
		
		// For the last level the button reads "finish" and the buy-more-levels button gets this
		// listener; otherwise the whole buy-more layout is hidden, so that button never gets a
		// listener.
		if (mInfo.isLast()) {
			btnNext.setText(R.string.act_compl_level_finish);
			
			textWhatNext.setText(R.string.act_compl_level_when_complete_all_levels);
			
			btnBuyMoreLevels.setOnClickListener(this);
		} else {
			View layoutMoreLevels = findViewById(R.id.activity_complete_level_layoutBuyMoreLevels);
			layoutMoreLevels.setVisibility(View.GONE);
			
			textWhatNext.setText(R.string.act_compl_level_when_complete_one_level);
			
			btnNext.setText(R.string.act_compl_level_next);
		}
		
		// This is the same view as btnNext, so both branches share one listener registration for
		// the next/finish button.
		findViewById(R.id.activity_complete_level_buttonNext).setOnClickListener(this);
	}

	@Override
	public String getName() {
		return "\u0420\u00ad\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u0405\u0421\u040f";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_COMPLETE_INFO, mInfo);
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons above register this listener, so any other id throws.
		switch (v.getId()) {
		case R.id.activity_complete_level_buttonNext:
			finish(Activity.RESULT_OK);
			break;
			
		case R.id.activity_complete_level_buttonBuyMoreLevels:
			openGooglePlay();
			break;
			
		default:
			throw new RuntimeException("wtf?");
		}
	}

	/**
	 * Puts mInfo back into the result intent under EXTRA_COMPLETE_INFO, so the caller receives
	 * exactly the info this screen showed.
	 */
	private void finish(int resultCode) {
		Intent data = new Intent();
		data.putExtra(EXTRA_COMPLETE_INFO, mInfo);
		setResult(resultCode, data);
		finish();
	}
}
