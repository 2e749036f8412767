/*
 * Builds and maintains the toolbar combo box for picking a configuration environment, keeping it
 * in step with a shared EnvironmentSelection model. init must run before select, because init
 * creates the combo box. It rebuilds the item set, adds the add-environment placeholder and one
 * item per initial environment, selects the model's current environment and subscribes to later
 * model changes. Selecting an environment that is not yet listed adds it first. When the model
 * reports selection as disabled, the layout stays hidden and empty.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionBean;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionBeanItem;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionChangeListener;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ConfigurationEnvironmentSelector {

    private final ListDataProvider<EnvironmentSelectionBean> selectionContainer;
    /**
     * Backing collection of the data provider; items are deduplicated by equals, which decides
     * whether addEnvironment registers a new listener.
     */
    private final Set<EnvironmentSelectionBean> environments = new HashSet<>();

    @Getter
    private final Set<ConfigurationEnvironment> visibleEnvironments;
    private final EnvironmentSelection selection;
    private final ConfigurationEnvironment instanceEnvironment;
    /**
     * Null until init runs with selection enabled, and select dereferences it.
     */
    private ComboBox<EnvironmentSelectionBean> configurationEnvironment;
    @Getter
    private HorizontalLayout layout;

    public ConfigurationEnvironmentSelector(EnvironmentSelection selection, ConfigurationEnvironment instanceEnvironment) {
        this.selection = selection;
        selectionContainer = new ListDataProvider<>(environments);
        visibleEnvironments = new HashSet<>();
        // createInitialLayout also assigns the layout field itself.
        layout = createInitialLayout();
        this.instanceEnvironment = instanceEnvironment;
    }

    public void init(Set<ConfigurationEnvironment> environmentsFromConfig) {
        resetLayout();
        this.selection.init(environmentsFromConfig);
        // Old items are dropped even when selection is disabled, so a hidden selector keeps no
        // stale entries.
        this.environments.clear();

        if (this.selection.isEnabled()) {
            visibleEnvironments.clear();
            initUIElements();
            addCreateEnvironmentItem();
            this.selection.getInitialEnvironments().forEach(this::addEnvironment);
            select(this.selection.getSelectedEnvironment());
            this.selection.addListener(new SelectedConfigurationUpdater());
        }
    }

    public void select(ConfigurationEnvironment environment) {
        // addEnvironment returns a freshly built item even when an equal one is already listed, so
        // the selection relies on item equality.
        configurationEnvironment.setSelectedItem(addEnvironment(environment));
    }

    public void resetComboboxToSelectedEnvironment() {
        // Called after the add-environment dialog is cancelled, to move the combo box off the
        // placeholder entry.
        select(this.selection.getSelectedEnvironment());
    }

    private void resetLayout() {
        layout.removeAllComponents();
        layout.setVisible(false);
    }

    private void initUIElements() {
        createCombobox();

        VerticalLayout validationSelectorWithLabel = createLabel();

        layout.addComponent(validationSelectorWithLabel);
        layout.setComponentAlignment(validationSelectorWithLabel, Alignment.MIDDLE_CENTER);
        layout.setVisible(true);
    }

    private HorizontalLayout createInitialLayout() {
        layout = new HorizontalLayout();
        layout.setVisible(false);
        layout.setWidth("100%");
        layout.addStyleName("toolbar-environment");
        return layout;
    }

    private void createCombobox() {
        configurationEnvironment = new ComboBox<>();
        configurationEnvironment.setId("configEnvironmentSelector");
        configurationEnvironment.setWidth("100%");
        // With no empty choice and no typed input, the value is always one of the provider's
        // items.
        configurationEnvironment.setEmptySelectionAllowed(false);
        configurationEnvironment.setTextInputAllowed(false);
        configurationEnvironment.setDataProvider(selectionContainer);
        configurationEnvironment.setItemCaptionGenerator(EnvironmentSelectionBean::getCaption);
        // Copies the chosen item's style onto the closed field so it looks like the selected
        // entry; the style generator below styles each entry in the popup.
        configurationEnvironment.addValueChangeListener(
                (HasValue.ValueChangeListener<EnvironmentSelectionBean> &
                        Serializable)
                        event ->
                        configurationEnvironment.setStyleName(event.getValue().getStyle()));
        configurationEnvironment.setStyleGenerator(EnvironmentSelectionBean::getStyle);
    }

    private EnvironmentSelectionBeanItem addEnvironment(ConfigurationEnvironment env) {
        EnvironmentSelectionBeanItem beanItem = new EnvironmentSelectionBeanItem(env, selection, this.instanceEnvironment);
        // Only a newly added item registers its listener, so selecting an environment that is
        // already listed adds no second listener; items sort by sort order first, then by caption.
        if (environments.add(beanItem)) {
            configurationEnvironment.addValueChangeListener(beanItem);
            selectionContainer.addSortOrder(EnvironmentSelectionBean::getSortOrder, SortDirection.ASCENDING);
            selectionContainer.addSortOrder(EnvironmentSelectionBean::getCaption, SortDirection.ASCENDING);
            visibleEnvironments.add(env);
        }
        return beanItem;
    }

    private void addCreateEnvironmentItem() {
        AddEnvironmentSelectionBeanItem addItem = new AddEnvironmentSelectionBeanItem(this);
        // The placeholder is added without going into visibleEnvironments, so it is never passed
        // to the new-environment dialog.
        environments.add(addItem);
        configurationEnvironment.addValueChangeListener(addItem);
    }

    private VerticalLayout createLabel() {
        VerticalLayout validationSelectorWithLabel = new VerticalLayout();
        validationSelectorWithLabel.setSpacing(false);
        validationSelectorWithLabel.setMargin(false);
        validationSelectorWithLabel.addStyleName("icon-with-label");
        Label validationCaption = new Label("Environments");
        validationSelectorWithLabel.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        validationSelectorWithLabel.addComponent(configurationEnvironment);
        validationSelectorWithLabel.addComponent(validationCaption);
        return validationSelectorWithLabel;
    }

    /**
     * Lombok-generated equality makes every instance of this fieldless updater equal to every
     * other.
     */
    @EqualsAndHashCode
    private class SelectedConfigurationUpdater implements EnvironmentSelectionChangeListener {

        @Override
        public void environmentSelectionChanged(EnvironmentSelection env) {
            select(env.getSelectedEnvironment());
        }

    }
}
