/*
 * Contract for sharing either a newly created file or an existing file URI.
 */
package com.gallavio.android.source.media;

import android.net.Uri;
import android.support.annotation.NonNull;

interface FileCreatorAndSharer {
    void createFileAndShare(String filePath, String itemKey);
    void share(@NonNull Uri fileUri);
}
