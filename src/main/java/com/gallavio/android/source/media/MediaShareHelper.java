/*
 * Turns an incoming share intent into calls on a FileCreatorAndSharer: each stream of a multi-item
 * send goes to share, and shared text goes to createFileAndShare together with a file name. The
 * helper holds only that target, and from builds a new one on each call.
 */
package com.gallavio.android.source.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.SpannableString;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;

public class MediaShareHelper {

    private static final String TAG_LOG = MediaShareHelper.class.getSimpleName();

    private final FileCreatorAndSharer fileCreatorAndSharer;

    private MediaShareHelper(@NonNull FileCreatorAndSharer fileCreatorAndSharer) {
        this.fileCreatorAndSharer = fileCreatorAndSharer;
    }

    public static MediaShareHelper from(@NonNull FileCreatorAndSharer fileCreatorAndSharer) {
        return new MediaShareHelper(fileCreatorAndSharer);
    }

    /**
     * When no file name is given, the text itself becomes the name. Only String or SpannableString
     * text is passed on; any other value shows the generic error through the Controller singleton
     * instead.
     */
    public void handleExtraTextIntent(@NonNull Intent intent, @NonNull String filename) {
        if (intent != null && intent.getExtras() != null) {
            // handling text shared from other applications to the digital life
            Object extraText = intent.getExtras().get(Intent.EXTRA_TEXT);
            if (extraText != null) {
                String msg = extraText.toString();
                if (StringUtil.isNullOrEmpty(filename)) {
                    filename = extraText.toString();
                }

                if ((extraText instanceof String) || (extraText instanceof SpannableString)) {
                    fileCreatorAndSharer.createFileAndShare(msg, filename);
                } else {
                    Log.trace(TAG_LOG, "EXTRA_TEXT shared not supported");
                    Controller.getInstance().getDisplayManager().showMessage(Controller.getInstance().getLocalization().getLanguage("share_error_generic_error"));
                }
            }
        }
    }

    public void handleSendMultiple(Intent intent) {
        if (intent != null) {
            ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList != null) {
                // Items are handed to share one by one in list order, skipping null entries, so
                // each one goes through its own source lookup and import.
                for (Parcelable parcel : uriList) {
                    Uri uri = (Uri) parcel;
                    if (uri != null) {
                        fileCreatorAndSharer.share(uri);
                    }
                }
            }
        }
    }
}
