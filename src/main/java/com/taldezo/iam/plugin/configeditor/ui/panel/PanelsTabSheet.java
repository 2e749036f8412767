/*
 * Builds a tab sheet of search, error, optional variables, docs and environment-properties panels
 * over a shared ConfigEditorState. A panel's content is refreshed only while its tab is selected.
 * Callers use the public update methods, and each one delegates to updatePanel, which finds the
 * selected panel by comparing the selected tab's component with each panel's content by identity.
 * Changing tabs updates the newly selected panel, so a panel skipped while hidden catches up when
 * it is shown. The error tab's icon is recomputed on every updateErrorPanel call, even when that
 * tab is hidden.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.configeditor.shared.application.ConfigEditorProperties;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.data.ConfigEditorState;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSpecificPropertyBean;
import com.taldezo.iam.plugin.configeditor.data.ErrorBean;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.io.Serializable;
import java.util.Set;

@SuppressWarnings("PMD.TooManyMethods")
public final class PanelsTabSheet {

    private final TabSheet tabSheet = new TabSheet();
    private final SearchPanel searchPanel = new SearchPanel();
    private final GlobalErrorDataSource errorDataSource;
    private final ErrorPanel errorPanel;
    private final EnvironmentSelection environmentSelection;
    private final EnvironmentValuesPanel environmentValuesPanel;
    private final ConfigurationVariablesPanel variablesPanel;
    private final DocsPanel docsPanel;

    public PanelsTabSheet(ConfigEditorState state,
                          SelectionListener<ErrorBean> errorSelected,
                          SelectionListener<EnvironmentSpecificPropertyBean> environmentSpecificPropertySelected) {
        // Each call on this data source reads the validation flag and global errors from the
        // state, so the error panel and tab icon see current values.
        errorDataSource = new GlobalErrorDataSource(state);
        errorPanel = new ErrorPanel(errorDataSource, errorSelected);
        environmentSelection = state.getEnvironmentSelection();
        // Method references let the panels pull data from the state when they update, rather than
        // receiving a copy at construction.
        environmentValuesPanel = new EnvironmentValuesPanel(state::getEnvironmentSpecificProperties,
                                                            environmentSpecificPropertySelected);
        variablesPanel = new ConfigurationVariablesPanel(state::getAllPluginConfigurations,
                                                         () -> state.getEnvironmentSelection().isEnabled());
        docsPanel = new DocsPanel(state::getDocsText);
        buildTabSheet();
    }

    private void buildTabSheet() {
        tabSheet.setSizeFull();
        tabSheet.addStyleName("framed");
        tabSheet.setId("tabsheet");
        // Any tab switch triggers update() on the panel that is now selected.
        tabSheet.addSelectedTabChangeListener(
                (TabSheet.SelectedTabChangeListener & Serializable) event -> updateSelectedTab());
        tabSheet.addTab(searchPanel.getContent(), "Search", GuiResources.ICON_SEARCH)
                .setId("searchTabSelector");
        // The error tab starts with the validation-disabled icon until updateErrorPanel sets the
        // real one.
        tabSheet.addTab(errorPanel.getContent(), "Errors", GuiResources.ICON_VALIDATION_DISABLED)
                .setId("errorsTabSelector");
        // When this setting is off, the variables panel is still built but never added, so its
        // content is never the selected tab and updateVariablesPanel does nothing.
        if (ConfigEditorProperties.configEditorProperties().isShowVariables()) {
            tabSheet.addTab(variablesPanel.getContent(), "Variables", GuiResources.ICON_SHOW_VARIABLE)
                    .setId("variablesTabSelector");
        }
        // Without the environment tab the order is Search, Errors, then Variables if shown, then
        // Docs.
        tabSheet.addTab(docsPanel.getContent(), "Docs", GuiResources.ICON_INFO)
                .setId("docsTabSelector");
    }

    private void updateSelectedTab() {
        getSelectedPanelContainer().update();
    }

    public Component getContent() {
        return tabSheet;
    }

    public void selectDocsPanel() {
        selectPanel(docsPanel);
    }

    public void selectErrorPanel() {
        selectPanel(errorPanel);
    }

    private void selectPanel(PanelContainer panel) {
        tabSheet.setSelectedTab(panel.getContent());
    }

    public void updateSearchPanel() {
        updatePanel(searchPanel);
    }

    public void updateVariablesPanel() {
        updatePanel(variablesPanel);
    }

    public void updateErrorPanel() {
        // The icon is set before the selection check in updatePanel, so the tab header shows the
        // validation state even when another tab is open.
        tabSheet.getTab(errorPanel.getContent()).setIcon(errorPanelIcon());
        updatePanel(errorPanel);
    }

    /**
     * Precedence: disabled validation wins; otherwise an empty error set gives the OK icon and any
     * error gives the error icon.
     */
    private ThemeResource errorPanelIcon() {
        if (!errorDataSource.isValidationEnabled()) {
            return GuiResources.ICON_VALIDATION_DISABLED;
        } else if (errorDataSource.getErrors().isEmpty()) {
            return GuiResources.ICON_VALIDATION_OK;
        } else {
            return GuiResources.ICON_VALIDATION_ERROR;
        }
    }

    public void updateConfigurationEnvironment() {
        // The common environment has no environment-specific values, so its tab is removed. Any
        // other environment gets the tab inserted at position 2, after Search and Errors.
        if (environmentSelection.getSelectedEnvironment().isCommonEnvironment()) {
            tabSheet.removeComponent(environmentValuesPanel.getContent());
        } else {
            tabSheet.addTab(environmentValuesPanel.getContent(),
                            "Env Properties",
                            GuiResources.ICON_ENVIRONMENT_PROPERTIES,
                            2).setId("envPropertiesTabSelector");
        }
        // Search scope includes the selected environment, so search results are refreshed too, if
        // that tab is open.
        updateSearchPanel();
        updateEnvironmentValuesPanel();
    }

    public void updateEnvironmentValuesPanel() {
        updatePanel(environmentValuesPanel);
    }

    public void updateDocsPanel() {
        updatePanel(docsPanel);
    }

    private void updatePanel(PanelContainer panel) {
        // Identity comparison on the selected panel; a panel that is not shown skips the work and
        // is updated by the tab change listener when selected.
        if (getSelectedPanelContainer() == panel) {
            panel.update();
        }
    }

    private PanelContainer getSelectedPanelContainer() {
        Component selectedTab = tabSheet.getSelectedTab();
        if (selectedTab == searchPanel.getContent()) {
            return searchPanel;
        }
        if (selectedTab == errorPanel.getContent()) {
            return errorPanel;
        }
        if (selectedTab == environmentValuesPanel.getContent()) {
            return environmentValuesPanel;
        }
        if (selectedTab == docsPanel.getContent()) {
            return docsPanel;
        }
        if (selectedTab == variablesPanel.getContent()) {
            return variablesPanel;
        }
        // Reached only when the selected component is none of the five panel contents.
        throw new IllegalStateException("Invalid selected tab: " + selectedTab);
    }

    /**
     * Adapter exposing the state's validation flag and global error set through ErrorDataSource.
     */
    private static class GlobalErrorDataSource implements ErrorDataSource {

        private final ConfigEditorState state;

        public GlobalErrorDataSource(ConfigEditorState state) {
            this.state = state;
        }

        @Override
        public boolean isValidationEnabled() {
            return state.isValidationEnabled();
        }

        @Override
        public Set<ConfigurationException> getErrors() {
            return state.getGlobalErrors();
        }

    }

}
