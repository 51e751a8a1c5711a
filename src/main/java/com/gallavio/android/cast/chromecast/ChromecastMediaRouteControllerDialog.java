/*
 * Extends the media-route controller dialog so it shows Chromecast playback, handing view building
 * and every display change to a CastControllerDialogHelper. Metadata and player state are read
 * from the ChromecastController singleton each time they are needed. updateMetadata passes title,
 * subtitle and first image URL to the helper, and updatePlayPauseState maps each MediaStatus
 * player state to one helper callback. The helper is created and its onCreate run inside the
 * constructor, so it is ready before the framework calls onCreateMediaControlView. onStop tells
 * the helper before the superclass stops.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.view.View;

import com.gallavio.android.cast.CastControllerDialogHelper;
import com.gallavio.android.cast.RouteControllerDialogInterface;
import com.gallavio.androidsync.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;

/**
 * Controller that provide view with interactive Chromecast controls in it, in particular implements, presentation of thumbnail
 * (album art), title, subtitle(aka Artist/Album) and actual view with controls(aka RemoteMediaPlayer - as a
 * provider of the data to present.
 */
public class ChromecastMediaRouteControllerDialog extends MediaRouteControllerDialog implements RouteControllerDialogInterface {

    private static final String TAG_LOG = ChromecastMediaRouteControllerDialog.class.getSimpleName();

    private final CastControllerDialogHelper<ChromecastMediaRouteControllerDialog> helper;
    private RemoteMediaPlayer mediaPlayer;

    public ChromecastMediaRouteControllerDialog(Context context) {
        super(context, R.style.chromecast_casting_dialog);
        this.helper = new CastControllerDialogHelper<>(this);
        helper.onCreate(context);
    }

    /**
     * get Chromecast controller instance
     */
    @Override
    public ChromecastController getCastController() {
        ChromecastController cc = ChromecastController.getInstance();
        return cc;
    }

    @Override
    protected void onStop() {
        helper.onStop();
        super.onStop();
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) { //view to show controls in
        View controls = helper.getMediaControlView();
        return controls;
    }

    /**
     * method to update presents of metadata
     */
    @Override
    public void updateMetadata() {
        MediaInfo info = getCastController().getRemoteMediaPlayerInfo();

        // With no MediaInfo the helper gets only onNullMetadata. Otherwise onNoMediaInfo is always
        // called first, and setMetadata follows only when the MediaInfo carries metadata.
        if (info == null) {
            helper.onNullMetadata();
        } else {
            helper.onNoMediaInfo();

            if (info.getMetadata() != null) {
                MediaMetadata mm = info.getMetadata();
                String title =  mm.getString(MediaMetadata.KEY_TITLE);
                String subtitle = mm.getString(MediaMetadata.KEY_SUBTITLE);
                // Only the first image is used. With no images the helper receives a null uri
                // alongside the title and subtitle.
                Uri uri = mm.hasImages() ? mm.getImages().get(0).getUrl() : null;

                helper.setMetadata(title, subtitle, uri);
            }
        }
    }

    //update play/pause/buffering/other states
    @Override
    public void updatePlayPauseState(int playState) {

        switch (playState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                helper.onPlaying();
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                helper.onPaused();
                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:
                helper.onBuffering();
                break;

            case MediaStatus.PLAYER_STATE_IDLE:
                helper.onIdle();
                // The mediaPlayer field is refreshed only here, on the idle state.
                mediaPlayer = getCastController().getmRemoteMediaPlayer();
                // onFinished follows onIdle only when a remote player with a status exists, the
                // controller still reports idle, and the idle reason is finished. Any other idle
                // reason gets onIdle alone.
                if (mediaPlayer != null && mediaPlayer.getMediaStatus() != null &&
                        getCastController().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                        && mediaPlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {

                    helper.onFinished();
                }
                break;

            // Any state value not matched above, such as an unknown one, goes to
            // onPlayStateDefault.
            default:
                helper.onPlayStateDefault();
                break;
        }
    }

    @Override
    public int getCorrectPlaceholderByType(int type) {
        // Type 1 maps to the video placeholder drawable, type 4 to 0, and every other type to -1.
        if (type == 1) {
            return R.drawable.common_imgvideo;
        } else if (type == 4) {
            return 0;
        } else {
            return -1;
        }
    }
}
