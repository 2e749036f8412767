/*
 * Shows a modal dialog that lists configuration templates in a single-select grid, shows the
 * selected one's details, and loads a template into the current ConfigEditorApplication. Selecting
 * a row fills the detail labels, stores selectedTemplate and enables the load button. Deselecting
 * clears all three. The button loads selectedTemplate, while a double-click loads the clicked row
 * directly. Loading replaces the template's variables using the instance name and hands the
 * resulting file to the application, and the window closes even when that fails. Callers fill the
 * list with setTemplates and display getWindow().
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.misc.template.ConfigurationTemplate;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.grid.ItemClickListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Friendly GUI for loading a new configuration from a template.
 *
 */
public class LoadConfigTemplateDialog {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoadConfigTemplateDialog.class);

    private final Window window;
    private final Grid<ConfigurationTemplate> templateTable;
    /**
     * The grid is backed by this very list, which setTemplates refills in place.
     */
    private final List<ConfigurationTemplate> templates = new ArrayList<>();
    private final Label templateNameLabel;
    private final Label templateDescriptionLabel;
    private final Label templateTagsLabel;
    private final Button loadTemplateButton;
    /**
     * Set only by the grid's selection listener and cleared on deselection, and read when the load
     * button is clicked.
     */
    private ConfigurationTemplate selectedTemplate;

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public LoadConfigTemplateDialog() {
        window = createWindow();

        templateTable = makeTemplateTable();

        templateNameLabel = new Label();
        templateNameLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        templateNameLabel.addStyleName("h2-bold");

        templateDescriptionLabel = new Label();
        templateDescriptionLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        templateDescriptionLabel.setContentMode(ContentMode.HTML);

        templateTagsLabel = new Label();
        templateTagsLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        templateTagsLabel.setContentMode(ContentMode.HTML);

        loadTemplateButton = new Button("Use Selected Template");
        loadTemplateButton.setId("primaryButton");
        loadTemplateButton.setEnabled(false);
        loadTemplateButton.addStyleName("primary");
        // Reads selectedTemplate at click time. The button is enabled only while a row is
        // selected, so it is not null then.
        loadTemplateButton.addClickListener((Button.ClickListener & Serializable) event -> loadTemplate(selectedTemplate));

        getWindow().setContent(buildLayout());
    }

    private void loadTemplate(final ConfigurationTemplate template) {
        // Requires the current UI to be a ConfigEditorApplication, otherwise the cast throws.
        final ConfigEditorApplication app = (ConfigEditorApplication) UI.getCurrent();

        try {
            // If reading or variable replacement throws IOException, nothing is loaded and only a
            // warning is logged.
            final File templateFileWithVariablesReplaced = template.getTemplateFileWithVariablesReplaced(
                    IamSystemProperties.getInstanceName());
            app.loadConfigTemplate(templateFileWithVariablesReplaced);
        } catch (final IOException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR,
                    "Cannot read configuration template or cannot replace variables in it: " + e.getMessage(), e);
        }

        // Reached on success and on a logged failure alike, so the dialog never stays open after a
        // load attempt.
        getWindow().close();
    }

    public Window getWindow() {
        return window;
    }

    private static Window createWindow() {
        final Window window = new Window("Select a configuration template");
        window.setWidth(800, Sizeable.Unit.PIXELS);
        window.setResizable(false);
        window.setModal(true);
        return window;
    }

    private Grid<ConfigurationTemplate> makeTemplateTable() {
        final Grid<ConfigurationTemplate> table = new Grid<>();
        table.setSelectionMode(Grid.SelectionMode.SINGLE);
        // Shows five rows at a time.
        table.setHeightByRows(5);
        table.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // A blank or null name shows as "-", and a null or blank tag join shows as empty.
        table.addColumn((ValueProvider<ConfigurationTemplate, String> & Serializable) template -> StringUtils.defaultIfBlank(template.getMetaData().getName(), "-")).setCaption("Name");
        table.addColumn((ValueProvider<ConfigurationTemplate, String> & Serializable) template -> StringUtils.defaultIfBlank(tagsAsCommaSeparatedString(template), ""))
                .setCaption("Tags");

        table.setItems(templates);

        // With single selection, the first selected item is the only one. When there is none, the
        // details are cleared and the button is disabled.
        table.addSelectionListener((SelectionListener<ConfigurationTemplate> & Serializable) event -> event.getFirstSelectedItem()
                .ifPresentOrElse(this::templateSelected, this::clearSelectedTemplate));

        // A double-click loads the clicked row directly and bypasses the button and
        // selectedTemplate.
        table.addItemClickListener((ItemClickListener<ConfigurationTemplate> & Serializable) this::registerDoubleClickTemplateLoadListener);

        // Every row gets the "with-hand" style, whatever its content.
        table.setStyleGenerator((StyleGenerator<ConfigurationTemplate> & Serializable) item -> "with-hand");

        return table;
    }

    private void registerDoubleClickTemplateLoadListener(final Grid.ItemClick<ConfigurationTemplate> event) {
        if (event.getMouseEventDetails().isDoubleClick()) {
            loadTemplate(event.getItem());
        }
    }

    /**
     * Clears the list before copying, so repeated calls replace the previous entries rather than
     * appending to them. Duplicates are kept as given.
     */
    public void setTemplates(final List<ConfigurationTemplate> templates) {
        this.templates.clear();
        this.templates.addAll(templates);
    }

    private VerticalLayout buildLayout() {
        final VerticalLayout main = new VerticalLayout();
        main.setSpacing(false);
        main.addComponent(buildTablePanel());
        main.addComponent(makeDetailsPanel());
        return main;
    }

    private Panel buildTablePanel() {
        final Panel panel = new Panel("Available Configuration Templates");
        panel.setContent(buildTopLayoutForTable());
        return panel;
    }

    private Panel makeDetailsPanel() {
        final Panel detailsPanel = new Panel();
        detailsPanel.setCaption("Template Details");
        final VerticalLayout contentToAdd = new VerticalLayout();
        contentToAdd.setSpacing(false);
        contentToAdd.addComponent(templateNameLabel);
        contentToAdd.addComponent(templateDescriptionLabel);
        contentToAdd.addComponent(templateTagsLabel);
        detailsPanel.setContent(contentToAdd);
        return detailsPanel;
    }

    private VerticalLayout buildTopLayoutForTable() {
        final VerticalLayout top = new VerticalLayout();
        top.addComponent(templateTable);

        top.addComponent(loadTemplateButton);
        top.setComponentAlignment(loadTemplateButton, Alignment.MIDDLE_RIGHT);
        // Margin only above and below the table and button, none at the sides.
        top.setMargin(new MarginInfo(true, false, true, false));

        return top;
    }

    private void templateSelected(final ConfigurationTemplate selected) {
        templateNameLabel.setValue(selected.getMetaData().getName());
        // The description and tags labels are in HTML mode, so these values render as markup, with
        // "Tags:" shown in bold.
        templateDescriptionLabel.setValue(selected.getMetaData().getDescription());
        templateTagsLabel.setValue("<b>Tags:</b> " + tagsAsCommaSeparatedString(selected));

        selectedTemplate = selected;

        loadTemplateButton.setEnabled(true);
    }

    private void clearSelectedTemplate() {
        // Setting null empties the labels when no row is selected.
        templateNameLabel.setValue(null);
        templateDescriptionLabel.setValue(null);
        templateTagsLabel.setValue(null);

        selectedTemplate = null;

        loadTemplateButton.setEnabled(false);
    }

    /**
     * Joins the tags with a comma and space, e.g. tags admin and mfa give "admin, mfa".
     */
    private String tagsAsCommaSeparatedString(final ConfigurationTemplate selected) {
        return StringUtils.join(selected.getMetaData().getTags(), ", ");
    }

}
