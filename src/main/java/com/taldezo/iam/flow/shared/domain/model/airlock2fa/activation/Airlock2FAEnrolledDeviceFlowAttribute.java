/*
 * Flow attribute that records the account ID and device ID of a single enrolled Airlock 2FA
 * device, stored under two string keys. Merging is not supported: mergeWith throws
 * FailureException in every case and never combines two attributes. mapify writes the IDs as
 * strings, and demapify rebuilds them through their factory methods.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * FlowAttribute storing the account ID and the device ID of the just enrolled Airlock 2FA device.
 * It is used in Self-Registration flows.
 */
@Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
@AllArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public final class Airlock2FAEnrolledDeviceFlowAttribute implements ChangeDescriptionFlowAttribute<Airlock2FAEnrolledDeviceFlowAttribute> {

    /**
     * These keys are public and form the stored format that mapify writes and demapify reads.
     */
    public static final String ACCOUNT_ID_KEY = "accountId";
    public static final String DEVICE_ID_KEY = "deviceId";

    private final Airlock2FAAccountId accountId;
    private final Airlock2FADeviceId deviceId;

    @Override
    public Airlock2FAEnrolledDeviceFlowAttribute mergeWith(Airlock2FAEnrolledDeviceFlowAttribute newAttribute) {
        throw new FailureException("Multiple Airlock 2FA device activations during the user-self registration not supported");
    }

    /**
     * A fixed label that does not depend on the stored IDs.
     */
    public String description() {
        return "Airlock 2FA Enrolled Device";
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ACCOUNT_ID_KEY, accountId.getId())
                .put(DEVICE_ID_KEY, deviceId.id())
                .build();
    }

    /**
     * Wraps each stored string back into its ID type, taking the values from the same keys that
     * mapify wrote.
     */
    public static Airlock2FAEnrolledDeviceFlowAttribute demapify(MapifiedValues values) {
        return new Airlock2FAEnrolledDeviceFlowAttribute(
                Airlock2FAAccountId.airlock2FAAccountId(values.get(ACCOUNT_ID_KEY)),
                Airlock2FADeviceId.airlock2FADeviceId(values.get(DEVICE_ID_KEY))
        );
    }
}
