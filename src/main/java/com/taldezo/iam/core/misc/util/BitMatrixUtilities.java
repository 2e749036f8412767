/*
 * Static helper that turns a ZXing BitMatrix into a BufferedImage through MatrixToImageWriter. The
 * class cannot be instantiated.
 */
package com.taldezo.iam.core.misc.util;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;

/**
 * Renders ZXing bit matrices (QR codes, barcodes) as images.
 */
public final class BitMatrixUtilities {

    private BitMatrixUtilities() {
    }

    /**
     * @return a black and white image with one pixel per module of the matrix
     */
    public static BufferedImage generateImage(BitMatrix matrix) {
        // MatrixToImageWriter's default colors are used: set bits are black, unset bits white.
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
}
