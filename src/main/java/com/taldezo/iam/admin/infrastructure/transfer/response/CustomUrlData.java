/*
 * Carries the custom login and after-logout URLs for the admin app, which Jackson binds under the
 * logical type name below.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonTypeName(CustomUrlData.CUSTOM_URLS)
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class CustomUrlData {

    public static final String CUSTOM_URLS = "adminapp.custom-urls";

    private String customLoginUrl;
    /**
     * This constraint is checked only when Jakarta validation runs, and the login URL may stay
     * null.
     */
    @NotNull private String afterLogoutUrl;
}
