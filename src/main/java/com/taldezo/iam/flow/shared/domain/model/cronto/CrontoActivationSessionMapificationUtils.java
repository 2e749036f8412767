/*
 * Converts a CrontoActivationSession to and from MapifiedValues under seven fixed keys, so an
 * activation session can be stored between steps and rebuilt. The user ID and both validity flags
 * are always written. The two challenges, the letter ID and the device info are written only when
 * present. Nested challenges and device info go through the shared Mapifier. Both methods must
 * agree on the keys, and demapify must pass values in the session constructor's parameter order.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;

import java.util.Optional;

final class CrontoActivationSessionMapificationUtils {
    private static final String USER_ID_KEY = "userId";
    private static final String CHALLENGE_1_KEY = "challenge1";
    private static final String LETTER_ID_KEY = "letter";
    private static final String VALID_1_KEY = "valid1";
    private static final String CHALLENGE_2_KEY = "challenge2";
    private static final String VALID_2_KEY = "valid2";
    private static final String DEVICE_INFO_KEY = "deviceInfo";

    /**
     * Device info may be null on the session, so it is wrapped with ofNullable and its key is left
     * out when absent.
     */
    public static MapifiedValues mapifyActivationSession(CrontoActivationSession session) {
        Mapifier mapifier = Mapifier.getInstance();
        return MapifiedValuesBuilder.mapifiedValues()
                .put(USER_ID_KEY, session.getUserId().getValue())
                .putIfPresent(CHALLENGE_1_KEY, session.getChallenge1().map(mapifier::mapify))
                .putIfPresent(LETTER_ID_KEY, session.getLetterId())
                .put(VALID_1_KEY, session.isResponse1Valid())
                .putIfPresent(CHALLENGE_2_KEY, session.getChallenge2().map(mapifier::mapify))
                .put(VALID_2_KEY, session.isResponse2Valid())
                .putIfPresent(DEVICE_INFO_KEY, Optional.ofNullable(session.getDeviceInfo()).map(mapifier::mapify))
                .build();
    }

    /**
     * An absent device info key becomes null, mirroring the ofNullable on the mapify side. The
     * cast is needed because the demapified value is not typed as CrontoDeviceInfo.
     */
    public static CrontoActivationSession demapifyActivationSession(MapifiedValues values) {
        Mapifier mapifier = Mapifier.getInstance();
        return new CrontoActivationSession(
                values.simpleValue(USER_ID_KEY, UserId::userId),
                values.demapifyOptional(CHALLENGE_1_KEY, mapifier::demapify),
                values.getOptional(LETTER_ID_KEY),
                values.get(VALID_1_KEY),
                values.demapifyOptional(CHALLENGE_2_KEY, mapifier::demapify),
                values.get(VALID_2_KEY),
                (CrontoDeviceInfo) values.demapifyOptional(DEVICE_INFO_KEY, mapifier::demapify).orElse(null));
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private CrontoActivationSessionMapificationUtils() {
    }
}
