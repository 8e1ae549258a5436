// Stand-in for the document scanner library's com.zynksoftware.documentscanner.model.ScannerResults
// (not served here): the files of one scan.
package com.zynksoftware.documentscanner.model;

import java.io.File;

public class ScannerResults {
    private final File originalImageFile;
    private final File croppedImageFile;
    private final File transformedImageFile;

    public ScannerResults(File originalImageFile, File croppedImageFile, File transformedImageFile) {
        this.originalImageFile = originalImageFile;
        this.croppedImageFile = croppedImageFile;
        this.transformedImageFile = transformedImageFile;
    }

    public File getOriginalImageFile() {
        return originalImageFile;
    }

    public File getCroppedImageFile() {
        return croppedImageFile;
    }

    public File getTransformedImageFile() {
        return transformedImageFile;
    }
}
