/*
 * Holds the QR code image of an offline challenge as step result data and carries it to and from
 * mapified values. mapify stores the encoded image under the key "image", and demapify wraps the
 * value read from that key in a new image.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.NonNull;
import lombok.Value;

@Value
public class Airlock2FAOfflineQrCodeChallenge implements StepResultData {

    /**
     * Lombok makes the constructor reject a null image with NullPointerException.
     */
    @NonNull
    Airlock2FAQrCodeImage challengeImage;

    private static final String IMAGE_KEY = "image";

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(IMAGE_KEY, challengeImage.getEncodedImage())
                .build();
    }

    public static Airlock2FAOfflineQrCodeChallenge demapify(MapifiedValues values) {
        return new Airlock2FAOfflineQrCodeChallenge(new Airlock2FAQrCodeImage(values.get(IMAGE_KEY)));
    }
}
