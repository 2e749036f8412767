/*
 * Holds a token exchange rule condition that tests the request's "resource" and "audience"
 * parameters against two optional regular expressions; its plugin description says a match on
 * either one makes the condition true. Lombok generates the builder, the getters and both
 * constructors, and the all-args constructor takes requestedResource first, then
 * requestedAudience, since static fields are left out.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/** Condition to match the token exchange request's "target", which is given via "resource" or "audience" parameters. */
@Plugin(displayName = "Requested Resource Or Audience Condition", description = "Condition matching the resource or audience parameter. If either resource or audience matches, the condition evaluates to true.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public final class TargetOAuth2TokenExchangeRuleConditionConfig implements OAuth2TokenExchangeRuleConditionConfig {

  /**
   * The mandatoryUnless value names the audience property, so each pattern points at the other;
   * the constant it uses is declared further down, which an annotation allows because it is a
   * compile-time constant.
   */
  @RegexProperty(
      description = "<p>Matches the \"resource\" parameter(s) from the token exchange request. Matches only if configured.</p>"
          + "<p>Notice that \".*\" even matches when there is no resource parameter in the request.</p>",
      optional = true, exampleValues = {".*", "https://backend\\.example\\.com/api", "https://target1/.+"},
      mandatoryUnless = REQUESTED_AUDIENCE_PROPERTY)
  private Pattern requestedResource;

  /**
   * The value matches the field name above, so requestedAudience's mandatoryUnless refers to this
   * field; rename both together.
   */
  private static final String REQUESTED_RESOURCE_PROPERTY = "requestedResource";

  @RegexProperty(
      description = "<p>Matches the \"audience\" parameter(s) from the token exchange request. Matches only if configured.</p>"
          + "<p>Notice that \".*\" even matches when there is no audience parameter in the request.</p>",
      optional = true, exampleValues = {".*", "urn:example:cooperation-context", "audience.+"},
      mandatoryUnless = REQUESTED_RESOURCE_PROPERTY)
  private Pattern requestedAudience;

  /**
   * Like the resource constant, this must stay equal to its field's name.
   */
  private static final String REQUESTED_AUDIENCE_PROPERTY = "requestedAudience";

}
