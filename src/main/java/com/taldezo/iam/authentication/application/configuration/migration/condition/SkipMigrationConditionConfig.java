/*
 * Flow condition configuration that holds a list of migration selection options; Lombok generates
 * its builder, a no-argument and an all-argument constructor, and the read-only accessor.
 */
package com.taldezo.iam.authentication.application.configuration.migration.condition;

import com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionOptionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkipMigrationConditionConfig implements FlowConditionConfig {

  /**
   * Only a getter exists, so the list is fixed once built and stays null after the no-argument
   * constructor.
   */
  @Getter
  private List<MigrationSelectionOptionConfig> options;
}
