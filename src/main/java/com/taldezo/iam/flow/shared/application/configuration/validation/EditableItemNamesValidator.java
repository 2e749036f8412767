/*
 * Checks the data item list of a step configuration before use. validateItemNames resolves one
 * name per item and rejects the reserved name and any duplicates. validateMaxOneMtanNumberAndLabel
 * allows at most one mTAN number item and one mTAN label item. How a name is found depends on the
 * item's plugin class: mTAN number, mTAN label and email items use their "key" string property.
 * Other items read "contextDataName" from their nested "contextDataName" plugin. Both checks are
 * independent and report through PropertyConstraintViolationException.
 */
package com.taldezo.iam.flow.shared.application.configuration.validation;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Validates that items have unique, non-reserved names and that at most one mTAN number and one mTAN label item exist.
 */
@RequiredArgsConstructor
@Data
public final class EditableItemNamesValidator {
  /**
   * stepConfig and itemsPropertyName serve only to tie a reported violation to the items property
   * of the owning step.
   */
  private final PluginConfiguration stepConfig;
  private final String itemsPropertyName;
  private final List<PluginConfiguration> itemConfigs;
  private final ConfigurationContext context;
  private final ConfigurationEnvironment environment;

  public void validateItemNames() throws PropertyConstraintViolationException {
    // Items whose name cannot be resolved come back as null and are dropped. They therefore count
    // toward neither the reserved-name check nor the uniqueness check.
    List<String> itemNames = itemConfigs.stream()
        .map(name -> extractItemKey(name, environment, context))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    // The match is case-sensitive, so "Username" passes. This check runs before the uniqueness
    // check, so a list holding "username" twice reports the reserved name.
    if (itemNames.contains("username")) {
      throw new PropertyConstraintViolationException(itemsPropertyName, stepConfig, environment, context,
          "'username' is a reserved name for a user item.");
    }

    // A duplicate makes the set smaller than the list. For example, ["a","b","a"] gives a list
    // size of 3 and a set size of 2, so this throws.
    if (itemNames.size() != new HashSet<>(itemNames).size()) {
      throw new PropertyConstraintViolationException(itemsPropertyName, stepConfig, environment, context,
          "Data item names must be unique.");
    }
  }

  public void validateMaxOneMtanNumberAndLabel() throws PropertyConstraintViolationException {
    // Items are counted by exact plugin class name, so only items configured with exactly that
    // class are counted.
    long numNumbers = itemConfigs.stream().filter(EditableItemNamesValidator::isMtanNumberItem).count();
    if (numNumbers > 1L) {
      throw new PropertyConstraintViolationException(itemsPropertyName, stepConfig, environment, context,
          "At most one mTAN Number Item supported.");
    }

    long numLabels = itemConfigs.stream().filter(EditableItemNamesValidator::isMtanLabelItem).count();
    if (numLabels > 1L) {
      throw new PropertyConstraintViolationException(itemsPropertyName, stepConfig, environment, context,
          "At most one mTAN Label Item supported.");
    }
  }

  @Nullable
  private static PluginConfiguration extractNameConfig(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context) {
    try {
      return PluginPropertyValueReader.effectivePluginPropertyValue(pc, "contextDataName", env, context);
    } catch (PropertyTypeMismatchException e) {
      throw new ViolationException(e);
    }
  }

  @Nullable
  private static String extractItemKey(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context) {
    try {
      if (isMtanNumberItem(pc)) {
        return StringPropertyValueReader.effectiveStringConfigValue(pc, "key", env, context);
      }

      if (isMtanLabelItem(pc)) {
        return StringPropertyValueReader.effectiveStringConfigValue(pc, "key", env, context);
      }

      if (EmailItemDefinitionConfig.class.getName().equals(pc.getPluginClassName())) {
        return StringPropertyValueReader.effectiveStringConfigValue(pc, "key", env, context);
      }

      PluginConfiguration nameConfig = extractNameConfig(pc, env, context);
      if (nameConfig == null) {
        return null;
      }
      // The outer property and the nested config's string property share the name
      // "contextDataName".
      return StringPropertyValueReader.effectiveStringConfigValue(nameConfig, "contextDataName", env, context);
    } catch (PropertyTypeMismatchException e) {
      throw new ViolationException(e);
    }
  }

  private static boolean isMtanNumberItem(PluginConfiguration pc) {
    return MtanNumberItemDefinitionConfig.class.getName().equals(pc.getPluginClassName());
  }

  private static boolean isMtanLabelItem(PluginConfiguration pc) {
    return MtanLabelItemDefinitionConfig.class.getName().equals(pc.getPluginClassName());
  }
}
