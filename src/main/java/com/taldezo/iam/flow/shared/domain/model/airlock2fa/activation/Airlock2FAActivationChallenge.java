/*
 * Holds what the device activation step hands back to the client: the activation URL as a string,
 * and the QR code image already turned into a string by ImageUtils in PNG format. The static
 * factory builds it from domain objects. mapify and demapify write and read the same two keys, so
 * demapify can rebuild a mapified instance.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

import java.awt.image.BufferedImage;

/**
 * Data created at Airlock 2FA device activation initialization: the app device activation URL
 * and the QR code image as a base64-encoded PNG.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
@ToString
public class Airlock2FAActivationChallenge implements StepResultData {

    /**
     * These keys are shared by mapify and demapify, and together they define the stored format;
     * renaming one means values written under the old name are no longer found.
     */
    private static final String APP_DEVICE_ACTIVATION_URL_KEY = "appDeviceActivationUrl";
    private static final String ACTIVATION_QR_CODE_BASE_64_KEY = "activationQrCodeBase64";

    String appDeviceActivationUrl;
    String activationQrCodeBase64;

    /**
     * The image is encoded here, at creation, so the instance only ever holds strings and never
     * keeps the BufferedImage.
     */
    public static Airlock2FAActivationChallenge airlock2faActivationChallenge(Airlock2FAActivationUri uri, BufferedImage qrCodeImage) {
        return new Airlock2FAActivationChallenge(uri.getUri(), ImageUtils.imageAsString(qrCodeImage, ImageUtils.ImageFormat.PNG));
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(APP_DEVICE_ACTIVATION_URL_KEY, appDeviceActivationUrl)
                .put(ACTIVATION_QR_CODE_BASE_64_KEY, activationQrCodeBase64)
                .build();
    }

    /**
     * Passes the stored strings straight to the constructor, so the QR code is not encoded again.
     */
    public static Airlock2FAActivationChallenge demapify(MapifiedValues values) {
        return new Airlock2FAActivationChallenge(
                values.get(APP_DEVICE_ACTIVATION_URL_KEY),
                values.get(ACTIVATION_QR_CODE_BASE_64_KEY)
        );
    }
}
