/*
 * Converts images to and from encoded bytes and Base64 text using ImageIO and commons-codec.
 * imageAsString encodes the output of imageAsByteArray, and stringToImage reverses that path by
 * decoding and reading. IO failures surface as unchecked exceptions, IllegalStateException when
 * writing and FailureException when reading.
 */
package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import jakarta.annotation.Nullable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/** Helper class to handle workflow with images */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Each type string is the format name passed to ImageIO.write.
     */
    public enum ImageFormat {
        JPEG("jpg"),
        PNG("png");

        private final String type;

        ImageFormat(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

    }

    public static String imageAsString(BufferedImage img, ImageFormat imageType) throws IllegalStateException {
        return Base64.encodeBase64String(imageAsByteArray(img, imageType));
    }

    public static byte[] imageAsByteArray(BufferedImage img, ImageFormat imageType) throws IllegalStateException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, imageType.getType(), os);
        } catch (IOException e1) {
            throw new IllegalStateException("Error serializing image: " + e1.getMessage(), e1);
        }
        return os.toByteArray();
    }

    @Nullable
    public static BufferedImage stringToImage(String base64String) {
        final byte[] imageBytes = Base64.decodeBase64(base64String);
        try {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes)) {
                // ImageIO.read returns null when no registered reader recognizes the bytes, which
                // is why the result is nullable.
                return ImageIO.read(bis);
            }
        } catch (IOException e1) {
            throw new FailureException(e1);
        }

    }
}
