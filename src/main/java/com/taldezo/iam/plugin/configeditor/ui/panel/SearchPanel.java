/*
 * Search tab: a query field with a Search button, an Options button that toggles a grid of
 * checkboxes choosing which fields to search, and a result grid. update splits lastQuery into
 * whitespace-separated terms. It builds a SearchScope from the checkboxes and the selected
 * environment, then asks the current ConfigEditorApplication's configuration dictionary for
 * matches. The matches refill the list the grid is bound to. lastQuery is the state these paths
 * share: the Search button and field edits set it, while checkbox toggles rerun update with the
 * query already stored. Selecting a result asks the application to select that configuration.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.search.SearchScope;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("PMD.TooManyMethods")
final class SearchPanel implements PanelContainer {

    private final Panel panel;
    /**
     * Query used by update; it starts empty, so nothing is searched until text is entered. It
     * holds the trimmed text when set from a field change, but the raw field value when set by the
     * Search button.
     */
    private String lastQuery = "";
    private final TextField searchString = new TextField();
    /**
     * Defaults: description and property-description searches start off; the other seven scopes
     * start on.
     */
    private final CheckBox searchInDescription = new CheckBox("Description", false);
    private final CheckBox searchInComment = new CheckBox("Comment", true);
    private final CheckBox searchInPluginName = new CheckBox("Plugin name", true);
    private final CheckBox searchInTechnicalId = new CheckBox("ID", true);
    private final CheckBox searchInDisplayName = new CheckBox("Display Name", true);

    private final CheckBox searchInPropertyDescriptions = new CheckBox("Property descriptions", false);
    private final CheckBox searchInPropertyNames = new CheckBox("Property names", true);
    private final CheckBox searchInContexts = new CheckBox("Contexts", true);
    private final CheckBox searchInPropertyValues = new CheckBox("Property values", true);
    private final Label noResultsFoundMessage = new Label();

    private final Grid<MutablePluginConfiguration> searchResultsGrid = new Grid<>();
    /**
     * Grid backing list; update clears and refills it in place and then calls refreshAll.
     */
    private final List<MutablePluginConfiguration> searchResults = new ArrayList<>();

    public SearchPanel() {
        var searchInputs = createSearchInputs();
        var searchResult = createSearchResult();

        var vl = new VerticalLayout();
        vl.setSizeFull();
        vl.addComponent(searchInputs);
        vl.addComponent(searchResult);
        // The result area takes all vertical space left after the inputs.
        vl.setExpandRatio(searchResult, 1f);

        panel = new Panel();
        panel.setSizeFull();
        panel.addStyleName("minimal");
        panel.setContent(vl);
        panel.setId("searchPanel");
    }

    private VerticalLayout createSearchInputs() {
        var hl = new HorizontalLayout();
        hl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchString.setPlaceholder("Search...");
        searchString.setId("queryField");
        searchString.setValue(lastQuery);
        searchString.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchString.addValueChangeListener(
                (HasValue.ValueChangeListener<String> & Serializable) this::searchQueryChange);
        var advancedOptionsGrid = makeAdvacedOptionsGrid();
        hl.addComponent(searchString);

        var searchButton = new Button("Search");
        searchButton.setId("searchButton");
        searchButton.addClickListener((Button.ClickListener & Serializable) event -> searchButtonClick());

        var advancedSearch = makeAdvancedSearchButton(advancedOptionsGrid);
        // Pressing Enter triggers a click on the Search button.
        searchButton.setClickShortcut(KeyCode.ENTER);
        hl.addComponent(searchButton);
        hl.addComponent(advancedSearch);
        hl.setComponentAlignment(searchButton, Alignment.BOTTOM_LEFT);
        hl.setComponentAlignment(advancedSearch, Alignment.BOTTOM_LEFT);
        // The query field takes the width left after the two buttons.
        hl.setExpandRatio(searchString, 1);
        var searchInputs = new VerticalLayout();
        searchInputs.setMargin(false);
        searchInputs.addComponent(hl);
        searchInputs.addComponent(advancedOptionsGrid);
        return searchInputs;
    }

    private VerticalLayout createSearchResult() {
        configureTable();
        noResultsFoundMessage.setWidth(100, Sizeable.Unit.PERCENTAGE);
        noResultsFoundMessage.setVisible(false);
        // HTML mode lets the bold tag in the no-results text render; the query itself is
        // HTML-escaped before it is inserted.
        noResultsFoundMessage.setContentMode(ContentMode.HTML);

        var searchResult = new VerticalLayout();
        searchResult.setSizeFull();
        searchResult.setMargin(false);
        searchResult.addComponent(searchResultsGrid);
        searchResult.addComponent(noResultsFoundMessage);
        return searchResult;
    }

    private void configureTable() {
        searchResultsGrid.setId("searchResultsTable");
        searchResultsGrid.setItems(searchResults);
        // Each column reads its value through the PluginConfiguration view of the item; this first
        // column is kept so the grid can sort by it below.
        Grid.Column<MutablePluginConfiguration, String> displayName = searchResultsGrid
                .addColumn((ValueProvider<MutablePluginConfiguration, String> & Serializable) item -> (
                        (PluginConfiguration) item).getPluginClassDisplayName())
                .setCaption("Name");
        searchResultsGrid
                .addColumn((ValueProvider<MutablePluginConfiguration, String> & Serializable) item -> (
                        (PluginConfiguration) item).getUuid())
                .setCaption("ID");
        searchResultsGrid
                .addColumn((ValueProvider<MutablePluginConfiguration, String> & Serializable) item -> (
                        (PluginConfiguration) item).getPluginDisplayName())
                .setCaption("Display Name");
        searchResultsGrid
                .addColumn((ValueProvider<MutablePluginConfiguration, String> & Serializable) item -> (
                        (PluginConfiguration) item).getPluginClassName())
                .setCaption("Type");

        searchResultsGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        searchResultsGrid.addSelectionListener(
                (com.vaadin.event.selection.SelectionListener<MutablePluginConfiguration> & Serializable)
                        this::selectionChange);
        searchResultsGrid.sort(displayName);
        searchResultsGrid.setSizeFull();
        // Hidden until a query is typed or a search returns results.
        searchResultsGrid.setVisible(false);
        searchResultsGrid.setColumnReorderingAllowed(true);
        searchResultsGrid.setStyleGenerator(
                (StyleGenerator<MutablePluginConfiguration> & Serializable) item -> "with-hand");
    }

    private GridLayout makeAdvacedOptionsGrid() {
        var advancedOptionsGrid = new GridLayout(4, 2);
        advancedOptionsGrid.setId("advancedSearchGrid");
        advancedOptionsGrid.setWidth("100%");
        // Starts hidden, matching the false initial state of the Options button's listener.
        advancedOptionsGrid.setVisible(false);
        advancedOptionsGrid.setSpacing(true);
        configureCheckBox(searchInPluginName, "searchPanelPluginNameCheckbox");
        advancedOptionsGrid.addComponent(searchInPluginName);
        configureCheckBox(searchInTechnicalId, "searchPanelTechnicalIdentifierCheckbox");
        advancedOptionsGrid.addComponent(searchInTechnicalId);
        configureCheckBox(searchInDisplayName, "searchPanelDisplayNameCheckbox");
        advancedOptionsGrid.addComponent(searchInDisplayName);
        configureCheckBox(searchInDescription, "searchPanelDescriptionCheckbox");
        advancedOptionsGrid.addComponent(searchInDescription);
        configureCheckBox(searchInComment, "searchPanelCommentCheckbox");
        advancedOptionsGrid.addComponent(searchInComment);
        configureCheckBox(searchInContexts, "searchPanelContextsCheckbox");
        advancedOptionsGrid.addComponent(searchInContexts);
        configureCheckBox(searchInPropertyNames, "searchPanelPropertyNamesCheckbox");
        advancedOptionsGrid.addComponent(searchInPropertyNames);
        configureCheckBox(searchInPropertyValues, "searchPanelPropertyValuesCheckbox");
        advancedOptionsGrid.addComponent(searchInPropertyValues);
        configureCheckBox(searchInPropertyDescriptions, "Property descriptions");
        advancedOptionsGrid.addComponent(searchInPropertyDescriptions);
        return advancedOptionsGrid;
    }

    private void configureCheckBox(CheckBox checkBox, String id) {
        checkBox.setId(id);
        // Every checkbox toggle reruns update with the stored lastQuery, so changing the scope
        // refreshes results without pressing Search.
        checkBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> update());
    }

    private Button makeAdvancedSearchButton(GridLayout advancedOptionsGrid) {
        var advancedSearch = new Button("Options");
        advancedSearch
                .addClickListener(new AdvancedSearchButtonClickListener(advancedOptionsGrid));
        advancedSearch.setId("advancedSearch");
        return advancedSearch;
    }

    private void searchButtonClick() {
        // Stores the field value as typed; StringUtils.split in update drops surrounding
        // whitespace, so "  foo  bar " becomes the terms ["foo", "bar"].
        lastQuery = searchString.getValue();
        update();
    }

    @Override
    @SuppressWarnings({"PMD.CognitiveComplexity", "PMD.NPathComplexity"})
    public void update() {
        var configEditorApplication = getConfigEditorApplication();
        // While the application has no config container, update does nothing and the previous
        // results remain.
        if (configEditorApplication.getConfigContainer() != null) {
            var searchTerms = StringUtils.split(lastQuery);
            // A blank query clears the result list and returns before the visibility changes and
            // the refresh below; the field listener handles hiding for a blank query.
            if (ArrayUtils.isEmpty(searchTerms)) {
                searchResults.clear();
                return;
            }
            // The scope starts with nothing enabled and each checkbox enables one search area, so
            // with every box unchecked no area is switched on.
            SearchScope scope = SearchScope.nowhere();
            scope.setConfigurationEnvironment(configEditorApplication.getSelectedConfigurationEnvironment());
            scope.setSearchInPluginName(searchInPluginName.getValue());
            scope.setSearchInTechnicalIdentifier(searchInTechnicalId.getValue());
            scope.setSearchInDisplayName(searchInDisplayName.getValue());
            scope.setSearchInDescription(searchInDescription.getValue());
            scope.setSearchInComment(searchInComment.getValue());
            scope.setSearchInConfigurationContexts(searchInContexts.getValue());
            scope.setSearchInPropertyNames(searchInPropertyNames.getValue());
            scope.setSearchInPropertyValues(searchInPropertyValues.getValue());
            scope.setSearchInPropertyDescriptions(searchInPropertyDescriptions.getValue());
            // Without a dictionary the result set is empty and the no-results message is shown.
            // Collecting into a set drops duplicate matches, and row order comes from the grid's
            // sort, not from this set.
            Set<MutablePluginConfiguration> results =
                    configEditorApplication.getConfigurationDictionary() == null
                            ? new HashSet<>()
                            : configEditorApplication.getConfigurationDictionary()
                                    .getMatchingPluginConfigurations(scope, searchTerms)
                                    .stream()
                                    .map(MutablePluginConfiguration.class::cast)
                                    .collect(Collectors.toSet());
            searchResults.clear();
            if (results.isEmpty()) {
                noResultsFoundMessage.setVisible(true);
                // Escaping shows the query literally; a query of a<b appears as text rather than
                // markup.
                noResultsFoundMessage.setValue(
                        "No results found for: <b>" + StringEscapeUtils.escapeHtml4(lastQuery) + "</b>");
                searchResultsGrid.setVisible(false);
            } else {
                noResultsFoundMessage.setVisible(false);
                searchResultsGrid.setVisible(true);
                searchResults.addAll(results);
            }
            searchResultsGrid.getDataProvider().refreshAll();
        }
    }

    private void selectionChange(SelectionEvent<MutablePluginConfiguration> event) {
        // Clearing the selection produces no call; only a selected configuration is passed on.
        event.getFirstSelectedItem()
                .ifPresent(selectedPluginConfiguration ->
                                   getConfigEditorApplication().selectConfigurationButUnselectTreeItems(
                                           selectedPluginConfiguration));
    }

    private void searchQueryChange(HasValue.ValueChangeEvent<String> event) {
        // Reacts only to events from the query field.
        if (event.getSource() == searchString) {
            // Trimming means "abc " and "abc" count as the same query, so adding spaces does not
            // rerun the search.
            String query = StringUtils.trimToEmpty(event.getValue());
            if (StringUtils.isBlank(query)) {
                searchResultsGrid.setVisible(false);
                noResultsFoundMessage.setVisible(false);
            } else {
                // The grid is shown as soon as text is present, before update decides between
                // results and the no-results message.
                searchResultsGrid.setVisible(true);
            }
            // update runs only when the trimmed text differs from the stored query.
            if (!query.equals(lastQuery)) {
                lastQuery = query;
                update();
            }
        }
    }

    @Override
    public Component getContent() {
        return panel;
    }

    private ConfigEditorApplication getConfigEditorApplication() {
        // Requires the current UI to be a ConfigEditorApplication; any other UI makes this cast
        // throw ClassCastException.
        return (ConfigEditorApplication) UI.getCurrent();
    }

    /**
     * Toggles the options grid, tracking visibility in its own flag instead of reading it from the
     * component.
     */
    private static final class AdvancedSearchButtonClickListener implements Button.ClickListener {
        private final GridLayout advancedOptionsGrid;
        /**
         * Starts false, matching the grid being hidden when it is created.
         */
        private boolean visibleState;

        private AdvancedSearchButtonClickListener(GridLayout advancedOptionsGrid) {
            this.advancedOptionsGrid = advancedOptionsGrid;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            advancedOptionsGrid.setVisible(!visibleState);
            visibleState = !visibleState;
        }
    }

}
