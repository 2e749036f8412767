/*
 * Holds one configurable role rewrite rule, made of a regular expression and a replacement
 * template, exposed as a plugin whose two properties are both required. It applies the rule to a
 * raw role string by substituting matches with the template.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Plugin(
    typeShortName="RadiusRoleTransformationRule",
    displayName="Role Transformation Rule (Radius)",
    description="Rule based on regular expression patterns and substitutions used to transform user roles before processing them."
)
@Builder @AllArgsConstructor @NoArgsConstructor
public final class RoleTransformationRuleConfig {

  /** The regex pattern to match the role name. */
  @RegexProperty(
      optional = false,
      description = "Regular expression pattern of the rule. Each role that matches the regular expression is transformed using the corresponding template.",
      matchAgainstWholeInput = false,
      exampleValues={"([^:]*).*"})
  private Pattern pattern;

  /** The template expression to use to substitute the role (may contain substitution groups from matches). */
  @StringProperty(
      optional = false,
      description = "Template expression pattern of the rule. Each role that matches the regular expression is transformed using the corresponding template.",
      exampleValues={"$1"})
  private String template;

  /**
   * Requires both fields to be set: the no-argument constructor leaves them null, and this call
   * would then throw NullPointerException. With the example pattern ([^:]*).* and template $1, the
   * role admin:read becomes admin, because group 1 captures the text before the colon.
   */
  public String transformRole(final String rawRole) {
    final Matcher matcher = pattern.matcher(rawRole);
    // Every match in the role is replaced, not only a whole-input match. $n in the template refers
    // to group n, so a literal $ or backslash must be escaped.
    return matcher.replaceAll(template);
  }
}
