package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "SmsDeliveryStatusDataTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "sms.status"
 *     ]
 *   }
 * </pre>
 */
public enum SmsDeliveryStatusDataTypeEnum {
    TYPE("sms.status");

    private final String type;

    SmsDeliveryStatusDataTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * toString gives the wire value sms.status, whereas name() gives TYPE; use toString wherever
     * the JSON string is needed.
     */
    @Override
    public String toString() {
        return type;
    }
}
