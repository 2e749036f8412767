/*
 * Shows a modal export window whose option group switches between exporting all environments and
 * exporting only selected ones, with a FileDownloader attached to the Download button. Each option
 * object both redraws the area under the option group and produces the TranslationFilter for its
 * mode, and its toString is the caption the group shows. The download resource receives the
 * container and a reference to getTranslationFilters, so the filter comes from whichever option is
 * selected when the resource calls it.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.ui.DownloadConfigurationResource;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.service.IncludeAllFilter;
import com.taldezo.iam.plugin.framework.application.service.IncludeConnectedFilter;
import com.taldezo.iam.plugin.framework.application.service.TranslationFilter;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.FileDownloader;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.ListSelect;
import com.vaadin.v7.ui.OptionGroup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Collection;

public class ExportConfigurationDialog extends Window {

    /**
     * Pixel width of the environment list and hint, inside the 500-pixel window.
     */
    private static final int DEFAULT_FIELD_WIDTH = 400;

    private final OptionGroup optionGroup = new OptionGroup();

    /**
     * Area the selected option fills: empty for export-all, the environment list and hint for
     * export-specific.
     */
    private final VerticalLayout dynamicContentLayout = new VerticalLayout();
    private final Button downloadButton = new Button("Download");

    @SuppressWarnings("squid:S2095")
    public ExportConfigurationDialog(ConfigContainer configContainer) {
        setWidth(500, Unit.PIXELS);
        setCaption("Export environment-specific Properties");
        setResizable(false);
        setModal(true);

        setId("downloadConfigDialog");

        VerticalLayout layout = new VerticalLayout();

        ExportAll exportAll = new ExportAll();
        optionGroup.addItem(exportAll);
        ExportSpecific exportSpecific = new ExportSpecific(configContainer.getDictionary());
        optionGroup.addItem(exportSpecific);
        optionGroup.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> {
                    // The option group's value is the option object itself, so this cast holds for
                    // both items.
                    UpdateLayoutAction updateLayoutAction = (UpdateLayoutAction) event.getProperty().getValue();
                    updateLayoutAction.updateUI(dynamicContentLayout, downloadButton);
                }
        );
        // Selected after the listener is registered, so the listener runs once and sets the
        // initial area and button state.
        optionGroup.select(exportAll);

        layout.addComponent(optionGroup);

        dynamicContentLayout.setSpacing(false);
        dynamicContentLayout.setMargin(new MarginInfo(false, true, false, true));
        layout.addComponent(dynamicContentLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidth("100%");
        downloadButton.setClickShortcut(KeyCode.ENTER);
        downloadButton.addStyleName("primary");

        downloadButton.setId("downloadButton");
        buttonLayout.addComponent(downloadButton);
        buttonLayout.setComponentAlignment(downloadButton, Alignment.MIDDLE_RIGHT);

        layout.addComponent(buttonLayout);

        setContent(layout);

        downloadButton.focus();

        // Suppliers rather than values are passed, so later option or environment changes reach
        // the download without rebuilding the resource.
        FileDownloader configFileDownloader =
                new FileDownloader(new DownloadConfigurationResource(() -> configContainer,
                        this::getTranslationFilters));

        // add resource to the download button
        configFileDownloader.extend(downloadButton);
    }

    /**
     * Called by the download resource; delegates to the selected option, for example ExportAll
     * yields an IncludeAllFilter.
     */
    private TranslationFilter getTranslationFilters() {
        TranslationFiltersProducer translationFiltersProducer = (TranslationFiltersProducer) optionGroup.getValue();
        return translationFiltersProducer.getTranslationFilters();
    }

    /**
     * Both options implement it: clear the given layout, put the option's own controls in it and
     * decide whether the submit component is enabled.
     */
    private interface UpdateLayoutAction {

        void updateUI(Layout layout, Component submitComponent);
    }

    private interface TranslationFiltersProducer {

        TranslationFilter getTranslationFilters();
    }

    /**
     * Export-all mode: no extra controls, Download always enabled, and a filter that includes
     * everything.
     */
    private static final class ExportAll implements TranslationFiltersProducer, UpdateLayoutAction {

        @Override
        public void updateUI(Layout layout, Component submitComponent) {
            layout.removeAllComponents();
            submitComponent.setEnabled(true);
        }

        @Override
        public String toString() {
            return "Export all environments (default)";
        }

        @Override
        public TranslationFilter getTranslationFilters() {
            return new IncludeAllFilter();
        }
    }

    /**
     * Export-specific mode: its list and hint are built once and reused, so a selection made
     * earlier is still there after switching away and back.
     */
    private static final class ExportSpecific implements TranslationFiltersProducer, UpdateLayoutAction {

        private final ListSelect environmentsSelection;

        private final VerticalLayout environmentsSelectionLayout;

        private final PluginConfigurationDictionary dictionary;

        private ExportSpecific(PluginConfigurationDictionary dictionary) {
            this.dictionary = dictionary;
            this.environmentsSelection = new ListSelect();
            this.environmentsSelection.setId("configurationEnvironmentList");
            this.environmentsSelection.setMultiSelect(true);
            this.environmentsSelection.setNullSelectionAllowed(false);
            this.environmentsSelection.setWidth(DEFAULT_FIELD_WIDTH, Unit.PIXELS);

            // The common environment is left out, so only concrete environments can be chosen; if
            // none remain the list stays empty.
            dictionary.getConfigurationEnvironments().stream()
                    .filter(env -> !env.isCommonEnvironment())
                    .forEach(environmentsSelection::addItem);

            this.environmentsSelectionLayout = new VerticalLayout();
            this.environmentsSelectionLayout.setMargin(false);
            this.environmentsSelectionLayout.addComponent(environmentsSelection);

            VerticalLayout hintLayout = new VerticalLayout();
            hintLayout.setSpacing(false);
            hintLayout.setMargin(false);
            hintLayout.setWidth(DEFAULT_FIELD_WIDTH, Unit.PIXELS);
            // The icon path joins the theme folder and the validation warning icon name; HTML
            // content mode makes the img and paragraph tags render.
            Label hint = new Label("<img src=\"VAADIN/themes/medusa/" + GuiResources.ICON_VALIDATION_WARNING
                    + "\" height=\"16px\"/> The exported configuration will "
                    + "contain environment-specific values only for the selected environments."
                    + "<p>All unconnected configuration elements are removed."
                    + "</br>Changes made in the selected environment's IAM instance cannot be imported back to the "
                    + "main configuration file with all environment values (exception: sensitive values kept "
                    + "in local files)."
                    + "</p>", ContentMode.HTML);
            hint.setWidth(100, Unit.PERCENTAGE);
            hintLayout.addComponent(hint);

            this.environmentsSelectionLayout.addComponent(hintLayout);
        }

        @Override
        public void updateUI(Layout layout, Component submitComponent) {
            // Example: switching here with nothing selected disables Download and adds a listener
            // that enables it on the list's next change; with an earlier selection kept, Download
            // is enabled at once.
            layout.removeAllComponents();
            Collection<ConfigurationEnvironment> configurationEnvironments = getSelectedEnvironments();
            submitComponent.setEnabled(!configurationEnvironments.isEmpty());
            if (configurationEnvironments.isEmpty()) {
                this.environmentsSelection.addValueChangeListener(
                        (Property.ValueChangeListener & Serializable) event -> submitComponent.setEnabled(true)
                );
            }
            layout.addComponent(environmentsSelectionLayout);
        }

        @SuppressWarnings("unchecked")
        private Collection<ConfigurationEnvironment> getSelectedEnvironments() {
            // The multi-select list returns a collection of the chosen items, which are the
            // ConfigurationEnvironment objects added in the constructor.
            return (Collection<ConfigurationEnvironment>) environmentsSelection.getValue();
        }

        @Override
        public String toString() {
            return "Export with values for specific environment(s)";
        }

        @Override
        public TranslationFilter getTranslationFilters() {
            // Combines the chosen environments, the plugin display names of every
            // IamModuleConfigRoot as connected root ids and the dictionary's current tree roots,
            // all read when the filter is requested.
            return IncludeConnectedFilter.with()
                    .environments(getSelectedEnvironments())
                    .connectedTreeRootIds(IamModuleConfigRoot.getRootPluginDisplayNames())
                    .configTreeRoots(dictionary.getConfigTreeRoots())
                    .build();
        }

        @SuppressFBWarnings(justification = "generated code")
        public VerticalLayout getEnvironmentsSelectionLayout() {
            return environmentsSelectionLayout;
        }
    }
}
