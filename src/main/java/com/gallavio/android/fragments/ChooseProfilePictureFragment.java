package com.gallavio.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows the profile picture and opens the picker screen. It previews and uploads the chosen file,
 * and refreshes whenever a ProfileUpdatedMessage arrives while its view exists.
 */
public class ChooseProfilePictureFragment extends Fragment implements TaskListener, BusMessageHandler {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int CHOOSE_PICTURE_PROFILE_RESULT = 11;

    private static final String TAG_LOG = ChooseProfilePictureFragment.class.getSimpleName();

    private ImageView choosePic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.frachooseprofilepicture, container, false);

        choosePic = (ImageView) view.findViewById(R.id.account_imageview);

        updateProfilePictureView();

        // Balanced by the unregister in onDestroyView, so the ImageView is never updated after its
        // view is gone.
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        choosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChoosePictureProfileScreen();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        super.onDestroyView();
    }

    private void updateProfilePictureView() {
        // An empty result falls back to the large placeholder, and delivery is moved to the main
        // thread because the subscriber touches the ImageView.
        Maybe<Drawable> maybe = new ProfileHelper().getProfilePicture()
                .switchIfEmpty(Maybe.just(getResources().getDrawable(R.drawable.image_account_placeholder_large)))
                .observeOn(AndroidSchedulers.mainThread());
        // An error also shows the placeholder, so the image is never left blank.
        maybe.subscribe(choosePic::setImageDrawable,
                throwable -> choosePic.setImageResource(R.drawable.image_account_placeholder_large));
    }

    public void openChoosePictureProfileScreen() {
        // When the connectivity check returns false, no picker is launched.
        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getActivity(),
                Controller.getInstance().getLocalization().getLanguage("no_connection_toast"))) {
            Intent intent = new Intent(getActivity().getApplicationContext(), AndroidEditPictureAccountScreen.class);
            startActivityForResult(intent, CHOOSE_PICTURE_PROFILE_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code is accepted as long as data is present; a missing or empty extra leaves
        // everything unchanged.
        if (requestCode == CHOOSE_PICTURE_PROFILE_RESULT && data != null) {
            String imageUrlPictureProfile = data.getStringExtra("picture_selected_ok");
            if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
                if (imageUrlPictureProfile.startsWith("file://")) {
                    imageUrlPictureProfile = imageUrlPictureProfile.substring(7);
                }
                // The preview is shown before the upload is scheduled, and stays until a later
                // refresh replaces it.
                setPictureProfile(imageUrlPictureProfile);

                try {
                    File file = new File(imageUrlPictureProfile);
                    if (file.exists()) {
                        Controller controller = Controller.getInstance();
                        ProfileHelper.UploadProfilePictureTask uploadProfilePictureTask = new ProfileHelper.UploadProfilePictureTask(file);
                        uploadProfilePictureTask.setTaskListener(this);
                        // The upload runs on the controller's network executor, and this fragment
                        // receives its start, completion and failure callbacks.
                        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(uploadProfilePictureTask, 20, 10);
                        controller.getMonitor().sendEvent(MonitorReporterUtils.Event.SELECT_PROFILE_PHOTO.toString());
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error decoding file " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public void setPictureProfile(String imageUrl) {
        Bitmap cachedImage = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The prefix is stripped again here so callers may pass either a plain path or a file
            // URL.
            String s = imageUrl.startsWith("file://") ? imageUrl.substring(7) : imageUrl;

            File file = new File(s);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    Bitmap bitmapPictureProfile = BitmapFactory.decodeStream(inputStream, null, options);
                    if (bitmapPictureProfile != null) {
                        // The shorter side sets the square size: a 1200x800 bitmap gives l = 800,
                        // and extractThumbnail centre-crops it to 800x800.
                        int l = Math.min(bitmapPictureProfile.getWidth(), bitmapPictureProfile.getHeight());
                        cachedImage = ThumbnailUtils.extractThumbnail(bitmapPictureProfile, l, l);
                    }
                } catch (IOException e) {
                    // A read failure is only logged at debug level; cachedImage stays null and the
                    // current image is kept.
                    Log.debug(TAG_LOG, "Error decode stream to bitmap.");
                }

                if (cachedImage != null) {
                    setPictureProfile(cachedImage);
                }
            }
        }
    }

    private void setPictureProfile(final Drawable pictureDrawable) {
        // Posted to the UI thread because the image may be set from a caller running on another
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pictureDrawable != null) {
                    choosePic.setImageDrawable(pictureDrawable);
                }
            }
        });
    }

    private void setPictureProfile(Bitmap picture) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), picture);
        setPictureProfile(bitmapDrawable);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Only profile updates trigger a reload; other bus messages are ignored.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            updateProfilePictureView();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    @Override
    public void onTaskStarted() {
        Log.debug(TAG_LOG, "upload picture started");
    }

    @Override
    public void onTaskCompleted(Result result) {
        Log.debug(TAG_LOG, "upload picture completed");
    }

    @Override
    public void onTaskFailed() {
        // After the error message, the picture is reloaded so the failed local preview gives way
        // to whatever ProfileHelper reports.
        Controller.getInstance().getDisplayManager().showMessage((Screen) getActivity(),
                Controller.getInstance().getLocalization().getLanguage("error_updating_profile_picture_error"));
        updateProfilePictureView();
    }
}
