/*
 * Flow attribute carrying one flow's captcha state. Instances are built through the static factory
 * and converted to and from mapified values for storage. Merging keeps only the newer attribute.
 * The "state" key written by mapify is the same one demapify reads back.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CaptchaFlowAttribute implements SingleFlowScopedFlowAttribute<CaptchaFlowAttribute> {

    private final CaptchaFlowState state;

    public static CaptchaFlowAttribute captchaStateAttribute(CaptchaFlowState state) {
        return new CaptchaFlowAttribute(state);
    }

    /**
     * Ignores the current state and returns the incoming one, so the latest write wins; for
     * example, CAPTCHA_REQUIRED merged with CAPTCHA_SOLVED yields CAPTCHA_SOLVED.
     */
    @Override
    public CaptchaFlowAttribute mergeWith(CaptchaFlowAttribute newState) {
        return newState;
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put("state", MapificationUtils.mapifyEnum(state))
                .build();
    }

    public static CaptchaFlowAttribute demapify(MapifiedValues values) {
        return new CaptchaFlowAttribute(MapificationUtils.demapifyEnum(values.getValues("state")));
    }
}
