/*
 * Immutable value recording who ordered a letter and when.
 */
package com.taldezo.iam.admin.domain.model.token.vasco;

import lombok.Value;

import java.util.Date;

@Value
public class VascoOtpLetterOrder {
    String orderedBy;
    Date orderDate;
}
