package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "SmsSendConfirmationTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "sms.send.confirmation"
 *     ]
 *   }
 * </pre>
 */
public enum SmsSendConfirmationTypeEnum {
    TYPE("sms.send.confirmation");

    private final String type;

    SmsSendConfirmationTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * Returns the wire string sms.send.confirmation rather than the constant name TYPE, which
     * name() would give instead.
     */
    @Override
    public String toString() {
        return type;
    }
}
