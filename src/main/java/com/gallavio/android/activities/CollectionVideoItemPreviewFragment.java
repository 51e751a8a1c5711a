/*
 * Shows a video item page with a play button that hands the video to an external player. The
 * button starts a MetadataItemBindAsyncTask that delivers the item's metadata to
 * play(MetadataItem). Playback then runs under bandwidth-saver control, picks the transcoded
 * playback URL when one is available and otherwise the original remote URL with an inferred MIME
 * type, and opens that URL with an ACTION_VIEW intent.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.VideoMetadataItem;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

public class CollectionVideoItemPreviewFragment extends CollectionItemPreviewFragment {

    private MetadataItemBindAsyncTask videoPlayAsyncTask;
    private ImageView buttonPlay;

    @Override
    public boolean getIsZoomable() {
        return false;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub viewStub = (ViewStub) view.findViewById(R.id.stub_videoicon);
        // The stub is inflated into each newly created view, adding the play icon on top of the
        // base preview layout.
        View videoIcon = viewStub.inflate();
        videoIcon.setVisibility(View.VISIBLE);

        buttonPlay = (ImageView) videoIcon.findViewById(R.id.openitem_btnplay);
        // If the inflated layout has no button, the page has no way to start playback.
        if(buttonPlay!=null) {
            buttonPlay.setVisibility(View.VISIBLE);
            buttonPlay.setOnClickListener(v -> play());
        }
        return view;
    }

    private void play() {
        // Each tap replaces the running lookup, so repeated taps lead to at most one pending
        // playback.
        if(videoPlayAsyncTask != null) {
            videoPlayAsyncTask.cancel(true);
        }
        videoPlayAsyncTask = new MetadataItemBindAsyncTask(this::play, getItemLoadingProgressBar());
        videoPlayAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayAsyncTask != null) {
            videoPlayAsyncTask.cancel(true);
        }
    }

    @UiThread
    private void play(final MetadataItem metadataItem) {
        BandwidthSaverController bandwidthSaverController =
            Controller.getInstance().getBandwidthSaverController();
        // transfersItemsBiggerThan returns true for any limit, so the bandwidth saver treats video
        // playback as a large transfer whatever its size.
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(
            (Screen) getContainerUiScreen(),
            new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsCheckWasNeeded) {
                    playAfterBandwidthSaverChech(metadataItem);
                }

                @Override
                public boolean transfersItemsBiggerThan(long maxItemSize) {
                    return true;
                }
            }, true, false, false);
    }

    private void playAfterBandwidthSaverChech(MetadataItem metadataItem) {
        // Items that are not VideoMetadataItem are ignored without any feedback.
        if (metadataItem instanceof VideoMetadataItem) {
            VideoMetadataItem videoMetadataItem = (VideoMetadataItem) metadataItem;
            String remoteUrl            = videoMetadataItem.getRemoteUrl();
            String playbackUrl          = videoMetadataItem.getPlaybackUrl();
            String playbackMimeType     = videoMetadataItem.getPlaybackMimeType();
            String xCodingStatus        = videoMetadataItem.getTranscodingStatus();
            TranscodedVersion transcodedVersion =
                new TranscodedVersion(playbackUrl, playbackMimeType, xCodingStatus);
            // TranscodedVersion decides availability from the playback URL, its type and the
            // transcoding status; otherwise the original remote file is opened with a guessed
            // type.
            if (transcodedVersion.isAvailable()){
                play(playbackUrl, playbackMimeType);
            } else {
                play(remoteUrl, inferMimeType((VideoMetadataItem) metadataItem));
            }
        }
    }

    private void play(String url, String mimeType) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(StringUtil.isNotNullNorEmpty(mimeType)){
            intent.setDataAndType(uri, mimeType);
        } else{
            intent.setData(uri);
        }

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null context and a missing app for the type both end in the catch, which shows the
        // error toast instead of failing.
        try{
            getContext().startActivity(intent);
        }catch (Throwable e) {
            showUnplayableMessage();
        }
    }

    private String inferMimeType(VideoMetadataItem metadataItem) {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        String mimeTypeInferred =
            mimeTypeMap.getMimeTypeFromExtension(
                mimeTypeMap.getFileExtensionFromUrl(metadataItem.getRemoteUrl())
            );
        // Only a null result falls back to "video/mp4": a remote URL whose extension the map knows
        // keeps that type, and an unknown extension gets the default.
        if (mimeTypeInferred == null){
            mimeTypeInferred = "video/mp4";
        }
        return mimeTypeInferred;
    }

    private void showUnplayableMessage() {
        ToastUtils.showToastMessageForLocalizationKey("collection_video_play_error");
    }
}
