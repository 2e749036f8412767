/*
 * Converts an Airlock2FAActivationSession to MapifiedValues and back, storing each field under its
 * own key. Required fields are written with put. The short code and the flow binding token are
 * written with putIfPresent, and the exchange-token collection with putIfNotEmpty, so those three
 * keys can be absent. On read, transformOptional handles the two optional values and demapifyList
 * handles the token list. Nested values pass through their own converters: each exchange token
 * goes through its mapify/demapify, and the start time goes through the Instant helpers of
 * MapificationUtils.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentId;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokenData;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

/**
 * Has only static members and keeps no state. The key constants below are the storage format that
 * both directions depend on.
 */
public final class Airlock2FAActivationSessionMapificationUtil {

    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String ACTIVATION_CODE_KEY = "activationCode";
    private static final String ACTIVATION_CODE_SHORT_KEY = "activationCodeShort";
    private static final String APP_DEVICE_ACTIVATION_URL_KEY = "appDeviceActivationUrl";
    /**
     * Stores the string from getEncodedImage rather than an image, and demapify wraps that string
     * back into Airlock2FAQrCodeImage.
     */
    private static final String QR_CODE = "qrCode";
    private static final String ENROLLMENT_ID_KEY = "enrollmentId";
    private static final String FLOW_BINDING_TOKEN_KEY = "flowBindingToken";
    /**
     * Written only when the mapified token collection is non-empty. The same key is read back
     * through demapifyList.
     */
    private static final String ENROLLMENT_EXCHANGE_TOKENS_KEY = "enrollmentExchangeTokens";
    /**
     * Despite the key name, it holds getSessionStartTime, converted with mapifyInstant and
     * restored with demapifyInstant.
     */
    private static final String ENROLLMENT_START_TIME_KEY = "enrollmentStartTime";

    /**
     * Each required field is read through a chained getter such as getAccountId().getId(). Those
     * fields must therefore be set on the session before it is mapified. Optional fields are
     * unwrapped with map, so an empty Optional simply leaves its key out.
     */
    public static MapifiedValues mapifyAirlock2FAActivationSession(Airlock2FAActivationSession airlock2FAActivationSession) {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ACCOUNT_ID_KEY, airlock2FAActivationSession.getAccountId().getId())
                .put(ACTIVATION_CODE_KEY, airlock2FAActivationSession.getActivationCode().getValue())
                .putIfPresent(ACTIVATION_CODE_SHORT_KEY, airlock2FAActivationSession.getActivationCodeShort().map(Airlock2FAActivationCodeShort::getValue))
                .put(APP_DEVICE_ACTIVATION_URL_KEY, airlock2FAActivationSession.getAppDeviceActivationUrl().getUri())
                .put(QR_CODE, airlock2FAActivationSession.getQrCode().getEncodedImage())
                .put(ENROLLMENT_ID_KEY, airlock2FAActivationSession.getEnrollmentId().enrollmentId())
                .putIfPresent(FLOW_BINDING_TOKEN_KEY, airlock2FAActivationSession.getFlowBindingToken().map(Airlock2FAFlowBindingToken::token))
                .putIfNotEmpty(ENROLLMENT_EXCHANGE_TOKENS_KEY, MapificationUtils.mapifyCollection(airlock2FAActivationSession.getEnrollmentExchangeTokens(), Airlock2FAExchangeTokenData::mapify))
                .put(ENROLLMENT_START_TIME_KEY, MapificationUtils.mapifyInstant(airlock2FAActivationSession.getSessionStartTime()))
                .build();
    }

    /**
     * Arguments are passed by position to the Airlock2FAActivationSession constructor. Their order
     * must match its parameters and use the same keys that mapify writes, otherwise fields end up
     * swapped or are read from the wrong key.
     */
    public static Airlock2FAActivationSession demapifyAirlock2FAActivationSession(MapifiedValues values) {
        return new Airlock2FAActivationSession(
                values.simpleValue(ACCOUNT_ID_KEY, Airlock2FAAccountId::airlock2FAAccountId),
                values.simpleValue(ACTIVATION_CODE_KEY, Airlock2FAActivationCode::airlock2FAActivationCode),
                values.transformOptional(ACTIVATION_CODE_SHORT_KEY, Airlock2FAActivationCodeShort::airlock2FAActivationCodeShort),
                values.simpleValue(APP_DEVICE_ACTIVATION_URL_KEY, Airlock2FAActivationUri::new),
                values.simpleValue(QR_CODE, Airlock2FAQrCodeImage::new),
                values.simpleValue(ENROLLMENT_ID_KEY, Airlock2FAEnrollmentId::new),
                values.transformOptional(FLOW_BINDING_TOKEN_KEY, Airlock2FAFlowBindingToken::new),
                values.demapifyList(ENROLLMENT_EXCHANGE_TOKENS_KEY, Airlock2FAExchangeTokenData::demapify),
                values.demapifyValue(ENROLLMENT_START_TIME_KEY, MapificationUtils::demapifyInstant)
        );
    }
}
