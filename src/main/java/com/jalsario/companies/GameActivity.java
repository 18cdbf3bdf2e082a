/*
 * Hosts one level of play. On first creation it takes a LevelLoader from the intent, hides the
 * scene behind a wait dialog and waits for the loader's callback; success builds a GamePlay and
 * wires it to the GameScene through attachGamePlay, while failure finishes with
 * RESULT_CODE_NEED_LOAD. On recreation the GamePlay and category id come back from saved state
 * instead. GamePlay reports through StateListener callbacks: completion becomes a CompleteInfo
 * result, coin changes update an action-bar view, and help or preview requests open popups. The
 * help popup offers paid hints, which fall back to the buy dialog when GamePlay declines them, and
 * sharing of a scene snapshot to Facebook or Twitter.
 */
package com.jalsario.companies;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jalsario.companies.loader.LevelLoader;
import com.jalsario.companies.model.CompleteInfo;
import com.jalsario.companies.model.Level;
import com.jalsario.companies.twitter.TwitterSharing;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class GameActivity extends BaseActivity implements GamePlay.StateListener  {

	public static final String EXTRA_LEVEL_LOADER = "level_loader";
	public static final int RESULT_CODE_NEED_LOAD = 1001;
	public static final String EXTRA_RESULT_COMPLETE_INFO = "complete_info";
	
	private static final String KEY_GAMEPLAY = "gameplay";
	private static final String KEY_CATEGORY_ID = "category_id";
	
	private GamePlay mGamePlay;
	private View mCoinsLayout;
	private TextView mCoinsView;
	private GameScene mScene;
	private AdView mAdView;
	private PopupWindow mHelpWnd;
	private int mCategoryId;
	
	@Override
	public void onCreate(Bundle savedInst) {
		super.onCreate(savedInst);
		setContentView(R.layout.activity_game);
		
		mScene = (GameScene) findViewById(R.id.activity_game_gameScene);
		mAdView = (AdView) findViewById(R.id.activity_game_adView);
		mCoinsLayout = getLayoutInflater().inflate(R.layout.activity_game_coins_view, null);
		mCoinsView = (TextView) mCoinsLayout.findViewById(R.id.activity_game_textCoins);
		
		if (savedInst == null) {
            LevelLoader loader = getIntent().getParcelableExtra(EXTRA_LEVEL_LOADER);
            // The category id is stored before loading starts, so both saved state and the
            // completion result carry it even if the level is still loading.
            mCategoryId = loader.getCategoryId();

			// The scene stays invisible until onLoadLevelComplete has attached the GamePlay, made
			// the scene visible and hidden the wait dialog.
			mScene.setVisibility(View.INVISIBLE);
            showWaitDialog();
            loader.load(this, new LevelLoader.Callback() {
                @Override
                public void onLoadLevelComplete(Level level) {
                    //TODO: уйти если что-то пошло не так
                    boolean isRussian = Locale.getDefault().getDisplayLanguage().equals("русский");
                    // The flag is true only when the default locale's language name exactly equals
                    // "русский".
                    level.setRuss(isRussian);

                    mGamePlay = new GamePlay(level);
                    attachGamePlay();

                    mScene.setVisibility(View.VISIBLE);

                    hideWaitDialog();
                }

                @Override
                public void onLoadLevelFailed() {
                    // No result intent is set here; the caller only sees the RESULT_CODE_NEED_LOAD
                    // code.
                    setResult(RESULT_CODE_NEED_LOAD);
                    finish();
                }
            });
		} else {
			mCategoryId = savedInst.getInt(KEY_CATEGORY_ID);
		    mGamePlay = savedInst.getParcelable(KEY_GAMEPLAY);
		    if (mGamePlay == null) {
		    	// Recreated before the level had loaded: that load reports to the destroyed
		    	// activity, and the intent's loader takes no second load before it ends.
		    	finish();
		    	return;
		    }
		    attachGamePlay();
		}
		
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// An ad is requested only when the layout leaves the ad view visible.
		if (mAdView.getVisibility() == View.VISIBLE) {
			mAdView.loadAd(new AdRequest());
		}
	}
	
	/**
	 * Must run after mGamePlay is assigned. The listener is set first so that GamePlay callbacks
	 * reach this activity, and the scene and GamePlay then get references to each other for touch
	 * input, pre-render work and drawing.
	 */
	private void attachGamePlay() {
		mGamePlay.setStateListener(this);

		mScene.setLevel(mGamePlay.getCurrentLevel());
		mScene.setTouchListener(mGamePlay);
		mScene.setPreRenderHandler(mGamePlay);

		mGamePlay.setGameScene(mScene);

		mScene.setGamePlay(mGamePlay);
	}
	
	@Override
	public String getName() {
		return "\u0420\ufffd\u0420\u0456\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u2116 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem mi = menu.add(0, 1, 0, R.string.act_game_coins);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The coins layout inflated in onCreate becomes the action view, so onCoinsChange can
		// update mCoinsView inside it.
		mi.setActionView(mCoinsLayout);
		
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CATEGORY_ID, mCategoryId);
		// mGamePlay is still null if state is saved before loading ends; onCreate then finishes on
		// recreation.
		outState.putParcelable(KEY_GAMEPLAY, mGamePlay);
	}
	
	@Override
	public void onDestroy() {
		// Releases the GamePlay, the ad view and the scene; a NullPointerException from any of
		// these calls is caught, so super.onDestroy still runs.
		try{
			mGamePlay.destroy();
			mAdView.destroy();
			mScene.clean();
			mScene = null;
			mAdView = null;
		}catch(NullPointerException n){
		}
		super.onDestroy();
	}
	
	@Override
	public void onLevelComplete(int coins) {
		Intent result = new Intent();
		Level level = mGamePlay.getCurrentLevel();
		// The caller reads this info back from the result under EXTRA_RESULT_COMPLETE_INFO.
		CompleteInfo ci = new CompleteInfo(
				level.getLevelity(),
				mGamePlay.getImagesOpen(),
				mCategoryId,
				coins,
				level.getKeyword());
		result.putExtra(EXTRA_RESULT_COMPLETE_INFO, ci);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public void onCoinsChange(int newValue) {
		mCoinsView.setText(String.valueOf(newValue));
	}
	
	@Override
	protected void onCoinsUpdates(int newValue) {
		// Coin updates from the base class use the same display path as GamePlay's own coin
		// changes.
		onCoinsChange(newValue);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open help popup and consumes the key; only when no popup is open
		// does the default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mHelpWnd != null) {
				mHelpWnd.dismiss();
				mHelpWnd = null;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActionHelp() {
		final View parent = findViewById(android.R.id.content);
		View layout = getLayoutInflater().inflate(R.layout.activity_game_help, null);
		TextView tv = (TextView) layout.findViewById(R.id.activity_game_help_priceForShowOneLetter);
		// The prices shown come from GamePlay's constants, so the popup text matches what the hint
		// actions use.
		tv.setText(String.valueOf(GamePlay.PRICE_FOR_SHOW_ONE_LETTER));
		tv = (TextView) layout.findViewById(R.id.activity_game_help_priceForRemoveLetters);
		tv.setText(String.valueOf(GamePlay.PRICE_FOR_REMOVE_LETTERS));
		tv = (TextView) layout.findViewById(R.id.activity_game_help_priceForSkipLevel);
		tv.setText(String.valueOf(GamePlay.PRICE_FOR_SKIP_LEVEL));

		// The popup is sized from the measured content view. For an 800x480 parent: 800 - 800/20 =
		// 760 wide and 480 - 480/10 = 432 high, centred and shifted 40 px down.
		int p_width = parent.getMeasuredWidth();
		int p_height = parent.getMeasuredHeight();

		int width = p_width / 20;
		int height = p_height / 10;
		// The popup is created non-focusable, so key events still reach this activity; that is why
		// onKeyDown closes the popup through mHelpWnd.
		final PopupWindow popupWindow = new PopupWindow(layout, p_width - width, p_height - height, false);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setClippingEnabled(true);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 40);

		// Every button first dismisses the popup and clears mHelpWnd. Each of the three paid hints
		// opens the buy dialog when GamePlay returns false, "get more coins" always opens it, and
		// close does nothing more.
		OnClickListener ocl = new OnClickListener() {
			public void onClick(View view) {
				popupWindow.dismiss();
				mHelpWnd = null;
				
				boolean showBuyScreen = false;
				
				switch (view.getId()) {
				case R.id.activity_game_buttonShowOneLetter:
					if (mGamePlay.showOneLetter()) {
						showBuyScreen = false;
					} else {
						showBuyScreen = true;
					}
					break;
					
				case R.id.activity_game_buttonRemoveLetters:
					if (mGamePlay.removeLetters()) {
						showBuyScreen = false;
					} else {
						showBuyScreen = true;
					}
					break;
					
				case R.id.activity_game_buttonSkipLevel:
					if (mGamePlay.skipLevel()) {
						showBuyScreen = false;
					} else {
						showBuyScreen = true;
					}
					break;
					
				case R.id.activity_game_buttonAskOnFacebook:
					postOnFacebook();
					break;
					
				case R.id.activity_game_buttonAskOnTwitter:
					postOnTwitter();
					break;
					
				case R.id.activity_game_buttonGetMoreCoins:
					showBuyScreen = true;
					break;
					
				case R.id.activity_game_buttonClose:
					break;
					
				default:
					break;
				}
				
				if (showBuyScreen) {
					showBuyDialog();
				}
			}
		};
		
		layout.findViewById(R.id.activity_game_buttonShowOneLetter).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonRemoveLetters).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonSkipLevel).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonAskOnFacebook).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonAskOnTwitter).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonGetMoreCoins).setOnClickListener(ocl);
		layout.findViewById(R.id.activity_game_buttonClose).setOnClickListener(ocl);
		// mHelpWnd is set once the popup is showing, so the back key can close it.
		mHelpWnd = popupWindow;		
	}

	@Override
	public void onActionSol() {
		// The quick hint action spends on one letter directly and uses the same buy-dialog
		// fallback as the help popup.
		if (!mGamePlay.showOneLetter()) {
			showBuyDialog();
		}
	}
	
	@Override
	public void onPreviewImage(Bitmap image) {
		final View parent = findViewById(android.R.id.content);
		View layout = getLayoutInflater().inflate(R.layout.activity_game_preview, null);
		int p_width = parent.getMeasuredWidth();
		int p_height = parent.getMeasuredHeight();
		// This popup fills the content view and is focusable; a tap anywhere on its layout
		// dismisses it.
		final PopupWindow popupWindow = new PopupWindow(layout, p_width, p_height, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		
		ImageView iv = (ImageView) layout.findViewById(R.id.activity_game_preview_image);
		iv.setImageBitmap(image);
		
		layout.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
                popupWindow.dismiss();
            }
		});
	}
	
	private void postOnFacebook() {
		// The session is made active so that onActivityResult can forward the login result to it.
		Session s = new Session.Builder(this).setApplicationId(getString(R.string.app_facebook_id)).build();
		Session.setActiveSession(s);
		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setCallback(new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Once the session is open, the user is fetched; only then is the scene grabbed,
				// PNG-encoded and posted to me/photos.
				if (session.isOpened()) {
					Request.GraphUserCallback callback = new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser me, Response response) {
							if (me != null) {
	                            Request.Callback rcb = new Request.Callback() {
	        						@Override
									public void onCompleted(Response resp) {
	                                	GraphObject graphObject = resp.getGraphObject();
	                                	String imgid = graphObject == null ? null : graphObject.getInnerJSONObject().optString("id", null);
	                                	// The toast appears only when the response carries a photo
	                                	// id; a failed post shows nothing.
	                                	if (imgid != null) {
	                                		Toast.makeText(GameActivity.this, R.string.act_game_post_was_send_to_facebook, Toast.LENGTH_LONG).show();
	                                	}
									}
								};
		    					Bitmap b = mScene.grabScene();
	    	                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    	                    b.compress(CompressFormat.PNG, 100, bs);
	    	                    // The bitmap is recycled right after encoding, because only its
	    	                    // bytes are sent.
	    	                    b.recycle();
	    	                    Bundle params = new Bundle();
	    	                    params.putString("message", getString(R.string.act_game_post_to_facebook_message));
	    	                    params.putString("filename", "Four Pic");
	    	                    params.putByteArray("image", bs.toByteArray());
	    	                    params.putString("caption", getString(R.string.act_game_post_to_facebook_caption));
	    	                    Request fr = new Request(session, "me/photos", params, HttpMethod.POST, rcb);
	    	                    new RequestAsyncTask(fr).execute();
	    					}
						}
					};
					Request.executeMeRequestAsync(session, callback);
				}
			}
		});
		// Publishing permission is requested together with opening, so the photo post can go out
		// on this same session.
		request.setPermissions("publish_stream");
		s.openForPublish(request);
	}

	private void postOnTwitter() {
	    // The grabbed scene bitmap and the message text are passed to TwitterSharing, which shares
	    // them.
	    Bitmap bitmap = mScene.grabScene();
	    TwitterSharing twitter = new TwitterSharing(this, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        twitter.shareToTwitter(
                getString(R.string.act_game_post_to_twitter_message),
                bitmap);
	}
	
	private void postOnVk() {
		mScene.grabScene();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   try{
		// Forwards results to the active Facebook session so that the openForPublish login can
		// finish; the NullPointerException raised when no session exists is caught.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	   }catch(NullPointerException n){
	   }
	}
}
