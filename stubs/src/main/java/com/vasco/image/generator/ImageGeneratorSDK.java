// Stand-in for the unserved library com.vasco (image generator SDK): only the members that this project calls.
package com.vasco.image.generator;

import com.vasco.image.exception.ImageGeneratorSDKException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Renders a message for the device camera. This stand-in draws it as a QR code (zxing) instead of
 * the vendor's colour mosaic.
 */
public final class ImageGeneratorSDK {

    public static final int ERROR_EMPTY_MESSAGE = 1;
    public static final int ERROR_BAD_SIZE = 2;
    public static final int ERROR_ENCODING = 3;

    private ImageGeneratorSDK() {
    }

    /**
     * @param moduleSize pixels per code module
     * @param message    the message to show
     * @param onPaper    wider quiet zone, for printed letters
     */
    public static BufferedImage generateCrontoSign(int moduleSize, String message, boolean onPaper) throws ImageGeneratorSDKException {
        if (message == null || message.isEmpty()) {
            throw new ImageGeneratorSDKException(ERROR_EMPTY_MESSAGE, "Empty message", null);
        }
        if (moduleSize < 1) {
            throw new ImageGeneratorSDKException(ERROR_BAD_SIZE, "Module size must be positive: " + moduleSize, null);
        }
        try {
            var matrix = new QRCodeWriter().encode(message, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, onPaper ? 4 : 1));
            BufferedImage modules = MatrixToImageWriter.toBufferedImage(matrix);
            int size = modules.getWidth() * moduleSize;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            var graphics = image.createGraphics();
            graphics.drawImage(modules, 0, 0, size, size, null);
            graphics.dispose();
            return image;
        } catch (WriterException e) {
            throw new ImageGeneratorSDKException(ERROR_ENCODING, "Message cannot be encoded: " + e.getMessage(), e);
        }
    }
}
