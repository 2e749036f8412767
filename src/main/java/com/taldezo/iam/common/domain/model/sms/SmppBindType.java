/*
 * Maps configurable SMPP bind modes to a display label and the matching cloudhopper SmppBindType
 * constant, so configuration shows the label while getValue supplies the library value.
 */
package com.taldezo.iam.common.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

public enum SmppBindType implements EnumPropertyTranslator {
    TRANSCEIVER("Transceiver", com.cloudhopper.smpp.SmppBindType.TRANSCEIVER),
    TRANSMITTER("Transmitter", com.cloudhopper.smpp.SmppBindType.TRANSMITTER),
    RECEIVER("Receiver", com.cloudhopper.smpp.SmppBindType.RECEIVER);

    private final String displayName;

    /**
     * This is the library enum with the same simple name, hence the fully qualified type.
     */
    private final com.cloudhopper.smpp.SmppBindType value;

    SmppBindType(String displayName, com.cloudhopper.smpp.SmppBindType value) {
        this.displayName = displayName;
        this.value = value;
    }

    @Override
    public String getDisplayValue() {
        return displayName;
    }

    public com.cloudhopper.smpp.SmppBindType getValue() {
        return value;
    }
}
