/*
 * Base class for a cast session: subclasses implement discovery, playback control and casting of a
 * tuple item. It holds platform player-state codes, a listener list that report methods fan
 * results out to, and bus messages for showing or hiding the crouton bar and for disconnecting. It
 * also decides whether an item's content is uploaded enough to be cast.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class Cast {

    /**
     * Each state code starts at -1 as an unset marker and keeps it until the matching setter is
     * called.
     */
    public int playerStatePlaying = -1;
    public int playerStatePaused = -1;
    public int playerStateIdle = -1;
    public int playerStateBuffering = -1;
    public int idleReasonFinished = -1;

    /**
     * Plain list: duplicates are accepted by addCastListener, and removeCastListener drops only
     * the first occurrence.
     */
    private List<CastListener> castListeners = new ArrayList<>();

    public void setIdleReasonFinished(int idleReasonFinished) {
        this.idleReasonFinished = idleReasonFinished;
    }

    public void setPlayerStateBuffering(int playerStateBuffering) {
        this.playerStateBuffering = playerStateBuffering;
    }

    public void setPlayerStateIdle(int playerStateIdle) {
        this.playerStateIdle = playerStateIdle;
    }

    public void setPlayerStatePaused(int playerStatePaused) {
        this.playerStatePaused = playerStatePaused;
    }

    public void setPlayerStatePlaying(int playerStatePlaying) {
        this.playerStatePlaying = playerStatePlaying;
    }

    public int getPlayerStatePlaying() {
        return playerStatePlaying;
    }

    public int getPlayerStatePaused() {
        return playerStatePaused;
    }

    public int getPlayerStateIdle() {
        return playerStateIdle;
    }

    public int getPlayerStateBuffering() {
        return playerStateBuffering;
    }

    public int getIdleReasonFinished() {
        return idleReasonFinished;
    }


    public abstract String id();
    public abstract int getPlayerState();
    public abstract int getIdleStatus();
    public abstract void startMediaDiscovery();
    public abstract void stopCast();
    public abstract void castItem(RefreshablePlugin plugin, Tuple item);
    public abstract boolean isItemBeingCastedByUs();
    public abstract boolean isItemBeingCastedByUs(Tuple item, RefreshablePlugin plugin);
    public abstract boolean isItemBeingCastedByUs(Long uploadItemId, RefreshablePlugin plugin);
    public abstract String getCastName();
    public abstract boolean isOperationAllowed();
    public abstract boolean isCasting();
    public abstract void onPlayCast();
    public abstract void onPauseCast();
    public abstract void onStopCast();
    public abstract void onMuteCast();
    public abstract void onCastVolumeUp();
    public abstract void onCastVolumeDown();
    public abstract void setAutoCast(RefreshablePlugin plugin, Tuple item);
    public abstract void disconnectCast();
    public abstract void stopMediaRouterDiscovery();
    public abstract void restartCroutonShown();


    public void addCastListener(CastListener listener) {
        castListeners.add(listener);
    }


    public void removeAllCastListeners() {
        castListeners.clear();
    }


    public void removeCastListener(CastListener listener) {
        if (castListeners.contains(listener)) {
            castListeners.remove(listener);
        }

    }


    /**
     * Returns the live list, not a copy, so changes made through it affect later reports.
     */
    public List<CastListener> getCastListeners() {
        return castListeners;
    }


    /**
     * Only posts a ToggleCroutonBarMessage on the bus; whichever handlers are registered for it do
     * the actual showing or hiding.
     */
    public void showCastCrouton() {
        Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(true));
    }

    public void hideCastCrouton() {
        Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(false));
    }


    public static class ToggleCroutonBarMessage extends BusMessage {
        private boolean show;

        public ToggleCroutonBarMessage(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }


    /**
     * Carries no data; its type alone signals the request.
     */
    public static class DisconnectCastMessage extends BusMessage {

    }


    /**
     * Example: upload_content_status equal to ITEM_COMPLETELY_UPLOADED with sync_status null or 1
     * gives true, while sync_status 2 gives false. The upload status is unboxed directly, so a
     * null value there throws a NullPointerException.
     */
    public boolean isTupleUploaded(Tuple item) {

        Long syncStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("sync_status"));
        boolean isContentUploadSucceded = item.getLongField(item.getColIndexOrThrow("upload_content_status")).longValue() == MediaMetadata.ITEM_COMPLETELY_UPLOADED;

        return isContentUploadSucceded && (syncStatus == null || syncStatus.longValue() != 2L);
    }


    public void reportCastResult(boolean succeed) {
        // Null entries are skipped. A listener must not add or remove listeners from inside
        // onCastResult, because the loop iterates the live ArrayList.
        for (CastListener listener : castListeners) {
            if (listener != null) listener.onCastResult(succeed);
        }
    }


    public void reportDisconnect() {
        // Same iteration rules as reportCastResult: null entries are skipped, and the list must
        // not change during the loop.
        for (CastListener listener : castListeners) {
            if (listener != null) listener.onDisconnect();
        }
    }



    public interface CastListener {
        void onCastResult(boolean succeed);
        void onRemoteMediaPlayerStatusUpdated();
        void onRemoteMediaPlayerMetadataUpdated();
        void onDisconnect();
    }

}
