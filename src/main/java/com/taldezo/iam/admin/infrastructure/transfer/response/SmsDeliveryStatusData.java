/*
 * Reports the delivery status of an SMS as a single string. Lombok generates the accessors, the
 * no-argument and all-argument constructors, equality and toString, and the Jackson type name
 * comes from the constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(SmsDeliveryStatusData.SMS_DELIVERY_STATUS_TYPE)
public class SmsDeliveryStatusData {
    public static final String SMS_DELIVERY_STATUS_TYPE = "sms.status";

    /**
     * The status is a free string. The four values appear only in the schema text, so no enum or
     * check here limits them.
     */
    @NotNull
    @Schema(
            description = "The status of the SMS delivery. Possible values are: " +
            "<ul>" +
            " <li>unknown</li>" +
            " <li>pending</li>" +
            " <li>delivered</li>" +
            " <li>not_delivered</li>" +
            " </ul>"
    )
    private String status;
}
