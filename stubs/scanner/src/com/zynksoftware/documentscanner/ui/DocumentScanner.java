// Stand-in for the document scanner library's com.zynksoftware.documentscanner.ui.DocumentScanner (a Kotlin object;
// not served here): holds the configuration that the scan activity applies to the image it saves.
package com.zynksoftware.documentscanner.ui;

import android.content.Context;
import android.graphics.Bitmap;

public final class DocumentScanner {
    public static final DocumentScanner INSTANCE = new DocumentScanner();

    private Configuration configuration = new Configuration();

    private DocumentScanner() {
    }

    public final void init(Context context, Configuration configuration) {
        this.configuration = configuration != null ? configuration : new Configuration();
    }

    public final Configuration getConfiguration() {
        return configuration;
    }

    public static final class Configuration {
        // JPEG/WEBP quality, 0..100
        private int imageQuality = 100;
        // largest size of the saved image in bytes; -1 = no limit
        private long imageSize = -1L;
        private Bitmap.CompressFormat imageType = Bitmap.CompressFormat.JPEG;

        public Configuration() {
        }

        public int getImageQuality() {
            return imageQuality;
        }

        public void setImageQuality(int imageQuality) {
            this.imageQuality = imageQuality;
        }

        public long getImageSize() {
            return imageSize;
        }

        public void setImageSize(long imageSize) {
            this.imageSize = imageSize;
        }

        public Bitmap.CompressFormat getImageType() {
            return imageType;
        }

        public void setImageType(Bitmap.CompressFormat imageType) {
            this.imageType = imageType;
        }
    }
}
