/*
 * Type with no fields whose only content is the constant it registers as its Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(UserTokenCrontoAccountData.CRONTO_ACCOUNT_TYPE)
public class UserTokenCrontoAccountData {
    public static final String CRONTO_ACCOUNT_TYPE = "user.token.cronto.account";
}
