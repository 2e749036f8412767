/*
 * Runs a flow step in which the user picks one subflow out of the options whose conditions hold.
 * initialize filters the injected options, then either routes at once (fallback flow, failure, or
 * the single auto-selected option) or stores the options in the step session and waits. getOptions
 * and select read that session, so they depend on initialize having taken the waiting path. When
 * last-selection settings and a known user are both present, the previous choice is flagged on
 * entry and saved after a valid select.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import static java.lang.String.format;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.SelectionStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.application.configuration.selection.CommonSelectionStepConfig;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptions;
import com.taldezo.iam.flow.domain.model.selection.step.SelectableOption;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(value = CommonSelectionStepConfig.class)
public class SelectionStepImpl implements SelectionStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(SelectionStepImpl.class);

    /**
     * These are the keys of the attribute built by addOptions. The map under selectionInfo holds
     * the option names under options and, when one is flagged, the last chosen name under
     * lastSelected.
     */
    private static final String SELECTION_INFO = "selectionInfo";
    private static final String OPTIONS_ATTRIBUTE = "options";
    private static final String LAST_SELECTED_ATTRIBUTE = "lastSelected";

    /**
     * Each use calls get(), so these values are fetched when a method runs rather than when the
     * step is constructed.
     */
    private final Provider<SelectionStepSession> stepSession;
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<List<SelectableOption>> selectionOptions;
    private final Provider<Optional<LastSelectionSettings>> lastSelectionSettings;
    private final Provider<SelectionSettings> settings;

    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public SelectionStepImpl(final Provider<SelectionSettings> settings,
            final Provider<SelectionStepSession> stepSession,
            final SigningLogger signingLogger,
            final Provider<PrincipalInfo> principalInfo,
            final Provider<List<SelectableOption>> selectionOptions,
            final Provider<Optional<LastSelectionSettings>> lastSelectionSettings,
            final HelpdeskLogger helpdeskLogger) {

        this.settings = settings;
        this.stepSession = stepSession;
        this.signingLogger = signingLogger;
        this.principalInfo = principalInfo;
        this.selectionOptions = selectionOptions;
        this.lastSelectionSettings = lastSelectionSettings;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public StepResult initialize() {
        List<Option> selectableOptions = detemineSelectableOptions();

        // With nothing selectable, hasFallbackFlow decides between routing to
        // Option.FALLBACK_OPTION and failing with SELECTION_FAILED. Neither path touches the
        // session.
        if (selectableOptions.isEmpty()) {
            if (settings.get().hasFallbackFlow()) {
                LOG.info("No option condition is fulfilled - selecting fallback flow");
                return stepResultFactory().selectSubflow(Option.FALLBACK_OPTION).build();
            } else {
                LOG.info("No subflow is selectable - abort");

                // The helpdesk entry is written only when a known identity exists, so userId()
                // cannot throw here.
                this.principalInfo.get().getKnownIdentity()
                        .ifPresent(id -> helpdeskLogger.log(userId(), "Aborting flow because no option is selectable."));

                return stepResultFactory().fail(SelectionError.SELECTION_FAILED).build();
            }
        }

        // This path returns before setOptions, so the session options are not filled when the only
        // option is picked automatically.
        if (selectableOptions.size() == 1 && settings.get().autoSelectOnlyOption()) {
            signingLogger.log("Automatically selecting option '%s' for user '%s' since it is the only option that is available.",
                    selectableOptions.getFirst(), UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()));
            return stepResultFactory().selectSubflow(selectableOptions.getFirst()).build();
        }
        // Flags the previous choice, if it is still selectable, before the list is stored, so that
        // addOptions and getOptions can report it.
        selectableOptions = determineLastSelection(selectableOptions);
        stepSession.get().setOptions(selectableOptions);

        // The stay result carries the selectionInfo attribute built from the session that was just
        // filled.
        return addOptions(stepResultFactory().stay(SelectionStepActions.SELECTION_REQUIRED)).build();
    }

    @Override
    public Optional<StepSession> createSession() {
        return Optional.of(new SelectionStepSession());
    }

    @Override
    public String getDescription() {
        return "Selection Step";
    }

    /**
     * Keeps only the options whose isSelectable holds, in the injected list order, and unwraps
     * each one to its Option.
     */
    private List<Option> detemineSelectableOptions() {
        return selectionOptions.get().stream()
                .filter(SelectableOption::isSelectable)
                .map(SelectableOption::getOption).collect(Collectors.toList());
    }

    @Override
    public StepResult getOptions() {
        final Set<Option> options = stepSession.get().getSelectableOptions();
        // An empty set is answered as an unexpected call rather than as an empty choice.
        if (options.isEmpty()) {
            return stepResultFactory().failDueToUnexpectedCall("no options available for selection").build();
        }

        return stepResultFactory().stay(SelectionStepActions.SELECTION_REQUIRED)
                .resultData(new SelectionOptions(options))
                .build();
    }

    @Override
    public StepResult select(final Option option) {
        // Matching is by name only, so select(Option.of("B")) is accepted when the session holds B
        // flagged as last selected.
        final Set<String> options = stepSession.get().getSelectableOptions().stream()
                .map(Option::getName)
                .collect(Collectors.toSet());
        if (options.isEmpty()) {
            return stepResultFactory().failDueToUnexpectedCall("no options available for selection").build();
        }

        // An unknown name fails with a retry that keeps the step waiting and resends the option
        // list through addOptions.
        if (!options.contains(option.getName())) {
            LOG.debug(format("Failed to select subflow based on user choice because flow '%s' is not available.", option));
            return addOptions(stepResultFactory().failRetry(SelectionError.SELECTION_FAILED, SelectionStepActions.SELECTION_REQUIRED)).build();
        }

        signingLogger.log("User '%s' selected option '%s'.",
                UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()), option);
        // The choice is persisted before the subflow result is built. This is a no-op when
        // last-selection settings or a known user are missing.
        updateSelectedOption(option);
        return stepResultFactory().selectSubflow(option).build();
    }

    private void updateSelectedOption(final Option option) {
        if (!isLastSelectionAvailable()) {
            return;
        }
        LOG.debug(format("Updating last selection for user %s. User selected option %s.", userId(), option.getName()));
        final Optional<LastSelection> lastSelection = getLastSelection(userId());
        // The new record uses the configured step id and null for selectedAt. The earlier lookup
        // only decides between insert and update.
        final LastSelection newSelection = LastSelection.lastSelection(userId(),
                option,
                lastSelectionSettings.get().get().getStepId(),
                null);

        if (lastSelection.isEmpty()) {
            lastSelectionRepositoy().insert(newSelection);
        } else {
            lastSelectionRepositoy().update(newSelection);
        }
    }

    /**
     * Example: session options A and B, with B flagged, give selectionInfo with options holding
     * names A and B and lastSelected holding B. Only the first flagged option found is reported.
     */
    private StepResultBuilder addOptions(final StepResultBuilder builder) {
        final Map<String, Object> info = new HashMap<>();
        final Set<Option> options = stepSession.get().getSelectableOptions();
        info.put(OPTIONS_ATTRIBUTE, options.stream().map(Option::getName).toList());
        options.stream().filter(Option::isLastSelected).findFirst()
                .ifPresent(last -> info.put(LAST_SELECTED_ATTRIBUTE, last.getName()));
        builder.addAdditionalAttribute(SELECTION_INFO, info);
        return builder;
    }

    private Optional<LastSelection> getLastSelection(final UserId userId) {
        return lastSelectionRepositoy().find(userId, lastSelectionSettings.get().get().getStepId());
    }

    /**
     * Throws FailureException when no identity is known. The last-selection paths check
     * isLastSelectionAvailable before calling this.
     */
    private UserId userId() {
        return this.principalInfo.get().getKnownIdentity().map(UserIdentity::id)
                .orElseThrow(() -> new FailureException("No user identifed."));
    }

    /**
     * If the stored option is still selectable, it is replaced by Option.lastSelectedOptionOf with
     * the same name. Otherwise the input list is returned unchanged.
     */
    private List<Option> determineLastSelection(final List<Option> selectableOptions) {
        if (!isLastSelectionAvailable()) {
            return selectableOptions;
        }
        final Optional<LastSelection> lastSelection = getLastSelection(userId());
        if (lastSelection.isEmpty()) {
            LOG.debug(format("No last selection was found for user %s.", userId()));
            return selectableOptions;
        }
        final String optionName = lastSelection.get().getSelectedOption().getName();
        final Option selectedOption = Option.of(optionName);
        // The containment check and the replacement below both rely on Option equality between
        // Option.of(name) and the injected options.
        if (!selectableOptions.contains(selectedOption)) {
            LOG.debug(format("The last selection option %s for user %s is not a valid option. Ignoring last selection.", optionName, userId()));
            return selectableOptions;
        }
        LOG.debug(format("Last selection option %s was found for user %s.", optionName, userId()));
        return selectableOptions.stream()
                .map(option -> option.equals(selectedOption) ? Option.lastSelectedOptionOf(selectedOption.getName()) : option)
                .toList();
    }

    /**
     * Requires both configured last-selection settings and a known user. This guard is what lets
     * callers use Optional.get() on the settings and call userId() without failing.
     */
    private boolean isLastSelectionAvailable() {
        return lastSelectionSettings.get().isPresent() && principalInfo.get().getKnownIdentity().isPresent();
    }

    @Nonnull
    private LastSelectionRepository lastSelectionRepositoy() {
        return lastSelectionSettings.get().get().getLastSelectionRepository();
    }
}
