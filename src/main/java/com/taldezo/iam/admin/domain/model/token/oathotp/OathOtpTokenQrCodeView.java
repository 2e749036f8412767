package com.taldezo.iam.admin.domain.model.token.oathotp;

import com.taldezo.iam.common.domain.model.token.oathotp.HotpToken;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.common.domain.model.token.oathotp.TotpToken;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.core.misc.util.qrcode.QrCodeUtilities;
import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Optional;

/**
 * Creates QR code images and data URIs for {@link OathOtpToken} objects.
 */
@EqualsAndHashCode
@ToString
public final class OathOtpTokenQrCodeView {
    /**
     * Shared 300 by 300 pixel view. The private constructor makes this the only size callers can
     * obtain.
     */
    public static final OathOtpTokenQrCodeView DEFAULT_VIEW = new OathOtpTokenQrCodeView(300, 300);

    @Getter
    private final int width;
    @Getter
    private final int height;

    private OathOtpTokenQrCodeView(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public static OathOtpTokenQrCodeView defaultView() {
        return DEFAULT_VIEW;
    }

    /**
     * Gets the QR code image for a <b>TOTP token</b>. A TOTP token contains a Base32 encoded secret string.
     * @param totpToken The TOTP token, which must contain the String representation of its secret (Base32 encoded).
     * @return TOTP QR code image
     */
    public BufferedImage qrCodeOf(final TotpToken totpToken) {
        // TOTP is time-based, so no counter goes into the URL.
        return qrCodeOf(totpToken, Optional.empty());
    }

    /**
     * Gets the QR code image for a <b>HOTP token</b>. A HOTP token contains a Base32 encoded secret string.
     * @param hotpToken The HOTP token, which must contain the String representation of its secret (Base32 encoded).
     * @return HOTP QR code image
     */
    public BufferedImage qrCodeOf(final HotpToken hotpToken) {
        // HOTP needs the current event counter in the URL so the authenticator app starts in sync.
        return qrCodeOf(hotpToken, Optional.of(hotpToken.getEventCounter()));
    }

    /**
     * Gets the data URI (png) of the QR code for the {@link TotpToken}.
     */
    public URI dataUriOf(final TotpToken totpToken) {
        // Renders the QR image and encodes it as a PNG data URI.
        return QrCodeUtilities.createPngDataUriFromImage(qrCodeOf(totpToken));
    }

    /**
     * Gets the data URI (png) of the QR code for the {@link HotpToken}.
     */
    public URI dataUriOf(final HotpToken hotpToken) {
        return QrCodeUtilities.createPngDataUriFromImage(qrCodeOf(hotpToken));
    }

    /**
     * Renders the key URI into a QR image of this view's width and height.
     */
    private BufferedImage qrCodeOf(final OathOtpToken token, final Optional<Long> counter) {
        return QrCodeUtilities.createQrCodeImage(createQrCodeUrlFromToken(token, counter), width, height);
    }

    /**
     * Gets the QR code text in the OATH OTP standard: https://github.com/google/google-authenticator/wiki/Key-Uri-Format
     */
    private String createQrCodeUrlFromToken(final OathOtpToken token, final Optional<Long> counter) {
        // A null token throws NullPointerException. A token without a Base32 secret string throws
        // IllegalArgumentException, so the secret must be loaded first.
        Preconditions.checkNotNull(token);
        Preconditions.checkArgument(token.getSecretBase32().isPresent());
        return OathOtpUtilities.constructOathOtpQrUrl(
            token.getUserId(),
            token.getOrganizationLabel(),
            token.getSecretBase32().get(),
            counter);
    }
}
