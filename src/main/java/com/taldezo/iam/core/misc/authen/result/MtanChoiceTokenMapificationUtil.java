/*
 * Converts an mTAN choice token to and from a MapifiedValues map under four fixed keys. Both
 * methods must use the same key names so that a token survives the round trip.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;

public class MtanChoiceTokenMapificationUtil {

    private static final String ID_KEY = "id";
    private static final String PRE_SELECTED_KEY = "preSelected";
    private static final String MASKED_PHONE_NUMBER_KEY = "maskedPhoneNumber";
    private static final String LABEL_KEY = "label";

    /**
     * The label goes through putIfPresent, which matches the optional read of the label in
     * demapifyMtanChoiceToken.
     */
    public static MapifiedValues mapifyMtanChoiceToken(AuthenticationFailed.MtanChoiceToken token) {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ID_KEY, token.getId())
                .put(PRE_SELECTED_KEY, token.isPreSelected())
                .put(MASKED_PHONE_NUMBER_KEY, token.getMaskedPhoneNumber())
                .putIfPresent(LABEL_KEY, token.getLabel())
                .build();
    }

    public static AuthenticationFailed.MtanChoiceToken demapifyMtanChoiceToken(MapifiedValues values) {
        // The casts assume the value types written by mapifyMtanChoiceToken, and other types fail
        // with ClassCastException; a missing label becomes null.
        return new AuthenticationFailed.MtanChoiceToken((String) values.get(ID_KEY),
                (Boolean) values.get(PRE_SELECTED_KEY),
                (String) values.get(MASKED_PHONE_NUMBER_KEY),
                (String) values.getOptional(LABEL_KEY).orElse(null)
        );
    }

}
