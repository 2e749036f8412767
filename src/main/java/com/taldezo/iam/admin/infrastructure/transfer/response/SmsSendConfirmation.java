/*
 * A type with no fields that only carries the Jackson type name marking an SMS send confirmation.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(SmsSendConfirmation.SEND_CONFIRMATION_TYPE)
public class SmsSendConfirmation {
    public static final String SEND_CONFIRMATION_TYPE = "sms.send.confirmation";
}
