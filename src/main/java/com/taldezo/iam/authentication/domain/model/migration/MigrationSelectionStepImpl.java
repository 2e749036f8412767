/*
 * Decides which migration subflows a user may pick and handles the choice. initialize drops
 * unselectable and reserved options from the injected list. If none remain it skips the step;
 * otherwise it stores them with skip/reject flags in the step session and stays, waiting for a
 * selection. retrieveOptions, select, skip and reject read only the session. select branches into
 * the chosen subflow, while skip and reject branch into the reserved SKIP_MIGRATION or
 * NEVER_MIGRATE subflow when the session flags allow it. Each accepted choice is written to the
 * signed log.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import static com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionStep.MigrationError.SELECTION_FAILED;
import static com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionStep.MigrationStepActions.MIGRATION_SELECTION_REQUIRED;
import static java.lang.String.format;

import com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionStepConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A step to choose a migration flow. Offers the selectable migration options to the user, along
 * with whether the migration may be skipped or rejected.
 */
@LogicForConfig(MigrationSelectionStepConfig.class)
public final class MigrationSelectionStepImpl implements MigrationSelectionStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(MigrationSelectionStepImpl.class);

  private static final String MIGRATION_INFO = "migrationInfo";
  /**
   * These two reserved names are never offered as ordinary options; they are reachable only
   * through skip() and reject().
   */
  private static final Option SKIP_MIGRATION_OPTION = Option.of("SKIP_MIGRATION");
  private static final Option NEVER_MIGRATE_OPTION = Option.of("NEVER_MIGRATE");
  private static final String OPTIONS_ATTRIBUTE = "options";
  private static final String SKIP_POSSIBLE_ATTRIBUTE = "skipPossible";
  private static final String REJECT_POSSIBLE_ATTRIBUTE = "rejectPossible";
  private static final String NOT_AFTER_ATTRIBUTE = "notAfter";

  private final Provider<MigrationSelectionStepSession> stepSession;

  private final Provider<SigningLogger> signingLogger;

  private final Provider<UserPrincipal> userPrincipal;

  private final Provider<PrincipalInfo> principalInfo;

  /**
   * Full candidate list, which may include the reserved skip and never-migrate entries alongside
   * real subflows.
   */
  private final Provider<List<SelectableMigrationOption>> migrationOptions;

  @Inject
  public MigrationSelectionStepImpl(
      Provider<MigrationSelectionStepSession> stepSession,
      Provider<SigningLogger> signingLogger,
      Provider<UserPrincipal> userPrincipal,
      Provider<PrincipalInfo> principalInfo,
      Provider<List<SelectableMigrationOption>> migrationOptions) {
    this.stepSession = stepSession;
    this.signingLogger = signingLogger;
    this.userPrincipal = userPrincipal;
    this.principalInfo = principalInfo;
    this.migrationOptions = migrationOptions;
  }

  @Override
  public StepResult initialize() {
    List<Option> options = determineMigrationOptions();
    // The step is skipped even when skip or reject would be selectable; for example, if only
    // SKIP_MIGRATION is selectable the list is empty and the user sees nothing.
    if (options.isEmpty()) {
      LOG.info("No migration subflow is selectable - skip migration");
      return stepResultFactory().skip().build();
    }
    // The session must be filled before addInfo, because addInfo reads options and flags back from
    // it.
    initializeSessionValues(options);
    return addInfo(stepResultFactory().stay(MIGRATION_SELECTION_REQUIRED)).build();
  }

  @Override
  public Optional<StepSession> createSession() {
    return Optional.of(new MigrationSelectionStepSession());
  }

  @Override
  public String getDescription() {
    return "Migration Selection Step";
  }

  @Override
  public StepResult retrieveOptions() {
    Set<Option> options = stepSession.get().getMigrationOptions();
    // Options go out twice: their names as result data and the deadline and flags as MigrationInfo
    // metadata.
    MigrationInfo migrationInfo = createMigrationInfo();
    return stepResultFactory()
        .stay(MIGRATION_SELECTION_REQUIRED)
        .resultData(resultDataFromOptions(options))
        .addMetadataItem(MIGRATION_INFO, migrationInfo)
        .build();
  }

  @Override
  public StepResult select(final Option option) {
    Set<Option> options = stepSession.get().getMigrationOptions();

    // An empty session means initialize never stored options, so the call is treated as unexpected
    // rather than retryable.
    if (options.isEmpty()) {
      return stepResultFactory()
          .failDueToUnexpectedCall("no migration options available for selection")
          .build();
    }

    // An option outside the stored set gets a retryable failure that keeps the step waiting for a
    // selection and re-sends the info.
    if (!options.contains(option)) {
      LOG.debug(
          format(
              "Failed to select migration subflow based on user choice because flow '%s' is"
                  + " not available.",
              option));
      return addInfo(stepResultFactory().failRetry(SELECTION_FAILED, MIGRATION_SELECTION_REQUIRED))
          .build();
    }
    signingLogger.get().log("User '%s' selected migration option '%s'.",
        UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()), option);
    return stepResultFactory().selectSubflow(option).build();
  }

  @Override
  public StepResult skip() {
    // The flag comes from the session and was fixed at initialize time, not recomputed from the
    // current candidate list.
    if (!stepSession.get().isSkipPossible()) {
      LOG.debug(
          "Skipping migration is not possible for user %s"
              .formatted(
                  UserIdentityLogs.orElseNotAvailable(
                      principalInfo.get().getKnownIdentity())));
      return stepResultFactory().failDueToUnexpectedCall("Skipping migration is not possible").build();
    }
    signingLogger.get().log("User '%s' skipped migration.",
        UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()));

    return stepResultFactory().selectSubflow(SKIP_MIGRATION_OPTION).build();
  }

   @Override
  public StepResult reject() {
    if (!stepSession.get().isRejectPossible()) {
      LOG.debug(
          "Rejecting migration is not possible for user %s"
              .formatted(
                  UserIdentityLogs.orElseNotAvailable(
                      principalInfo.get().getKnownIdentity())));
      return stepResultFactory().failDueToUnexpectedCall("Rejecting migration is not possible").build();
    }
    signingLogger.get().log("User '%s' rejected migration.",
        UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()));
    return stepResultFactory().selectSubflow(NEVER_MIGRATE_OPTION).build();
  }

  /**
   * The flags are computed from the full candidate list, because the reserved entries were already
   * filtered out of options.
   */
  private void initializeSessionValues(List<Option> options) {
    MigrationSelectionStepSession session = stepSession.get();
    session.setOptions(options);
    session.setRejectPossible(isRejectPossible());
    session.setSkipPossible(isSkipPossible());
  }

  private static StepResultData resultDataFromOptions(Set<Option> options) {
    return new MigrationSelectionOptions(
        options.stream().map(Option::getName).collect(Collectors.toSet()));
  }

  /**
   * notAfter is the user's stored migration date and may be null.
   */
  private MigrationInfo createMigrationInfo() {
    PersistentUser user = userPrincipal.get().user();
    boolean rejectPossible = stepSession.get().isRejectPossible();
    boolean skipPossible = stepSession.get().isSkipPossible();
    return new MigrationInfo(user.getAuthMigrationDate(), rejectPossible, skipPossible);
  }

  private StepResultBuilder addInfo(StepResultBuilder builder) {
    MigrationInfo info = createMigrationInfo();
    // The session holds a Set, so the order of names in this list is unspecified.
    List<String> options = stepSession.get().getMigrationOptions()
            .stream()
            .map(Option::getName)
        .toList();

    Map<String, Object> map = new HashMap<>();
    map.put(REJECT_POSSIBLE_ATTRIBUTE, info.isRejectPossible());
    map.put(SKIP_POSSIBLE_ATTRIBUTE, info.isSkipPossible());
    // The notAfter entry is left out when there is no date, while the other three entries are
    // always present.
    Optional.ofNullable(info.getNotAfter())
        .ifPresent(v -> map.put(NOT_AFTER_ATTRIBUTE, v));
    map.put(OPTIONS_ATTRIBUTE, options);

    builder.addAdditionalAttribute(MIGRATION_INFO, map);

    return builder;
  }

  /**
   * Matches by name only and requires the entry to be selectable; a present but unselectable
   * SKIP_MIGRATION entry gives false.
   */
  private boolean isSkipPossible() {
    return migrationOptions.get().stream()
        .anyMatch(
            o ->
                SKIP_MIGRATION_OPTION.getName().equals(o.getOption().getName()) && o.isSelectable());
  }

  private boolean isRejectPossible() {
    return migrationOptions.get().stream()
        .anyMatch(
            o ->
                NEVER_MIGRATE_OPTION.getName().equals(o.getOption().getName()) && o.isSelectable());
  }

  /**
   * For candidates [A selectable, B unselectable, NEVER_MIGRATE selectable] this returns [A],
   * while isRejectPossible is true.
   */
  private List<Option> determineMigrationOptions() {
    return migrationOptions.get().stream()
        .filter(SelectableMigrationOption::isSelectable)
        .map(SelectableMigrationOption::getOption)
        .filter(o -> !SKIP_MIGRATION_OPTION.getName().equals(o.getName()))
        .filter(o -> !NEVER_MIGRATE_OPTION.getName().equals(o.getName()))
        .toList();
  }
}
