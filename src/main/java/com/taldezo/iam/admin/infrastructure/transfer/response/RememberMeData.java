/*
 * A type with no fields that only carries the Jackson type name for remember-me tokens.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(RememberMeData.REMEMBER_ME_TYPE)
public class RememberMeData {
    public static final String REMEMBER_ME_TYPE = "user.token.remember-me";
}
