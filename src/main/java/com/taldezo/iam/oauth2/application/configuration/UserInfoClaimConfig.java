/*
 * Describes one claim requested from the UserInfo Endpoint: its name, optional acceptable values
 * and whether it is essential. As a ClaimRequestConfig, getTopLevelMember always returns USERINFO,
 * which fixes the top-level member this claim is placed under. Lombok builds getters, both
 * constructors and a builder with per-element adders for the values. Unlike the other configs
 * here, no license restriction annotation is present.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
        displayName = "UserInfo Claim",
        description = "The configured claim is requested to be added to any claims that are requested using scope values "
                    + "from the UserInfo Endpoint. If no UserInfo claims are configured, the claims being requested "
                    + "from the UserInfo Endpoint are only those requested using scope values.")
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserInfoClaimConfig implements ClaimRequestConfig {

    /**
     * Required. No validation pattern is set, so any string is accepted as the claim name.
     */
    @StringProperty(
            description = "The claim to request to be returned from the UserInfo Endpoint.",
            exampleValues = { "given_name", "nickname", "email", "email_verified" },
            optional = false)
    String claim;

    /**
     * Mirrors the field name for lookups by string. Renaming the claim field without changing this
     * constant breaks those lookups.
     */
    public static final String CLAIM_FIELD = "claim";

    @StringListProperty(
            description = "Requests that the claim be returned with a particular value. The value must be a valid value for "
                        + "the claim being requested. <p>If multiple values are configured, the request indicates that the claim should be "
                        + "returned with one of the given values. The values in the request appear in order of preference.</p>"
                        + "If not configured, the claim is requested without a restriction on its value.",
            optional = true,
            minElements = 1,
            unique = true,
            exampleElements = { "urn:mace:incommon:iap:silver", "sub248289761001" })
    @Singular
    List<String> values;

    /**
     * The ESSENTIAL default exists only in the annotation. A builder or no-argument constructor
     * leaves this field null unless it is set.
     */
    @EnumProperty(
            description = "The client indicates whether the claim being requested is an essential or a voluntary claim.<ul>"
                        + "<li>Essential: the claim is necessary to ensure a smooth authorization experience for the specific task requested by the end-user.</li>"
                        + "<li>Voluntary: the claim is useful but not essential for the specific task requested by the end-user</li></ul>"
                        + "<b>Note</b> that even if a claim is requested as 'essential', the authorization server is not obligated to return it.",
            defaultValue = "ESSENTIAL",
            optional = true)
    ClaimRequestRequirement requirement;

    /**
     * The result never depends on field values. The suppression silences the Sonar rule about
     * methods with identical implementations.
     */
    @SuppressWarnings("java:S4144")
    @Override
    public ClaimRequestMember getTopLevelMember() {
        return ClaimRequestMember.USERINFO;
    }

}
