/*
 * Question screen for starting music playback: play all tracks, play only local tracks, or play
 * nothing. At creation it takes the music plugin's item player and reads its current Playback to
 * fill and show the buttons. Every button sets a playback mode on that Playback and then closes
 * the screen. Choosing nothing, or pressing back, resets the mode to UNDEFINED; choosing nothing
 * also reopens the item screen for the plugin.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * This activity is opened when the user asks for a playback, but some tracks
 * are not in the device. It asks:
 * - play all (including the undownloaded tracks)
 * - play only the local tracks
 */
public class TrackPlaybackQuestion
    extends BasicFragmentActivity
    implements View.OnClickListener, Screen
{
    /**
     * The display manager, plugin and player are fetched once in onCreate and reused by the click
     * and back handlers.
     */
    private DisplayManager dm;
    private SourcePlugin sourcePlugin;
    private ItemPlayer player;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer appInitializer = AppInitializer.i(this);
        dm = appInitializer.getDisplayManager();
        // The plugin is always the music one, whatever screen opened this question.
        sourcePlugin = appInitializer.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
        player = sourcePlugin.getItemPlayer();
        Playback playback = player.getPlayback();

        playback.size();

        setContentView(R.layout.acttrackplaybackquestion);

        Button playAll = (Button) findViewById(R.id.btnPlayAll);
        Button playLocalOnly = (Button) findViewById(R.id.btnPlayLocalOnly);

        String playAllText = playAll.getText().toString();
        playAll.setText(playAllText);

        // Replace the ${N} placeholder with the number of local tracks
        if (playLocalOnly.getText().toString().contains("${N}")) {
            // The count is taken only when the placeholder is present. For example, "Play ${N}
            // local tracks" with 3 local items becomes "Play 3 local tracks".
            int localTracksCount = playback.countLocalItems();
            String playLocalText = playLocalOnly.getText().toString();
            playLocalText = playLocalText.replace("${N}", String.valueOf(localTracksCount));
            playLocalOnly.setText(playLocalText);
        }
        // The local-only choice is offered only when at least one item is local.
        if (!playback.hasAtLeastOneLocalItem()) {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.VISIBLE);
        }

        Button btnPlayAll = (Button) findViewById(R.id.btnPlayAll);
        btnPlayAll.setOnClickListener(this);
        Button btnPlayLocalOnly = (Button) findViewById(R.id.btnPlayLocalOnly);
        btnPlayLocalOnly.setOnClickListener(this);
        Button btnPlayNothing = (Button) findViewById(R.id.btnPlayNothing);
        btnPlayNothing.setOnClickListener(this);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }

    @Override
    public void onClick(View theButton) {
        // Listeners are set only on these three buttons, and finish() runs after every branch, so
        // any choice closes the question.
        switch (theButton.getId()) {
            case R.id.btnPlayAll: {
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
                break;
            }
            case R.id.btnPlayLocalOnly: {
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_ONLY);
                break;
            }
            case R.id.btnPlayNothing: {
                // Reset the playback mode
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
                // The mode is reset before the item screen is shown again, so that screen starts
                // without a chosen mode.
                openCorrectTrack();
                break;
            }
        }
        finish();
    }
    
    private void openCorrectTrack() {
        ItemPlayer musicPlayer = sourcePlugin.getItemPlayer();
        // The item screen is shown only when the plugin still has a player with a playback.
        if(musicPlayer != null && musicPlayer.getPlayback() != null) {
            dm.showScreen(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, sourcePlugin);
        }
    }

    @Override
    public void onBackPressed() {
        // The mode is reset after the default back handling, in the same call, so leaving by back
        // never keeps an earlier mode choice.
        super.onBackPressed();
        // Reset the playback mode
        player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
    }
}
