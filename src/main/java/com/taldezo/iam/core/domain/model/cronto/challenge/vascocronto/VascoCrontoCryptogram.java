/*
 * Turns a secure-channel message into a Cronto image through the vendor ImageGeneratorSDK and
 * returns it as a PNG-encoded string inside a Cryptogram. Both public entry points share one
 * private routine and differ only in the flag telling the SDK whether the image is meant for
 * paper.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.vasco.image.exception.ImageGeneratorSDKException;
import com.vasco.image.generator.ImageGeneratorSDK;

import java.awt.image.BufferedImage;

public final class VascoCrontoCryptogram {

    public static final int SQUARE_SIZE = 5;
    private static final ELogger LOG = ELoggerFactory.getLogger(VascoCrontoCryptogram.class);

    /**
     * Throwing keeps this utility class uninstantiable, even through reflection.
     */
    private VascoCrontoCryptogram() {
        throw new AssertionError();
    }

    public static Cryptogram createCryptogramForScreen(final SecureChannelMessage secureChannelMessage) {
        return getCryptogram(secureChannelMessage, false);
    }

    public static Cryptogram createCryptogramForPrinting(final SecureChannelMessage secureChannelMessage) {
        return getCryptogram(secureChannelMessage, true);

    }

    private static Cryptogram getCryptogram(final SecureChannelMessage secureChannelMessage, final boolean onPaper) {
        try {
            // SQUARE_SIZE is passed as the SDK's first argument; onPaper is true only when called
            // from createCryptogramForPrinting.
            final BufferedImage cryptogram = ImageGeneratorSDK.generateCrontoSign(
                    SQUARE_SIZE,
                    secureChannelMessage.getMessage(),
                    onPaper
            );

            return new Cryptogram(ImageUtils.imageAsString(cryptogram, ImageUtils.ImageFormat.PNG));

        } catch (ImageGeneratorSDKException ex) {
            // Logs the message length and, through SecureChannelMessage.toString, its full text;
            // the SDK error is then rethrown as a FailureException that carries its error code.
            LOG.debug("Message was " + secureChannelMessage.getMessage().length()
                    + " chars long: " + secureChannelMessage);
            throw new FailureException("Exception while creating cryptogram (error code "
                    + ex.getErrorCode() + ")", ex);
        }
    }
}
