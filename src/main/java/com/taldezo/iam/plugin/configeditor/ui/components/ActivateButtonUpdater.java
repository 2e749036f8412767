/*
 * Enables the apply icon only when the last loaded configuration is known to be a regular document
 * rather than a snippet, and the environment context allows activation. It listens to two separate
 * event sources, environment selection changes and configuration loads, and keeps the latest value
 * of each. After either event it recomputes the icon state, so the result always reflects both.
 * Until a configuration has loaded, the icon stays disabled whatever the environment.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.ConfigurationLoadListener;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionChangeListener;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import java.util.Optional;

/**
 * Streamlined logic how to enable / disable the activate button.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
public class ActivateButtonUpdater implements EnvironmentSelectionChangeListener, ConfigurationLoadListener {

    private final IconWithLabel applyIcon;
    private final ConfigurationEnvironment instanceEnvironment;
    /**
     * Empty until the first selection event; while empty, the environment check passes only if the
     * instance itself is in the common environment.
     */
    private Optional<EnvironmentSelection> lastEnvironmentSelection = Optional.empty();
    /**
     * Three states: empty before any load, true for a snippet, false for a regular configuration.
     */
    private Optional<Boolean> lastLoadedConfigIsSnippet = Optional.empty();

    @Override
    public void environmentSelectionChanged(EnvironmentSelection environmentSelection) {
        lastEnvironmentSelection = Optional.of(environmentSelection);
        updateActivationButtonState();
    }

    @Override
    public void newConfigurationLoaded(ConfigurationLoadedEvent event) {
        // Stored before recomputing so that a later selection change can reuse it.
        lastLoadedConfigIsSnippet = Optional.of(event.getHandler().getDictionary().isDocumentTypeSnippet());
        updateActivationButtonState();
    }

    @Override
    public void failedToLoadConfig(FailedToLoadConfigurationEvent event) {
        // not relevant for that class
    }

    private void updateActivationButtonState() {
        if (isRegularConfig() && activationPossibleInCurrentEnvironment()) {
            applyIcon.enable();
        } else {
            applyIcon.disable();
        }
    }

    private boolean isRegularConfig() {
        // Empty counts as not regular, so before any load the icon remains disabled.
        return lastLoadedConfigIsSnippet.isPresent() && !lastLoadedConfigIsSnippet.get();
    }

    /**
     * A common instance allows activation whatever is selected; otherwise the selection must be
     * common or equal the instance's environment, e.g. instance "X" (not common) with "X" selected
     * gives true, and with another non-common environment selected gives false.
     */
    private boolean activationPossibleInCurrentEnvironment() {
        return
                instanceEnvironment.isCommonEnvironment() // in common environment we support activation
                        || (
                        lastEnvironmentSelection.isPresent() &&
                                isCommonOrInstanceEnvironmentSelected(lastEnvironmentSelection.get())
                );
    }

    private boolean isCommonOrInstanceEnvironmentSelected(EnvironmentSelection selection) {
        ConfigurationEnvironment selected = selection.getSelectedEnvironment();
        return
                selected.isCommonEnvironment() ||
                        selected.equals(instanceEnvironment);
    }

}
