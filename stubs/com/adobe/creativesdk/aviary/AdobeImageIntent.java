// Stand-in for com.adobe.creativesdk.aviary.AdobeImageIntent (Adobe Creative SDK image editor, not
// served). The editor is a program of the host: the intent asks for ACTION_EDIT on the picture, with
// read/write access, and names the output URI as MediaStore.EXTRA_OUTPUT.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that opens the image editor.
 */
public final class AdobeImageIntent {

    private AdobeImageIntent() {
    }

    /**
     * Builds an image editor intent.
     */
    public static class Builder {

        private final Context context;
        private Uri data;
        private Uri output;

        public Builder(Context context) {
            this.context = context;
        }

        /** The picture to edit. */
        public Builder setData(Uri data) {
            this.data = data;
            return this;
        }

        /** Where the edited picture is written. */
        public Builder withOutput(Uri output) {
            this.output = output;
            return this;
        }

        /**
         * @throws IllegalArgumentException if no picture was set
         */
        public Intent build() {
            if (data == null) {
                throw new IllegalArgumentException("The picture to edit is missing");
            }
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(data, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output != null ? output : data);
            return intent;
        }
    }
}
