// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.HexFormat;
import java.util.Map;

/**
 * The picture of a challenge's data. This stand-in draws the hex of the data as a QR code (zxing)
 * instead of the vendor's colour mosaic.
 */
public class Cryptogram {

    private final byte[] data;

    Cryptogram(byte[] data) {
        this.data = data;
    }

    /**
     * @param forPrinting larger modules and a wider quiet zone, for letters
     */
    public BufferedImage generateImage(boolean forPrinting) throws CSException {
        int size = forPrinting ? 400 : 200;
        try {
            return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(HexFormat.of().withUpperCase().formatHex(data),
                    BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.MARGIN, forPrinting ? 4 : 1)));
        } catch (WriterException e) {
            throw new CSException("Cannot draw the cryptogram: " + e.getMessage());
        }
    }
}
