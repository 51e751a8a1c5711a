/*
 * Turns a label member's profile picture into a square drawable, first from a local file cache and
 * then from the server. getProfilePicture concatenates two Maybes, so a cache hit is emitted first
 * and the server request still runs afterwards, meaning a caller can receive two drawables in
 * turn. A successful download is written back to the same cache file that the cache path reads, so
 * both paths agree on a per-user file under a dedicated subdirectory of the media cache directory.
 * All work runs on the IO scheduler.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.gallavio.client.entity.Member;
import com.gallavio.sapisync.sapi.IProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Handles operations about getting the Label member profile picture
 * from the server, eventually putting it into the cache
 */
public class LabelMemberProfilePictureManager {

    private static final String TAG_LOG = LabelMemberProfilePictureManager.class.getSimpleName();

    private static final String MEMBER_PICTURE_DIR = "membersPicture";

    private final IProfilePictureSapiManager profilePictureSapiManager;
    private final MediaUtils mediaUtils;

    public LabelMemberProfilePictureManager(IProfilePictureSapiManager profilePictureSapiManager, MediaUtils mediaUtils) {
        this.profilePictureSapiManager = profilePictureSapiManager;
        this.mediaUtils = mediaUtils;
    }

    public static LabelMemberProfilePictureManager getNewInstance() {
        return new LabelMemberProfilePictureManager(ProfilePictureSapiManager.getNewInstance(),
                Controller.getInstance().getMediaUtils());
    }


    /**
     * Emits zero, one or two drawables: the cached one if present, then the server one if the
     * download decodes. An error from the cache step ends the stream before the remote step is
     * subscribed.
     */
    public Flowable<Drawable> getProfilePicture(String labelId, Member member) {
        return Maybe.concat(getProfilePictureFromCache(member), getProfilePictureFromRemote(labelId, member))
                .subscribeOn(Schedulers.io());
    }

    private Maybe<Drawable> getProfilePictureFromCache(Member member) {
        Maybe<Drawable> maybe = Maybe.create(emitter -> {
            try {
                File cachedCover = getCachedFile(member);
                // A missing file or an undecodable file completes empty, so concat moves on to the
                // remote step.
                if (cachedCover.exists()) {
                    final Bitmap bitmapPicture = BitmapFactory.decodeFile(cachedCover.getPath());
                    if (bitmapPicture == null) {
                        emitter.onComplete();
                        return;
                    }
                    // Center-crops to the shorter side: a 400x300 bitmap becomes a 300x300
                    // thumbnail taken from its middle.
                    int size = Math.min(bitmapPicture.getWidth(), bitmapPicture.getHeight());

                    Drawable userImage = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmapPicture, size, size));
                    emitter.onSuccess(userImage);
                } else {
                    emitter.onComplete();
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error getting the profile picture from cache for a label member", ex);
                // Errors here include failure to create the cache directory thrown by
                // getCachedFile.
                emitter.onError(ex);
            }
        });
        return maybe.subscribeOn(Schedulers.io());
    }

    private Maybe<Drawable> getProfilePictureFromRemote(String labelId, Member member) {
        Maybe<Drawable> maybe = Maybe.create(emitter -> {
            try {
                Bitmap bitmapPicture = null;
                Drawable userImage = null;
                byte[] profilePicture = profilePictureSapiManager
                        .getLabelMemberProfilePicture(labelId, member.getUserId());
                // A null or zero-length response, or bytes that BitmapFactory cannot decode, leave
                // userImage null and complete the Maybe without a value.
                if (profilePicture != null && profilePicture.length > 0) {
                    bitmapPicture = BitmapFactory.decodeByteArray(profilePicture, 0, profilePicture.length);

                    if (bitmapPicture != null) {
                        int size = Math.min(bitmapPicture.getWidth(), bitmapPicture.getHeight());
                        userImage = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmapPicture, size, size));
                    }
                }
                if (userImage != null) {
                    emitter.onSuccess(userImage);

                    // Runs after the drawable has been emitted, on the same IO thread. It stores
                    // the full decoded bitmap, not the square crop, so the cache path crops it
                    // again on read.
                    saveProfilePictureIntoCache(bitmapPicture, member);
                } else {
                    emitter.onComplete();
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error getting the profile picture from server for a label member", ex);
                emitter.onError(ex);
            }
        });
        return maybe.subscribeOn(Schedulers.io());
    }

    /**
     * Never throws: every failure is logged and the write is dropped, so a bad cache never fails
     * the remote result.
     */
    private void saveProfilePictureIntoCache(Bitmap userImage, Member member) {
        try {
            File pictureFile = getCachedFile(member);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                // The file is always written as JPEG at quality 100, whatever format the server
                // sent.
                userImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", e);
                try {
                    if (null != fos) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", ex1);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", ex);
        }
    }

    private File getCachedFile(Member member) throws Exception {
        File cacheMemberDir = new File(mediaUtils.getCacheDirectory(), MEMBER_PICTURE_DIR);
        // Uses mkdir, not mkdirs, so the media cache directory itself must already exist.
        if (!cacheMemberDir.isDirectory() && !cacheMemberDir.mkdir()) {
            throw new Exception("Cannot create the cache directory where put the label members picture");
        }
        // The file name is the member's user id with no extension, so each member has exactly one
        // cache entry that each download overwrites.
        return new File(cacheMemberDir, member.getUserId());
    }
}
