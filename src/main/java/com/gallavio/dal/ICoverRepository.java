/*
 * Reads and replaces stream covers by stream id; the id lookup may return null.
 */
package com.gallavio.dal;

import android.support.annotation.Nullable;

import com.gallavio.storage.Tuple;

import sapi.models.label.Cover;

public interface ICoverRepository {

    @Nullable
    Cover getCover(long streamId);

    @Deprecated
    Cover getCover(Tuple streamRow);

    void updateCover(long streamId, Cover newCover);
}
