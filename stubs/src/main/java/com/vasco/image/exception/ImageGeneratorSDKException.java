// Stand-in for the unserved library com.vasco (image generator SDK): only the members that this project calls.
package com.vasco.image.exception;

/**
 * The image could not be generated; the code tells why.
 */
public class ImageGeneratorSDKException extends Exception {

    private final int errorCode;

    public ImageGeneratorSDKException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
