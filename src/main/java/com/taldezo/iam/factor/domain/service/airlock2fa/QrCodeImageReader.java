/*
 * Declares how a QR code image is fetched from a URI, with failures reported as a
 * FailureException.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

import java.net.URI;

public interface QrCodeImageReader {

    /**
     * Interface fields are implicitly public static final, so this byte limit is a shared constant
     * for implementations.
     */
    int MAXIMAL_QR_CODE_SIZE_IN_BYTES = 10_000;

    Airlock2FAQrCodeImage retrieveFrom(URI uri) throws FailureException;
}
