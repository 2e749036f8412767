/*
 * Contract for a token transfer form read as QR code content with an expiration.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

public interface FuturaeExchangeTokenQrCode extends FuturaeExchangeTokenTransferData {

    String getExchangeTokenQrCodeContent();

}
