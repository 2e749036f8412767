/*
 * Shows the validation errors from an ErrorDataSource in a single-select grid inside a panel, or a
 * message when there are no errors or validation is off. update() clears the backing list, wraps
 * each error in an ErrorBean, and refreshes the grid's data provider. The grid was bound to that
 * same list in configureTable, so refilling the list is how rows change. Selecting a row passes
 * its bean to the SelectionListener given to the constructor.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.configeditor.data.ErrorBean;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class ErrorPanel implements PanelContainer {

    private final ErrorDataSource dataSource;
    private final SelectionListener<ErrorBean> listener;

    private final Panel panel = new Panel();
    /**
     * Backing list handed to the grid with setItems; update mutates it in place and then calls
     * refreshAll, so this instance must stay the one bound to the grid.
     */
    private final List<ErrorBean> errors = new ArrayList<>();
    private final Grid<ErrorBean> errorTable = new Grid<>("Validation errors");
    private final Label validationMessage = new Label();

    public ErrorPanel(ErrorDataSource dataSource, SelectionListener<ErrorBean> listener) {
        this.dataSource = dataSource;
        this.listener = listener;
        panel.setSizeFull();
        panel.addStyleName("minimal");

        var vl = new VerticalLayout();
        vl.setSizeFull();
        configureTable();
        vl.addComponent(errorTable);

        validationMessage.setWidth(100, Sizeable.Unit.PERCENTAGE);
        vl.addComponent(validationMessage);
        panel.setContent(vl);
        panel.setId("errorPanel");
    }

    private void configureTable() {
        errorTable.setSelectionMode(Grid.SelectionMode.SINGLE);
        errorTable.setId("errorsTable");
        Grid.Column<ErrorBean, String> propertyName = errorTable.addColumn(ErrorBean::getPropertyName)
                .setCaption("Property");
        errorTable.addColumn(ErrorBean::getDescription).setCaption("Error");
        errorTable.addColumn(ErrorBean::getPluginConfigurationName).setCaption("Plugin Configuration");
        errorTable.addColumn(ErrorBean::getPluginConfigurationDisplayName).setCaption("Display Name");
        errorTable.addColumn(ErrorBean::getConfigurationContextName).setCaption("Context");
        // Rows start sorted by the Property column; users can still re-sort and reorder columns.
        errorTable.sort(propertyName);
        errorTable.setItems(errors);
        errorTable.setSizeFull();
        errorTable.setColumnReorderingAllowed(true);
        // The intersection cast with Serializable makes the method reference serializable, so the
        // listener can be stored with the serializable grid.
        errorTable.addSelectionListener(
                (com.vaadin.event.selection.SelectionListener<ErrorBean> & Serializable) this::itemClick);
        // Every row gets the same "with-hand" style name, whatever the item.
        errorTable.setStyleGenerator((StyleGenerator<ErrorBean> & Serializable) item -> "with-hand");
    }

    @Override
    public void update() {
        // Cleared on every call, including the validation-off branch, where the grid is hidden and
        // not refreshed.
        errors.clear();
        if (dataSource.isValidationEnabled()) {
            dataSource.getErrors()
                    .stream()
                    .map(ErrorBean::new)
                    .forEach(errors::add);
            // With zero errors the grid is hidden and the "valid" text is shown; with three errors
            // the text is hidden and the grid shows three rows.
            if (errors.isEmpty()) {
                validationMessage.setValue("The configuration is valid.");
                validationMessage.setVisible(true);
                errorTable.setVisible(false);
            } else {
                validationMessage.setVisible(false);
                errorTable.setVisible(true);
            }
            errorTable.getDataProvider().refreshAll();
        } else {
            validationMessage.setVisible(true);
            validationMessage.setValue("The validation is turned OFF. Enable it in the toolbar.");
            errorTable.setVisible(false);
        }
    }

    private void itemClick(SelectionEvent<ErrorBean> event) {
        // Only a non-empty selection is forwarded; deselecting a row yields an empty Optional and
        // the listener is not called.
        event.getFirstSelectedItem().ifPresent(listener::itemSelected);
    }

    @Override
    public Component getContent() {
        return panel;
    }

}
