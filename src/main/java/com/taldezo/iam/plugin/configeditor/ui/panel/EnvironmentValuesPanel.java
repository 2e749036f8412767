/*
 * Lists environment-specific properties in a grid with property, plugin and context columns sorted
 * by property. update pulls a fresh stream from the data source, wraps each entry in an
 * EnvironmentSpecificPropertyBean, refreshes the grid and switches between the grid and an empty
 * message. Selecting a row hands that bean to the listener passed in at construction. Unlike the
 * variables panel, the columns are set up once and never rebuilt.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.configeditor.data.EnvironmentSpecificPropertyBean;
import com.taldezo.iam.plugin.framework.misc.config.PropertyConfigurationWithPluginConfiguration;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The content of the <i>Environment Values</i> tab panel.
 */
@SuppressWarnings("serial")
final class EnvironmentValuesPanel implements PanelContainer {

    /**
     * Called once per update; since a Stream can be consumed only once, the supplier must produce
     * a new one each call.
     */
    private final Supplier<Stream<PropertyConfigurationWithPluginConfiguration>> dataSource;
    private final SelectionListener<EnvironmentSpecificPropertyBean> listener;

    private final Panel panel = new Panel();

    /**
     * Bound to the grid through setItems, so update refills this same list and then refreshes the
     * data provider.
     */
    private final List<EnvironmentSpecificPropertyBean> properties = new ArrayList<>();

    private final Grid<EnvironmentSpecificPropertyBean> grid = new Grid<>();
    private final Label noEnvSpecificValuesMessage = new Label("There are no environment-specific properties defined.");

    public EnvironmentValuesPanel(Supplier<Stream<PropertyConfigurationWithPluginConfiguration>> dataSource,
                                  SelectionListener<EnvironmentSpecificPropertyBean> listener) {
        this.dataSource = dataSource;
        this.listener = listener;
        configureGrid();
        panel.addStyleName("minimal");
        panel.setContent(buildLayout());
        panel.setId("envPropertiesPanel");
        panel.setSizeFull();
    }

    private VerticalLayout buildLayout() {
        VerticalLayout vl = new VerticalLayout();
        vl.addComponent(grid);
        noEnvSpecificValuesMessage.setWidth(100, Sizeable.Unit.PERCENTAGE);
        vl.addComponent(noEnvSpecificValuesMessage);
        vl.setSizeFull();
        return vl;
    }

    private void configureGrid() {
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.setSizeFull();
        grid.setColumnReorderingAllowed(true);
        grid.setItems(properties);

        Grid.Column<EnvironmentSpecificPropertyBean, String> propertyName = grid.addColumn(EnvironmentSpecificPropertyBean::getPropertyName).setCaption("Property");
        grid.addColumn(EnvironmentSpecificPropertyBean::getPluginNameAndId).setCaption("Plugin");
        grid.addColumn(EnvironmentSpecificPropertyBean::getContextName).setCaption("Context");

        grid.sort(propertyName, SortDirection.ASCENDING);
        // The Serializable intersection cast keeps the listener serializable along with the
        // component.
        grid.addSelectionListener((com.vaadin.event.selection.SelectionListener<EnvironmentSpecificPropertyBean> & Serializable) this::selectionChange);

        grid.setId("propertiesTable");
        // Hidden until update finds at least one property.
        grid.setVisible(false);
        grid.setStyleGenerator((StyleGenerator<EnvironmentSpecificPropertyBean> & Serializable) item -> "with-hand");
    }

    @Override
    public void update() {
        properties.clear();
        dataSource.get()
                .map(EnvironmentSpecificPropertyBean::new)
                .forEach(properties::add);
        // Needed because the grid is not told about the in-place changes to the backing list.
        grid.getDataProvider().refreshAll();
        updateComponents();
    }

    private void updateComponents() {
        if (properties.isEmpty()) {
            noEnvSpecificValuesMessage.setVisible(true);
            grid.setVisible(false);
        } else {
            grid.setVisible(true);
            noEnvSpecificValuesMessage.setVisible(false);
        }
    }

    private void selectionChange(SelectionEvent<EnvironmentSpecificPropertyBean> event) {
        // Only a non-empty selection reaches the listener; deselecting a row does not notify it.
        event.getFirstSelectedItem().ifPresent(listener::itemSelected);
    }

    @Override
    public Component getContent() {
        return panel;
    }
}
