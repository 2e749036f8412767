/*
 * Response payload linking a user to an account at an external provider, tagged with the type name
 * user.account-link for Jackson polymorphic typing; Lombok supplies accessors plus empty and
 * all-fields constructors.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Data type for user account link.
 */
@JsonTypeName(UserAccountLinkData.USER_ACCOUNT_LINK_TYPE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserAccountLinkData {
    /**
     * Type for this data of this type.
     */
    public static final String USER_ACCOUNT_LINK_TYPE = "user.account-link";

    /**
     * Required; identifies the user at the provider.
     */
    @NotNull
    @Schema(description = "Subject of the associated provider.")
    private String accountSub;

    /**
     * Unlike the other two fields, this may be left null.
     */
    @Schema(description = "Optional account information of the user.")
    private String accountInfo;

    @NotNull
    @Schema(description = "Account link establishment date.")
    private Date establishedAt;
}
