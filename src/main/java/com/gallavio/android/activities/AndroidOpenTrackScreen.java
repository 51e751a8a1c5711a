/*
 * Android activity that shows a single audio track: its artwork with a tinted colour layer, a play
 * control and an equalizer icon, a list of label/value detail rows and an optional status row. An
 * integer icon type passed to showPlayControl picks the play drawable and the equalizer state, and
 * the equalizer keeps that type in its tag so it can be re-applied when window focus changes.
 * Horizontal flings move to the next or previous track. A favourite toggle updates the controller
 * and menu at once, but the write through FavoriteHelper is a delayed runnable stored per item id
 * in mPostedTasksMap. That runnable is flushed early on pause, or when moving away from the track.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

	private static final String TAG_LOG = AndroidOpenTrackScreen.class.getSimpleName();
	
	/**
	 * Artwork view returned by getImageAsView; setColorAsImage tints a layer of its background.
	 */
	private ImageView roundedImageView;
	/**
	 * Its tag holds the last icon type given to setEqualizerIcon, and onWindowFocusChanged replays
	 * it from there.
	 */
	private ImageView equalizer;

	private Handler mItemUpdateHandler;
	/**
	 * Pending favourite writes keyed by item id, with at most one per id; each runnable removes
	 * its own entry when it runs.
	 */
	private Map<Long, Runnable> mPostedTasksMap;

	private View statusView;
	
	@Override
	protected void requestWindowFeatures() {
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before anything can toggle a favourite; the Handler binds to the looper of the
		// thread running onCreate, so delayed writes run on that thread.
		mPostedTasksMap = new HashMap<Long, Runnable>();
		mItemUpdateHandler = new Handler();
		setCircularPlayback(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// needed cause of support action bar
				onBackPressed();
				break;
			case R.id.menuid_favorites:
			// Both menu items call the same toggle, so whichever one is visible flips the current
			// state.
			case R.id.menuid_non_favorites:
				onFavoritePressed();
				break;
			default:
				res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	protected void initUI(Configuration appConfig) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Initializing UI");
		}
		setContentView(R.layout.actopentrack);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		roundedImageView = (ImageView) findViewById(R.id.opentrack_imgpreview);

		progressBar =(ProgressBar) findViewById(R.id.opentrack_bar_progress);

		equalizer = (ImageView) findViewById(R.id.opentrack_imgequalizer);
		detailsName = (TextView) findViewById(R.id.opentrack_lblname);

		detailsContainer = (LinearLayout) findViewById(R.id.opentrack_layitemdetails);

		buttonPrevious = (ImageButton) findViewById(R.id.opentrack_btnprevious);

		buttonNext = (ImageButton) findViewById(R.id.opentrack_btnnext);


		layItemInfoPanel = (RelativeLayout) findViewById(R.id.opentrack_layinfopanel);

		playControlContainer = (RelativeLayout) findViewById(R.id.opentrack_layplay);
		playControl = (ImageView) findViewById(R.id.opentrack_btnplay);

		unplayableLabel = (TextView) findViewById(R.id.opentrack_lblunplayable);

		// Shown unconditionally once the views are bound.
		layItemInfoPanel.setVisibility(View.VISIBLE);
	}
	
	public void setColorAsImage(final int color) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Pasting color " + color);
		}
		// Requires the image view's background to be a LayerDrawable with an audio_color_indicator
		// layer, or the cast or the lookup fails inside the changer. SRC_IN paints the colour only
		// where that layer is opaque.
		runOnUiThread(new AndroidOpenItemScreen.ImageViewChanger() {
			@Override
			protected void changeImageView() throws OutOfMemoryError, Exception {
				((LayerDrawable) getImageAsView().getBackground()).findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		});
	}
	
	/**
	 * Shows the "play" control
	 * @param onPlayListener listener to be called when the play is triggered
	 * @param iconType the icon type to be shown
	 */
	public void showPlayControl(final OpenItemScreen.OnPlayListener onPlayListener, final int iconType) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "showPlayControl iconType="+iconType);
		}
		runOnUiThread(new Runnable() {

			public void run() {
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG_LOG, "Showing play control icontype = "+iconType);
				}
				// A null listener leaves any click listener set earlier in place.
				if (onPlayListener != null) {
					playControl.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (Log.isLoggable(Log.DEBUG)) {
								Log.debug(TAG_LOG, "Click on playcontrol button!");                    
							}
							onPlayListener.onPlay();
						}
					});
				}
				// The tag holds the last icon type applied. When it matches, the drawable, tag and
				// equalizer are left untouched, which avoids restarting their animations.
				if (playControl.getTag() != Integer.valueOf(iconType)) {
					playControl.setImageResource(getPlayControlDrawableId(iconType));
					playControl.setTag(iconType);
					setEqualizerIcon(iconType);
					// Only type 5 keeps any animation already running on the play control.
					if (iconType != 5) {
						playControl.clearAnimation();
					}
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG_LOG, "Set image resource");
					}
				} else {
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG_LOG, "No need to change image resource");                    
					}
				}
			}
		});
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "showPlayControl end");
		}
	}

	private void setEqualizerIcon(int iconType) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setEqualizerIcon " + iconType);
		}
		// Stored before the switch so a focus change can re-apply the same type, including the
		// default type that hides the view.
		equalizer.setTag(iconType);
		switch(iconType) {
			case 4:
			case 7: {
				equalizer.clearAnimation();
				equalizer.setBackgroundResource(android.R.color.transparent);
				// Types 4 and 7 start the frame animation; type 6 loads the same frames but stops
				// them, and type 5 uses a rotating spinner instead.
				equalizer.setImageResource((R.drawable.equalizer_animation));
				AnimationDrawable animation = (AnimationDrawable)equalizer.getDrawable();
				animation.start();
				equalizer.setVisibility(View.VISIBLE);
				break;
			}
			case 5: {
				equalizer.setBackgroundResource(android.R.color.transparent);
				equalizer.setImageResource(R.drawable.common_spinner_white_76);
				// The rotation already attached to the view is reused, and the animation resource
				// is loaded only when none is set.
				Animation rotation = equalizer.getAnimation();
				if (rotation == null) {
					rotation = AnimationUtils.loadAnimation(this, R.anim.spinning);
				}
				equalizer.setAnimation(rotation);
				equalizer.startAnimation(rotation);
				equalizer.setVisibility(View.VISIBLE);
				break;
			}
			case 6: {
				equalizer.clearAnimation();
				equalizer.setBackgroundResource(android.R.color.transparent);
				equalizer.setImageResource((R.drawable.equalizer_animation));
				AnimationDrawable animation = (AnimationDrawable)equalizer.getDrawable();
				animation.stop();
				equalizer.setVisibility(View.VISIBLE);
				break;
			}
			default:
			{
				equalizer.clearAnimation();
				// Any other type clears the animation and hides the equalizer, taking it out of
				// the layout.
				equalizer.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
     * Shows the details of the item
     */
    protected void setDetailsInternal(String name, Long size, Vector labels, Vector values, String exportedServicesLabel, String[] exportedServicesValues, boolean isCopyrighted) {
    	if(Log.isLoggable(Log.TRACE)) {
    		Log.trace(TAG_LOG, "setDetailsInternal " + name);
    	}
        if (detailsContainer == null) {
            Log.error(TAG_LOG, "Cannot set details: screen not initialized");            
        } else {
            detailsName.setText(name);

            // Clears every existing row, including a status row added earlier, before rebuilding
            // the list.
            detailsContainer.removeViews(0, detailsContainer.getChildCount());
            boolean firstShown = true;
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            //Do not display the data in the exportedServicesValues array!!
            for (int i=0;i<labels.size();++i) {
                String label = (String)labels.elementAt(i);
                String value = (String)values.elementAt(i);

                if (value != null && value.trim().length() != 0) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Setting "+ label +" to \""+ value+"\"");
                    }
                    View v = inflater.inflate(R.layout.vwopentrackdetail, null);

                    View shadivider = v.findViewById(R.id.opentrackdetail_shadivider);

                    TextView lblLabel = (TextView)v.findViewById(R.id.opentrackdetail_lblLabel);
                    TextView lblValue = (TextView)v.findViewById(R.id.opentrackdetail_lblValue);
                    // Tracks the first row actually shown rather than index 0. For example, if the
                    // first value is blank, the second label gets the hidden divider.
                    if (firstShown) {
                        // hide shadow for first row only
                        shadivider.setVisibility(View.GONE);
                        firstShown = false;
                    }

                    lblLabel.setText(label);
                    lblLabel.setTextColor(getResources().getColor(R.color.custom_music_text_key_color));
                    lblValue.setText(value);
                    lblValue.setTextColor(getResources().getColor(R.color.custom_music_text_value_color));

                    detailsContainer.addView(v);
                }
            }
            if (isCopyrighted) {
                String copyLabel = localization.getLanguage("open_item_copyrighted_label");
                String copyValue = localization.getLanguage("open_item_copyrighted_value");
            	View copyView = SourceHolderFragment.createCopyView(copyLabel, copyValue, getApplicationContext());
            	detailsContainer.addView(copyView);
            }
        }
    }
    
    protected int getPlayControlDrawableId(int iconType) {
    	// Types 4 and 5 show pause, 7 shows stop and every other type shows play.
    	switch(iconType) {
            case 4:
            case 5:
                return R.drawable.opentrack_btnpause;
            case 7: {
                return R.drawable.opentrack_btnstop;
            }
            default:
            {
                // Play icon
                return R.drawable.opentrack_btnplay;
            }
        }
    }

	@Override
	public void onWindowFocusChanged(boolean value) {
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onWindowFocusChanged "+value);
		}
		super.onWindowFocusChanged(value);
		// The tag is null until setEqualizerIcon has run once, and in that case nothing is
		// restored.
		Integer equalizerIconType = (Integer) equalizer.getTag();
		if (equalizerIconType != null) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Restoring equalizer icon of type "+equalizerIconType);
			}
			setEqualizerIcon(equalizerIconType);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one rather than the
		// launch intent.
		setIntent(intent);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		Playback p = refreshablePlugin.getItemPlayer().getPlayback();        
		if (p != null) {
			// When the player's playback is pending, the question screen is shown on each resume.
			if (p.getPlaybackMode() == Playback.PlaybackMode.PENDING) {
				controller.getDisplayManager().showScreen(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID, refreshablePlugin);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		if(menu.findItem(R.id.menuid_fragment_info) != null) {
			menu.findItem(R.id.menuid_fragment_info).setVisible(false);
		}
		if(menu.findItem(R.id.menuid_share) != null) {
			menu.findItem(R.id.menuid_share).setVisible(false);
		}
		// Runs every time the menu is prepared, including after invalidateOptionsMenu in
		// moveItemPlayer, so the favourite items follow the current track.
		setupFavoriteItemState();
		return result;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isFlinged = true;
        try {
            // Vertical drift beyond swipeMaxOffPath rejects the gesture and returns false.
            // Otherwise true is returned even if no horizontal condition matched.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                isFlinged = false;
            } else if(e1.getX() - e2.getX() > swipeMinDispace && Math.abs(velocityX) > swipeThresholdVelocity) {
                moveItemPlayer(1);
            } else if (e2.getX() - e1.getX() > swipeMinDispace && Math.abs(velocityX) > swipeThresholdVelocity) {
                moveItemPlayer(-1);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot detect fling", e);
        }
        return isFlinged;
	}

	@Override
    protected boolean isScreenPaged() {
        return false;
    }

    @Override
	public void onFileDeleted() {
        // Position of the deleted track, used below to pick the neighbouring row.
        int originalPosition = openItemScreenController.getCurrentPosition().getTrack();
        Long id = openItemScreenController.getId();
        CursorQueryResult cqr = (CursorQueryResult) mediaOrderedViewProvider.atItemId(id).provideQueryResult(getApplicationContext());
        // The deleted item counts as found when the cursor is no longer before its first row.
        boolean found = !cqr.getCursor().isBeforeFirst();

        if (!found && originalPosition <= cqr.getCursor().getCount()) {
            // When the old position equals the new row count, the deleted track was last. For
            // example, 5 rows remain with the old position at 5, so the cursor moves to row 4.
            if (originalPosition == cqr.getCursor().getCount()){
                cqr.getCursor().moveToPosition(originalPosition-1);
            } else {
                cqr.getCursor().moveToPosition(originalPosition);
            }
        }

        Cursor newCursor = cqr.getCursor();
        if (newCursor == null || newCursor.getCount() == 0) {
        	// No rows left means there is nothing to show, so the screen closes.
        	close();
        } else {
            newCursor.getPosition();
            openItemScreenController.setQueryResult(cqr);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The controller is re-attached on the UI thread after receiving the new query
                    // result.
                    openItemScreenController.attach();
                }
            });
        }
    }

	@Override
	public void setOpenItemState(OpenItemScreen.OpenItemState itemState) {
		super.setOpenItemState(itemState);

		String message = null;
		switch (itemState) {
			case UPLOADING:
				message = getString(R.string.open_item_infobar_uploading);
				break;
			case SAVING:
				message = getString(R.string.open_item_infobar_saving);
				break;
			case NEED_WIFI_TO_UPLOAD:
				message = getString(R.string.open_item_infobar_notuploaded_pendingwifi);
				break;
			case NEED_NETWORK_TO_UPLOAD:
				message = getString(R.string.open_item_infobar_notuploaded_pendingnetwork);
				break;
			case NOT_ENOUGH_SPACE:
				message = getString(R.string.open_item_infobar_quota_exceeded);
				break;
			case NOT_ENOUGH_SPACE_SUBS_ENABLED:
				message = getString(R.string.open_item_infobar_quota_exceeded_subscriptions_enabled);
				break;
			case REMOTE_ITEM:
				message = getString(R.string.open_item_infobar_not_saved_on_device);
				break;
			// This state and any state not listed leave the message null, which removes the status
			// row.
			case DEFAULT_STATE:
				message = null;
				break;
			default:
				break;
		}

		final String finalMessage = message;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The row update is posted to the UI thread because it changes views.
				updateStatusEntryViewMessage(finalMessage);
			}
		});
	}

	private void updateStatusEntryViewMessage(@Nullable String message) {
		// Removing first and then adding keeps at most one status row, always placed at the end of
		// the details list.
		removeStatusEntryView();

		if (message != null) {
			// statusView is set here, so the lookup below works on the new row.
			initAndAddStatusEntryView();

			TextView lblValue = (TextView) statusView.findViewById(R.id.opentrackdetail_lblValue);
			lblValue.setText(message);
		}
	}

	private void removeStatusEntryView() {
		if (statusView != null) {
			detailsContainer.removeView(statusView);
		}
	}

	private void initAndAddStatusEntryView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		statusView = inflater.inflate(R.layout.vwopentrackdetail, null);

		detailsContainer.addView(statusView);

		TextView lblLabel = (TextView) statusView.findViewById(R.id.opentrackdetail_lblLabel);
		lblLabel.setTextColor(getResources().getColor(R.color.custom_music_text_key_color));
		lblLabel.setText(Controller.getInstance().getLocalization().getLanguage("open_item_info"));

		TextView lblValue = (TextView) statusView.findViewById(R.id.opentrackdetail_lblValue);
		// Starts empty; the caller fills in the message right after.
		lblValue.setText("");
		lblValue.setTextColor(getResources().getColor(R.color.custom_music_text_value_color));
	}

	@Override
	protected View getImageAsView() {
		return roundedImageView;
	}

	@Override
	protected GallavioSubsamplingScaleImageView getZoomableImageView() {
		// This screen has no zoomable view and returns null.
		return null;
	}

	/**
	 * Moves into the fling next/back direction of playable item
	 * @param flingDirection -1 will iterate back, 1 will go to the next item
	 * @return true if moving is possible and current playable item location changed
	 */
	@Override
	protected boolean moveItemPlayer(int flingDirection) {
		// The pending sync for the track being left is flushed before super.moveItemPlayer changes
		// the current item, so the task reads that track's favorite state, not the new one's.
		long previousItemId = getOpenTrackScreenController().getCurrentItemLocation().getId();
		runUpdateTaskImmediately(previousItemId);
		boolean isItemChanged = super.moveItemPlayer(flingDirection);

		if (isItemChanged) {
			// Triggers onPrepareOptionsMenu, which loads the favourite state of the new track.
			invalidateOptionsMenu();
		}

		return isItemChanged;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Flushes only the current track's pending write; tracks left earlier were flushed in
		// moveItemPlayer.
		long id = getOpenTrackScreenController().getCurrentItemLocation().getId();
		runUpdateTaskImmediately(id);
	}

	/**
	 * Flushes a pending favorite sync for this id. The delayed callback is cancelled and the same
	 * runnable is run right away. Nothing happens when no task is pending for the id.
	 */
	private void runUpdateTaskImmediately(long id) {
		if (mPostedTasksMap.containsKey(id)) {
			Runnable task = mPostedTasksMap.get(id);
			mItemUpdateHandler.removeCallbacks(task);
			// Running the task removes its map entry, so a later toggle posts a fresh one.
			task.run();
		}
	}

	private void onFavoritePressed() {
		getOpenTrackScreenController().onFavoritePressed();

		// The menu reflects the toggle at once, while the stored write waits for the delayed task.
		invalidateFavoriteItem(getOpenTrackScreenController().isItemMarkedAsFavorite());

		final long id = getOpenTrackScreenController().getCurrentItemLocation().getId();
		postDelayedIsItemFavoriteCheck(id);
	}

	private void postDelayedIsItemFavoriteCheck(final long itemId) {
		// Repeated toggles within the delay post nothing new, and the task reads the controller
		// state only when it runs. For example, presses at 0 s, 1 s and 2 s post one task that
		// runs at 3 s and passes the state left by all three toggles.
		if (!mPostedTasksMap.containsKey(itemId)) {
			mPostedTasksMap.put(itemId, new Runnable() {
				@Override
				public void run() {
					FavoriteHelper.markItemAsFavoriteIfNeeded(
							itemId,
							refreshablePlugin,
							getOpenTrackScreenController().isItemMarkedAsFavorite());

					mPostedTasksMap.remove(itemId);
				}
			});

			mItemUpdateHandler.postDelayed(mPostedTasksMap.get(itemId), 3000L);
		}
	}

	private void invalidateFavoriteItem(boolean isItemFavorite) {
		if (menu != null) {
			MenuItem favoriteMenu = FavoriteHelper.getFavoriteMenuItem(menu, false);
			MenuItem nonFavoriteMenu = FavoriteHelper.getNonFavoriteMenuItem(menu, false);

			FavoriteHelper.setFavoriteMenuItemsVisibility(
					this, isItemFavorite, favoriteMenu, nonFavoriteMenu);
		}
	}

	private void setupFavoriteItemState() {
		long currentItemId = getOpenTrackScreenController().getCurrentItemLocation().getId();

		// Skipped while a write is pending, because the metadata table does not yet hold the
		// user's latest toggle, and syncing from it would undo that toggle.
		if (!mPostedTasksMap.containsKey(currentItemId)) {
			Tuple item = MediaMetadataUtils.retrieveItemTuple(currentItemId, refreshablePlugin.getMetadataTable());

			boolean isItemInDatabaseMarkedAsFavorite = MediaMetadataUtils.isFavorite(item);
			if (isItemInDatabaseMarkedAsFavorite != getOpenTrackScreenController().isItemMarkedAsFavorite()) {
				// onFavoritePressed acts as a toggle here, flipping the controller state once so
				// it matches the stored flag.
				getOpenTrackScreenController().onFavoritePressed();
			}

			invalidateFavoriteItem(isItemInDatabaseMarkedAsFavorite);
		}
	}

	private OpenTrackScreenController getOpenTrackScreenController() {
		// Assumes the inherited controller is an OpenTrackScreenController; any other type makes
		// the cast throw ClassCastException.
		return ((OpenTrackScreenController) openItemScreenController);
	}
}
