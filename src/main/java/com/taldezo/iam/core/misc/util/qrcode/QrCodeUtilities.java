/*
 * Renders text as a QR code image and encodes an image as a PNG data URI, so the image returned by
 * createQrCodeImage can be passed straight to createPngDataUriFromImage. Both methods report
 * failures as ViolationException, and the class is a static holder that cannot be instantiated.
 */
package com.taldezo.iam.core.misc.util.qrcode;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.core.misc.util.BitMatrixUtilities;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;

public final class QrCodeUtilities {

  private static final ELogger LOG = ELoggerFactory.getLogger(QrCodeUtilities.class);

  /**
   * One writer instance is shared by every call instead of creating one per encoding.
   */
  private static final QRCodeWriter QRCODE_WRITER = new QRCodeWriter();

  public static BufferedImage createQrCodeImage(String content, int width, int height) {
    try {
      BitMatrix matrix = QRCODE_WRITER.encode(content, BarcodeFormat.QR_CODE, width, height);

      // The encoder can return a matrix bigger than requested when the content does not fit; that
      // case is only logged, and the larger image is still returned.
      if (matrix.getWidth() > width || matrix.getHeight() > height) {
        LOG.warn(
            EDefaultLogType.GENERIC_LOG_TYPE,
            String.format("Generated QR code image is larger than requested size. Requested:" + " %dx%d, Actual: %dx%d",
                width,
                height,
                matrix.getWidth(),
                matrix.getHeight()));
      }

      return BitMatrixUtilities.generateImage(matrix);
    } catch (WriterException e) {
      throw new ViolationException("Failed to encode the provided content as a QR code image.", e);
    }
  }

  public static URI createPngDataUriFromImage(BufferedImage image) {
    // The builder starts with the data URI prefix so the Base64 payload can be appended directly
    // after it.
    StringBuilder imageDataBuilder = new StringBuilder("data:image/png;base64,");

    try {
      ByteArrayOutputStream imageDataBuffer = new ByteArrayOutputStream();
      ImageIO.write(image, "png", imageDataBuffer);
      imageDataBuilder.append(Base64Util.encodeToString(imageDataBuffer.toByteArray()));
      return new URI(imageDataBuilder.toString());
    } catch (IOException | URISyntaxException e) {
      // Only the cause's message is kept here; the original exception is not chained.
      throw new ViolationException("Error during creation of QR code data URI (image/png): " + e.getMessage());
    }
  }

  private QrCodeUtilities() {
    // Throwing here also blocks instantiation through reflection.
    throw new AssertionError();
  }
}
