/*
 * Holds the per-flow state of the OATH OTP activation step, which is an optional OtpCredBeanData.
 * The session is scoped to the user session and carries a change description. It converts to and
 * from MapifiedValues, with the credential stored in serialized form under credData.
 */
package com.taldezo.iam.flow.shared.domain.model.oath;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OathOtpActivationStepSession implements StepSession,
    UserSessionScopedFlowAttribute<OathOtpActivationStepSession>,
    ChangeDescriptionFlowAttribute<OathOtpActivationStepSession> {

    /**
     * Starts empty, so an instance made with the no-args constructor has an absent credential
     * instead of a null field.
     */
    private Optional<OtpCredBeanData> credBean = Optional.empty();

    public static OathOtpActivationStepSession oathOtpActivationStepSession(OtpCredBeanData credBean) {
        return new OathOtpActivationStepSession(Optional.of(credBean));
    }

    public void setCredBean(OtpCredBeanData credBean) {
        // A null argument clears the credential instead of storing null.
        this.credBean = Optional.ofNullable(credBean);
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
            .putIfPresent("credData", credBean.map(OtpCredBeanData::serialize))
        .build();
    }

    /**
     * A missing credData key gives an empty credential, which matches what mapify writes when no
     * credential is present.
     */
    public static OathOtpActivationStepSession demapify(MapifiedValues values) {
        return new OathOtpActivationStepSession(
            values.transformOptional("credData", OtpCredBeanData::deserialize));
    }

    @Override
    public OathOtpActivationStepSession copyAttribute() {
        // Copies by a round trip through mapify and demapify, so the copy is rebuilt from the
        // serialized credential.
        return demapify(mapify());
    }

    @Override
    public OathOtpActivationStepSession mergeWith(OathOtpActivationStepSession newAttribute) {
        // Merging keeps nothing of the current value, because the newer attribute replaces it
        // entirely.
        return newAttribute;
    }

    public String description() {
        return "OATH OTP Activation";
    }

}
