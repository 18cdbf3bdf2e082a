/*
 * Start screen that reads the saved coin count, solved-picture count and music flag from
 * GamePreferences and sends four button taps to a category screen, a buy dialog, the store page or
 * a sound toggle. onCreate wires the buttons and sets the sound icon. onResume re-reads the counts
 * each time the screen returns, and onCoinsUpdates shows new coin values while it is open.
 */
package com.jalsario.companies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

public class StartupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in onCreate; every later method reads it, so they rely on onCreate having run.
	 */
	private GamePreferences mGamePreferences;
	private ImageView mImageToggleSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		
		mGamePreferences = new GamePreferences(this);
		
		mImageToggleSound = (ImageView) findViewById(R.id.activity_startup_imageToggleSound);
				
		findViewById(R.id.activity_startup_buttonPlayFreeMode).setOnClickListener(this);
		findViewById(R.id.activity_startup_buttonStore).setOnClickListener(this);
		findViewById(R.id.activity_startup_buttonMoreApps).setOnClickListener(this);
		findViewById(R.id.activity_startup_buttonSound).setOnClickListener(this);
		
		// Sets the icon from the stored flag so it matches the saved setting on each launch.
		setSoundIcon(mGamePreferences.getMusicNeed());
	}

	@Override
	public String getName() {
		return "\u0420\u00ad\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405 \u0420\u0406\u0421\u2026\u0420\u0455\u0420\u0491\u0420\u00b0";
	}

	@Override
	public void onResume() {
		// The counts are read again on every resume, not only at creation, because other screens
		// may change them.
		super.onResume();
		((TextView) findViewById(R.id.activity_startup_textCoins)).setText(String.valueOf(mGamePreferences.getCoins()));
		((TextView) findViewById(R.id.activity_startup_textPicturesDecided)).setText(String.valueOf(mGamePreferences.getPicturesDecided()));
	}

	@Override
	protected void onCoinsUpdates(int newValue) {
		((TextView) findViewById(R.id.activity_startup_textCoins)).setText(String.valueOf(newValue));
	}

	@Override
	public void onClick(View view) {
		// Any view other than the four registered here throws, so a new listener needs its own
		// case.
		switch(view.getId()) {
		case R.id.activity_startup_buttonSound:
			toggleSound();
			break;
		case R.id.activity_startup_buttonPlayFreeMode:
			launchCategories("freeMode");
			break;
		case R.id.activity_startup_buttonStore:
			showBuyDialog();
			break;
		case R.id.activity_startup_buttonMoreApps:
			openGooglePlay();
			break;
		default:
			throw new RuntimeException("wtf?");
		}
	}
	
	private void launchCategories(String gameType) {
		Intent intentCategories = new Intent(this, CategoriesActivity.class);
		// CategoriesActivity receives the mode under the extra key "type".
		intentCategories.putExtra("type", gameType);
		startActivity(intentCategories);
	}
	
	private void toggleSound() {
		// Flips the stored flag, saves it, then shows the same value; for example, true becomes
		// false and the box drawable appears.
		boolean musicNeed = !mGamePreferences.getMusicNeed();
		mGamePreferences.setMusicNeed(musicNeed);
		setSoundIcon(musicNeed);
	}
	
	private void setSoundIcon(boolean enabledSound) {
		mImageToggleSound.setImageResource(enabledSound? R.drawable.letter : R.drawable.box);
	}
}
