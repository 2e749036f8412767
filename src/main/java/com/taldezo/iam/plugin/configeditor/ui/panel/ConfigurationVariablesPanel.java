/*
 * Shows, in a grid, every property that is configured with a variable across the supplied plugin
 * configurations, one row per property, environment and context. update() refills the list the
 * grid was bound to, then switches between the grid and a "no variables" label. Columns are
 * rebuilt on each non-empty update, so the Environment column follows the current value of
 * environmentsEnabled. Selecting a row moves the editor to that plugin's field in the row's
 * environment and context.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The content of the <i>Variables</i> tab panel.
 */
final class ConfigurationVariablesPanel implements PanelContainer {

    /**
     * Queried again on every update, so the table always reflects the current set of
     * configurations.
     */
    private final Supplier<Set<MutablePluginConfiguration>> configsProvider;
    /**
     * Read only when the columns are built, so a change takes effect on the next update that finds
     * variables.
     */
    private final BooleanSupplier environmentsEnabled;

    private final Panel panel = new Panel();

    /**
     * The same list instance is handed to the grid in configureGrid; update must change it in
     * place and then refresh, not replace it.
     */
    private final List<PropertyInfo> data = new ArrayList<>();

    private final Grid<PropertyInfo> grid = new Grid<>();
    private final Label noVariablesMessage = new Label("There are no variables defined in the current configuration.");

    public ConfigurationVariablesPanel(Supplier<Set<MutablePluginConfiguration>> configsProvider, BooleanSupplier environmentsEnabled) {
        this.configsProvider = configsProvider;
        this.environmentsEnabled = environmentsEnabled;
        configureGrid();
        panel.addStyleName("minimal");
        panel.setContent(buildLayout());
        panel.setId("variablesPanel");
        panel.setSizeFull();
    }

    private VerticalLayout buildLayout() {
        VerticalLayout vl = new VerticalLayout();
        vl.addComponent(grid);

        noVariablesMessage.setWidth(100, Sizeable.Unit.PERCENTAGE);
        vl.addComponent(noVariablesMessage);

        vl.setSizeFull();
        return vl;
    }

    private void configureGrid() {
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.setSizeFull();
        grid.setColumnReorderingAllowed(true);
        grid.setItems(data);
        setupGridColumns();
        // The intersection cast with Serializable makes the method reference serializable, as
        // Vaadin components may be serialized with their session.
        grid.addSelectionListener((com.vaadin.event.selection.SelectionListener<PropertyInfo> & Serializable) ConfigurationVariablesPanel::selectionChange);
        grid.setId("variablesTable");
        // Hidden until an update finds at least one variable; until then only the empty message is
        // visible.
        grid.setVisible(false);
        grid.setStyleGenerator((StyleGenerator<PropertyInfo> & Serializable) item -> "with-hand");
    }

    private void setupGridColumns() {
        // Clearing first keeps repeated calls from update from adding duplicate columns.
        grid.removeAllColumns();

        // Relies on rows having passed the hasVariable filter; a property without a variable would
        // throw NoSuchElementException while the grid renders.
        Grid.Column<PropertyInfo, String> variableColumn = grid.addColumn((ValueProvider<PropertyInfo, String> & Serializable) item -> item.property().getVariable().orElseThrow().name())
                .setCaption("Variable");
        grid.addColumn((ValueProvider<PropertyInfo, String> & Serializable) item -> item.plugin().getClassNameAndDisplayName())
                .setCaption("Plugin");
        grid.addColumn((ValueProvider<PropertyInfo, String> & Serializable) item -> PropertyDisplayNameReader.propertyDisplayName(item.plugin(), item.property().getName()))
                .setCaption("Property");
        if (environmentsEnabled.getAsBoolean()) {
            grid.addColumn((ValueProvider<PropertyInfo, String> & Serializable)  item -> item.env().toString())
                    .setCaption("Environment");
        }
        grid.addColumn((ValueProvider<PropertyInfo, String> & Serializable)  item -> item.context().toString())
                .setCaption("Context");

        // Sorting is applied again on every rebuild because the previous sort column was removed
        // with the old columns.
        grid.sort(variableColumn, SortDirection.ASCENDING);
    }

    @Override
    public void update() {
        data.clear();
        configsProvider.get().stream()
                .flatMap(ConfigurationVariablesPanel::collectPropertiesWithVariable)
                .forEach(data::add);

        if (data.isEmpty()) {
            noVariablesMessage.setVisible(true);
            grid.setVisible(false);
        } else {
            noVariablesMessage.setVisible(false);
            grid.setVisible(true);
            // Columns are rebuilt before the refresh so the new rows render with the current
            // column set.
            setupGridColumns();
            grid.getDataProvider().refreshAll();
        }
    }

    /**
     * Walks each locally used environment, then each context used in it, and keeps directly
     * configured properties that have a variable. For example, a plugin with two environments, one
     * context each and one variable property in each gives two rows.
     */
    private static Stream<PropertyInfo> collectPropertiesWithVariable(MutablePluginConfiguration plugin) {
        List<PropertyInfo> properties = new ArrayList<>();
        for (ConfigurationEnvironment env : plugin.getLocallyUsedConfigurationEnvironments()) {
            for (ConfigurationContext context : plugin.getUsedConfigurationContexts(env)) {
                plugin.getDirectlyConfiguredProperties(env, context).stream()
                        .filter(PropertyConfiguration::hasVariable)
                        .map(property -> new PropertyInfo(property, context, env, plugin))
                        .forEach(properties::add);
            }
        }
        return properties.stream();
    }

    private static void selectionChange(SelectionEvent<PropertyInfo> event) {
        // Clearing the selection yields no first item, so nothing happens in that case.
        event.getFirstSelectedItem().ifPresent(ConfigurationVariablesPanel::navigateToSelectedProperty);
    }

    private static void navigateToSelectedProperty(PropertyInfo property) {
        // Assumes the current UI is the ConfigEditorApplication; sets the row's environment and
        // context on it before selecting the field.
        ConfigEditorApplication application = (ConfigEditorApplication) UI.getCurrent();
        application.getEnvironmentSelection().setSelectedEnvironment(property.env());
        application.setSelectedContext(property.context());
        application.selectConfigurationField(property.plugin(), property.property());
    }

    @Override
    public Component getContent() {
        return panel;
    }

    /**
     * Defines a property in a plugin instance, which is defined in a specific environment and context.
     *
     * @param property  has a variable definition
     * @param context   the context, in which the property is defined
     * @param env       the environment, in which the property is defined
     * @param plugin    the plugin instance the property belongs to
     */
    private record PropertyInfo(PropertyConfiguration property, ConfigurationContext context, ConfigurationEnvironment env,
                                MutablePluginConfiguration plugin) {
    }
}
