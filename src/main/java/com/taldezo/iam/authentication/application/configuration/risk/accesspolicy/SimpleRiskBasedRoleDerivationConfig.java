/*
 * Holds a role derivation rule whose property descriptions say the target role applies when the
 * user has at least one required role and all mandatory risk tags, and none of the excluding tags.
 * The static validator works on the raw plugin configuration rather than on an instance. It reads
 * both tag lists through the value readers and turns each list into a set of trimmed names. It
 * rejects the configuration when a name repeats within one list or appears in both lists.
 */
package com.taldezo.iam.authentication.application.configuration.risk.accesspolicy;

import com.taldezo.iam.authentication.application.configuration.risk.RiskTagPlugin;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple role derivation from Risk Tags.
 *
 * <p>If the required roles and risk tags are present and forbidden risk tags are absent, the
 * target role is derived. The new role can then later be used in an access policy rule.
 */
@Plugin(
    description = "An access policy rule deriving new roles from existing roles and Risk Tags.",
    displayName = "Simple Risk-based Role Derivation")
@Groups(
    groupSequence = {
      SimpleRiskBasedRoleDerivationConfig.RULE_PRECONDTIONS,
      SimpleRiskBasedRoleDerivationConfig.TARGET_ROLE
    },
    openGroups = {
      SimpleRiskBasedRoleDerivationConfig.RULE_PRECONDTIONS,
      SimpleRiskBasedRoleDerivationConfig.TARGET_ROLE
    })
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SimpleRiskBasedRoleDerivationConfig implements RoleDerivationRuleConfig {

  // Used by @Groups and by every @GroupProperty below, so renaming a group here changes both
  // places at once.
  static final String RULE_PRECONDTIONS = "Preconditions";
  static final String TARGET_ROLE = "Target Role";

  // Optional; a single matching role is enough, unlike mandatoryRiskTags, where every tag must be
  // present.
  @StringListProperty(
      description =
          "If defined, this rule only matches if the user has <em>at least one</em> of the specified roles.",
      optional = true,
      exampleElements = {"weak"})
  @GroupProperty(groupIdentifier = RULE_PRECONDTIONS)
  private List<String> requiredRoles;

  @PluginListProperty(
      description =
          "If defined, this rule only matches if the user has <em>all</em> of the specified Risk Tags.",
      optional = true)
  @GroupProperty(groupIdentifier = RULE_PRECONDTIONS)
  private List<RiskTagPlugin> mandatoryRiskTags;

  // Must stay equal to the name of the mandatoryRiskTags field, because the validator reads the
  // list and reports conflicts under this string.
  private static final String REQUIRED_RISK_TAGS_FIELD = "mandatoryRiskTags";

  @PluginListProperty(
      description = "A list of Risk Tags that <b>must not</b> be present.",
      optional = true)
  @GroupProperty(groupIdentifier = RULE_PRECONDTIONS)
  private List<RiskTagPlugin> excludingRiskTags;

  // Serves the same purpose for the excludingRiskTags field.
  private static final String EXCLUDING_RISK_TAGS_FIELD = "excludingRiskTags";

  // The only mandatory property; every precondition may be left out.
  @StringProperty(
      description = "The resulting role if all required roles and risk tags can be satisfied.",
      optional = false,
      exampleValues = {"strong"})
  @GroupProperty(groupIdentifier = TARGET_ROLE)
  private String targetRole;

  // Static so it can check the raw configuration without an instance. It throws on the first
  // problem it finds, either a repeated name inside one list or a name that appears in both lists.
  @ConfigurationValidator
  public static void validateRiskTagsConstraints(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    // An empty list gives an empty name set, which can never conflict.
    List<PluginConfiguration> requiredRiskTagsConfig =
        PluginListPropertyValueReader.effectivePluginListPropertyValue(
            config, REQUIRED_RISK_TAGS_FIELD, env, context);
    // A repeated name inside the mandatory list throws here, before the check across both lists
    // runs.
    Set<String> requiredriskTags = getRiskTagNames(requiredRiskTagsConfig, env, context);

    List<PluginConfiguration> excludingRiskTagsConfig =
        PluginListPropertyValueReader.effectivePluginListPropertyValue(
            config, EXCLUDING_RISK_TAGS_FIELD, env, context);
    Set<String> excludingRiskTags = getRiskTagNames(excludingRiskTagsConfig, env, context);

    // Guava returns a view over both sets, and its string form lists the shared names. For
    // example, mandatory {europe, vpn} and excluding {europe} produce a message ending in
    // [europe].
    Sets.SetView<String> intersection = Sets.intersection(requiredriskTags, excludingRiskTags);
    if (!intersection.isEmpty()) {
      // The violation is reported against the mandatory list, although editing either list would
      // resolve it.
      throw new PropertyConstraintViolationException(
          REQUIRED_RISK_TAGS_FIELD,
          config,
          env,
          context,
          "The following risk tag(s) are defined in both required and excluding lists: "
              + intersection);
    }
  }

  private static Set<String> getRiskTagNames(
      List<PluginConfiguration> riskTagPlugins,
      ConfigurationEnvironment env,
      ConfigurationContext context)
      throws ConfigurationException {
    // A HashSet makes add return false for a repeated name, which drives the duplicate check
    // below.
    Set<String> names = new HashSet<>();
    for (PluginConfiguration plugin : riskTagPlugins) {
      // trimToNull turns a missing, empty or whitespace-only name into null and strips surrounding
      // spaces, so ' europe' and 'europe' count as the same tag.
      String riskTagName =
          StringUtils.trimToNull(
              StringPropertyValueReader.effectiveStringConfigValue(
                  plugin, RiskTagPlugin.NAME_FIELD, env, context));
      // Null names are skipped rather than added, so blank tags never clash and never appear in
      // the result.
      if (riskTagName != null && !names.add(riskTagName)) {
        // Reported against the name property of the later entry that repeats the name.
        throw new PropertyConstraintViolationException(
            RiskTagPlugin.NAME_FIELD,
            plugin,
            env,
            context,
            "Duplicate Risk Tag name: " + riskTagName);
      }
    }

    // Holds each non-blank trimmed name once, in no particular order.
    return names;
  }
}
