package com.gallavio.android.cast;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Cast;

/**
 * The media controls of a cast route dialog: the picture, title and subtitle of the media being
 * cast and a play/pause button. The helper follows the cast session while the dialog is shown and
 * asks the dialog to refresh the controls whenever the remote player changes.
 *
 * @param <T> the dialog
 */
public class CastControllerDialogHelper<T extends Dialog & RouteControllerDialogInterface>
        implements Cast.CastListener {

    private final T dialog;

    private View controls;
    private ImageView thumbnail;
    private TextView title;
    private TextView subtitle;
    private ImageView playPause;
    private ProgressBar buffering;

    public CastControllerDialogHelper(T dialog) {
        this.dialog = dialog;
    }

    /**
     * Builds the controls and starts following the cast session.
     */
    public void onCreate(Context context) {
        controls = LayoutInflater.from(context).inflate(R.layout.vw_cast_controls, null);
        thumbnail = (ImageView) controls.findViewById(R.id.cast_controls_thumbnail);
        title = (TextView) controls.findViewById(R.id.cast_controls_title);
        subtitle = (TextView) controls.findViewById(R.id.cast_controls_subtitle);
        playPause = (ImageView) controls.findViewById(R.id.cast_controls_playpause);
        buffering = (ProgressBar) controls.findViewById(R.id.cast_controls_buffering);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getCastController().togglePlayback();
            }
        });
        dialog.getCastController().addCastListener(this);
        refresh();
    }

    /**
     * Stops following the cast session.
     */
    public void onStop() {
        dialog.getCastController().removeCastListener(this);
    }

    /**
     * @return the view with the controls
     */
    public View getMediaControlView() {
        return controls;
    }

    /**
     * Nothing is being cast: the controls are hidden.
     */
    public void onNullMetadata() {
        controls.setVisibility(View.GONE);
    }

    /**
     * Media is being cast but its details are not known yet: the controls show the placeholder
     * of its type and no texts.
     */
    public void onNoMediaInfo() {
        controls.setVisibility(View.VISIBLE);
        title.setText(null);
        subtitle.setText(null);
        int placeholder = dialog.getCorrectPlaceholderByType(dialog.getCastController().getMediaType());
        if (placeholder > 0) {
            thumbnail.setImageResource(placeholder);
        } else {
            thumbnail.setImageDrawable(null);
        }
    }

    /**
     * Shows the details of the media being cast; a null picture keeps the placeholder.
     */
    public void setMetadata(String titleText, String subtitleText, Uri picture) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        if (picture != null) {
            Glide.with(thumbnail).load(picture).into(thumbnail);
        }
    }

    public void onPlaying() {
        showButton(R.drawable.openitem_btnpause);
    }

    public void onPaused() {
        showButton(R.drawable.play);
    }

    public void onBuffering() {
        playPause.setVisibility(View.GONE);
        buffering.setVisibility(View.VISIBLE);
    }

    public void onIdle() {
        showButton(R.drawable.play);
    }

    /**
     * The media has played to its end, so it cannot be resumed.
     */
    public void onFinished() {
        playPause.setVisibility(View.GONE);
    }

    /**
     * The player state is not known: no button is shown.
     */
    public void onPlayStateDefault() {
        playPause.setVisibility(View.GONE);
        buffering.setVisibility(View.GONE);
    }

    private void showButton(int drawable) {
        buffering.setVisibility(View.GONE);
        playPause.setImageResource(drawable);
        playPause.setVisibility(View.VISIBLE);
    }

    private void refresh() {
        controls.post(new Runnable() {
            @Override
            public void run() {
                dialog.updateMetadata();
                dialog.updatePlayPauseState(dialog.getCastController().getPlayerState());
            }
        });
    }

    @Override
    public void onCastResult(boolean succeed) {
        refresh();
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        refresh();
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        refresh();
    }

    @Override
    public void onDisconnect() {
        controls.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }
}
