/*
 * Static helpers that build selection-step settings from configuration. createSelectionSettings
 * copies two flags into SelectionSettings. createLastSelectionSettings builds a database-backed
 * last-selection repository, but only when both a step id and a repository config are given. The
 * private jooqConfig method translates the repository config into a JooqConfig.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.application.configuration.selection.CommonSelectionStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.selection.LastSelectionRepositoryConfig;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionRepository;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionSettings;
import com.taldezo.iam.flow.shared.domain.model.selection.step.SelectionSettings;
import com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryImpl;

import java.util.List;
import java.util.Optional;

/**
 * Common factory for creating settings for selection steps
 *
 */
public final class SelectionSettingsFactory {

  /**
   * create selection settings for a selection
   */
  public static SelectionSettings createSelectionSettings(
      CommonSelectionStepConfig config) {
    // Only the auto-select-only-option and fallback-flow flags are carried over.
    return SelectionSettings.builder()
        .autoSelectOnlyOption(config.isAutoSelectOnlyOption())
        .hasFallbackFlow(config.hasFallbackFlow())
        .build();
  }

  public static Optional<LastSelectionSettings> createLastSelectionSettings(
      Optional<StepId> stepId, Optional<LastSelectionRepositoryConfig> repositoryConfig) {
    // Both inputs are required. For example, a present step id with an empty repository config
    // returns Optional.empty(), and so does the reverse.
    if (repositoryConfig.isPresent() && stepId.isPresent()) {
      // Each call creates a new repository with its own JooqConfig; nothing is cached between
      // calls.
      LastSelectionRepository lastSelectionRepository = new LastSelectionRepositoryImpl(
          jooqConfig(repositoryConfig.get()));
      return Optional.of(new LastSelectionSettings(lastSelectionRepository, stepId.get()));
    } else {
      return Optional.empty();
    }
  }

  private static JooqConfig jooqConfig(LastSelectionRepositoryConfig config) {

    // The dialect comes from the data source's database type. The sequence name is set only for
    // ORACLE and is null for every other type.
    return new JooqConfig(
        config.getSqlDataSource(),   // DataSource
        config.getSqlDataSource().getDbType(),  // DB Dialect
        config.getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "last_selection_seq"
            : null,    // Oracle Sequence name
        List.of(),
        config.isLogQueries(),
        TenantId.tenantId(config.getTenantId()));
  }

  /**
   * Private constructor; the class is used only through its static methods.
   */
  private SelectionSettingsFactory() {
  }
}
