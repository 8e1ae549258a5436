// Stand-in for the document scanner library's com.zynksoftware.documentscanner.model.DocumentScannerErrorModel
// (not served here): why a scan failed.
package com.zynksoftware.documentscanner.model;

public class DocumentScannerErrorModel {

    /**
     * Only the three errors this stub raises; the library also lists camera and permission errors.
     */
    public enum ErrorMessage {
        TAKE_IMAGE_FROM_GALLERY_ERROR("take image from gallery error"),
        INVALID_IMAGE("invalid image"),
        CROPPING_FAILED("cropping failed");

        private final String error;

        ErrorMessage(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }

    private final ErrorMessage errorMessage;
    private final Throwable throwable;

    public DocumentScannerErrorModel(ErrorMessage errorMessage, Throwable throwable) {
        this.errorMessage = errorMessage;
        this.throwable = throwable;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
