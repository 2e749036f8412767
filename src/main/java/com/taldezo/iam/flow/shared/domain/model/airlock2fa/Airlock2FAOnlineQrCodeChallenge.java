/*
 * Pairs the QR code image of an online challenge with the mobile authentication URI and carries
 * both to and from mapified values. mapify writes the encoded image and the URI string under their
 * keys. demapify reads each key with simpleValue and rebuilds the value objects through their
 * constructors.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

import lombok.Value;

@Value
public class Airlock2FAOnlineQrCodeChallenge implements Mapifiable {

    Airlock2FAQrCodeImage challengeImage;
    Airlock2FAMobileAuthUri mobileAuthUri;

    /**
     * These keys name only the mapified entries. StepResultHelper writes the same URI into step
     * results under its own "appApprovalUrl" key.
     */
    private static final String CHALLENGE_IMAGE_KEY = "challengeImage";
    private static final String MOBILE_AUTH_URI_KEY = "mobileAuthUri";

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(CHALLENGE_IMAGE_KEY, challengeImage.getEncodedImage())
                .put(MOBILE_AUTH_URI_KEY, mobileAuthUri.uri())
                .build();
    }

    public static Airlock2FAOnlineQrCodeChallenge demapify(MapifiedValues values) {
        return new Airlock2FAOnlineQrCodeChallenge(values.simpleValue(CHALLENGE_IMAGE_KEY, Airlock2FAQrCodeImage::new),
                                                   values.simpleValue(MOBILE_AUTH_URI_KEY, Airlock2FAMobileAuthUri::new));
    }
}
