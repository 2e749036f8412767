/*
 * Configuration for a custom token-exchange claim: a required claim name, a required claim value
 * config and an optional condition. Lombok generates the getters and builder, except for the
 * condition getter, which is written by hand to return an Optional. A static validator reads the
 * effective claim name from the plugin configuration. It rejects any name in the Nimbus
 * registered-claim set, so the reserved JWT claim names cannot be configured as custom claims.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.nimbusds.jwt.JWTClaimsSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = OAuth2TokenExchangeJwtCustomClaimConfig.DISPLAY_NAME,
    description = "Sets the configured claim to the configured value. Beware that claims with a \"Registered Claim Name\" (see\n" +
                  "<a href=\"https://www.rfc-editor.org/rfc/rfc7519#section-4.1\" target=\"_blank\">RFC7519</a>) are not\n" +
                  "allowed.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2TokenExchangeJwtCustomClaimConfig implements OAuth2TokenExchangeJwtClaimConfig {

  public static final String DISPLAY_NAME = "Custom Claim (OAuth 2.0 Token Exchange)";

  @StringProperty(description = "The claim name. Claims with a \"Registered Claim Name\" " +
                                "see <a href=\"https://www.rfc-editor.org/rfc/rfc7519#section-4.1\" target=\"_blank\">RFC7519</a> " +
                                "are not allowed.",
                  exampleValues = {"username", "claim1"},
                  optional = false)
  private String claimName;



  /**
   * Must match the claimName field; the validator uses it both to read the configured value and to
   * tie the violation to that property.
   */
  private static final String CLAIM_NAME_FIELD = "claimName";

  /**
   * Typed by the general claim value interface, so any config that implements it can supply the
   * value.
   */
  @PluginProperty(description = "The claim value.", optional = false)
  private OAuth2TokenExchangeJwtClaimValueConfig claimValue;



  public static final String CLAIM_VALUE_FIELD = "claimValue";

  /**
   * Optional, so it may be null; read it through getClaimCondition rather than through the field.
   */
  @PluginProperty(description = "<p>This custom claim will only be added to the issued token if the configured " +
                                "condition is satisfied.</p>\n" +
                                "<p>If no condition is configured, the custom claim will always be added.</p>",
                  optional = true)
  private ClaimConditionConfig claimCondition;

  public static final String CLAIM_CONDITION_PROPERTY = "claimCondition";

  public static final String CLAIM_CONDITION_DISPLAY_NAME = "Claim Condition";

  /**
   * Replaces the Lombok getter for this field and returns an empty Optional when no condition is
   * configured, which the description treats as always adding the claim.
   */
  public Optional<ClaimConditionConfig> getClaimCondition() {
    return Optional.ofNullable(claimCondition);
  }

  @ConfigurationValidator
  public static void validateClaimNameNotRegistered(PluginConfiguration config, ConfigurationEnvironment env,
                                                    ConfigurationContext context, Environment valEnv)
      throws ConfigurationException {

    String claimName =
        StringPropertyValueReader.effectiveStringConfigValue(config, CLAIM_NAME_FIELD, env, context);

    // Exact, case-sensitive set lookup: "sub" or "exp" fails with the message Registered Claim
    // Name "sub" not allowed., while "username" or "Sub" passes.
    if (JWTClaimsSet.getRegisteredNames().contains(claimName)) {
      throw new PropertyConstraintViolationException(CLAIM_NAME_FIELD,
          config, env, context, "Registered Claim Name \"" + claimName + "\" not allowed.");
    }
  }
}
