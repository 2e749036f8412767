/*
 * Shows a modal window listing the configuration files found in the working copy directory, each
 * read once while the dialog is built, and lets the user load or delete one. The constructor fills
 * workingCopies, which backs the grid. Selecting a row fills the metadata panel and enables both
 * buttons, and an empty selection clears the panel and disables them. Loading, by button or by
 * double click, hands the file and its format to the running ConfigEditorApplication and closes
 * the window. After a deletion, removeConfigFileToBeDeleted drops the row and moves the selection
 * to a neighbour in the current sort order.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.SerializableComparator;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.themes.ValoTheme;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * The table displays all config files in the working copy directory.
 */
public class LoadWorkingCopyDialog extends Window {

	static final ELogger LOG = ELoggerFactory.getLogger(LoadWorkingCopyDialog.class);
	/**
	 * Reads timestamps embedded in file names and is used only when a file has no history item;
	 * its layout differs from the display format below, so the two are not interchangeable.
	 */
	private static final FastDateFormat CONFIG_DATE_PARSER = FastDateFormat
			.getInstance("yyyy-MM-dd_HH-mm-ss-SSS", ConfigEditorApplication.CONFIG_FILE_NAME_DATEFORMAT_LOCALE);
	/**
	 * Display format for the Date column; its fields run from year to second with fixed widths, so
	 * sorting the column's strings also sorts them chronologically to the second.
	 */
	public static final FastDateFormat CONFIG_DATE_FORMATTER = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss", ConfigEditorApplication.CONFIG_FILE_NAME_DATEFORMAT_LOCALE);

	private final Grid<ConfigFileInfo> tableWithWorkingCopies;
	/**
	 * Backing list of the grid; after every change to it, refreshAll on the grid's data provider
	 * is called so the rows update.
	 */
	private final List<ConfigFileInfo> workingCopies;
	private final ConfigMetaDataPanel configMetadataPanel;
	private final Button loadConfigButton;
	private final Button deleteConfigButton;

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public LoadWorkingCopyDialog() {
		workingCopies = new ArrayList<>();
		configMetadataPanel = new ConfigMetaDataPanel(true);
		loadConfigButton = new Button("Load");
		deleteConfigButton = new Button("Delete");

		// The buttons and panel exist before the table is built, and the table exists before
		// buildLayout, which places all of them; the selection listener registered during table
		// creation only touches these already created fields.
		configureWindow();
		tableWithWorkingCopies = createAndPopulateTableWithWorkingCopies();

		initializeLoadConfigButton();
		initializeDeleteConfigButton();

		setContent(buildLayout());
	}

	private void configureWindow() {
		setWidth(800f, Sizeable.Unit.PIXELS);
		setCaption("Load a working copy");
		setResizable(false);
		setModal(true);
	}

	private Grid<ConfigFileInfo> createAndPopulateTableWithWorkingCopies() {
		Grid<ConfigFileInfo> table = createTableWithWorkingCopies();
		// Items are added to workingCopies after setItems received that list in
		// createTableWithWorkingCopies, and the refreshAll below makes the grid re-read them.
		populateTableWithWorkingCopies();
		table.getDataProvider().refreshAll();
		return table;
	}

	private Grid<ConfigFileInfo> createTableWithWorkingCopies() {
		Grid<ConfigFileInfo> table = new Grid<>();
		table.setHeightByRows(5.0);
		table.setWidth(100, Sizeable.Unit.PERCENTAGE);
		table.setSelectionMode(Grid.SelectionMode.SINGLE);
		table.addSelectionListener(new TableValueChangedListener());
		// Date values are strings from getDate; rows without any date show "-", which sorts below
		// every digit and so ends up last under the default descending sort.
		Grid.Column<ConfigFileInfo, String> dateColumn =
				table.addColumn((ValueProvider<ConfigFileInfo, String> & Serializable)
						item -> getDate(item))
						.setCaption("Date");
		table.addColumn((ValueProvider<ConfigFileInfo, String> & Serializable)
				item -> item.getCommentOfLastHistoryItem().orElse(""))
				.setCaption("Comment");
		// The Type column, showing "Snippet" or "Config", appears only when the YAML config format
		// property is on.
		if (IamSystemProperties.isYAMLConfigFormatEnabled()) {
			table.addColumn(ConfigFileInfo::getDocumentType)
					.setCaption("Type");
		}
		table.setItems(workingCopies);
		// Newest first by default; removeConfigFileToBeDeleted reads this sort order to choose the
		// next selection.
		table.sort(dateColumn, SortDirection.DESCENDING);
		// Every row gets the same style name, whatever the item.
		table.setStyleGenerator((StyleGenerator<ConfigFileInfo> & Serializable) item -> "with-hand");
		table.addItemClickListener((ItemClickListener<ConfigFileInfo> & Serializable) this::registerDoubleClickConfigLoadListener);

		return table;
	}

	private void registerDoubleClickConfigLoadListener(Grid.ItemClick<ConfigFileInfo> event) {
		// Single clicks are left to the grid's own selection handling; a double click loads the
		// clicked row at once and closes the dialog.
		if (event.getMouseEventDetails().isDoubleClick()) {
			loadConfigFile(event.getItem().configFile, event.getItem().configFormat);
		}
	}

	private void populateTableWithWorkingCopies() {
		File directory = getWorkingCopyDirectory();
		// If the directory is missing, the table stays empty; showNotification then tries to
		// create it and reports an error only if that fails.
		if (directory.exists()) {
			addAndSortTableItems(directory);
		}
		else {
			showNotification(directory);
		}
	}

	private void showNotification(File directory) {
		try {
			// mkdirs returns false when the directory could not be created; a successful creation
			// shows no message and leaves an empty table.
			if (!directory.mkdirs()) {
				Notification.show("Working copy directory does not exist and could not be created.<br/>Directory: "
						+ directory.getAbsolutePath(), Notification.Type.ERROR_MESSAGE);
			}
		}
		catch (SecurityException e) {
			Notification.show(
					"Working copy directory does not exist and could not be created because of missing privileges.<br/>Directory: "
							+ directory.getAbsolutePath(), Notification.Type.ERROR_MESSAGE);
		}
	}

	private void initializeLoadConfigButton() {
		loadConfigButton.setId("loadConfigButton");
		// Stays disabled until the selection listener sees a selected row.
		loadConfigButton.setEnabled(false);
		loadConfigButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
		loadConfigButton.addClickListener(getLoadConfigButtonListener());
	}

	private void initializeDeleteConfigButton() {
		deleteConfigButton.setId("deleteConfigButton");
		deleteConfigButton.setEnabled(false);
		deleteConfigButton.addStyleName("button-delete");
		deleteConfigButton.addClickListener(new DeleteConfigButtonListener(this));
	}

	private VerticalLayout buildLayout() {
		VerticalLayout main = new VerticalLayout();
		main.addComponent(buildTablePanel());
		main.addComponent(buildConfigMetadataPanel());
		return main;
	}

	private ConfigMetaDataPanel buildConfigMetadataPanel() {
		configMetadataPanel.setId("commentPanel");
		return configMetadataPanel;
	}

	private Button.ClickListener getLoadConfigButtonListener() {
		return (Button.ClickListener & Serializable)
				event -> getSelectedConfigFileInfo().ifPresent(info -> loadConfigFile(info.configFile, info.configFormat));
	}

	private void loadConfigFile(File file, ConfigFormat format) {
		ConfigEditorApplication app = (ConfigEditorApplication)UI.getCurrent();
		app.loadConfig(file, format, false);
		// Runs only after loadConfig returns; if loadConfig throws, the dialog stays open.
		close();
	}

	private File getWorkingCopyDirectory() {
		return new File(((ConfigEditorApplication)UI.getCurrent()).getWorkingCopyDirectory());
	}

	private void addAndSortTableItems(File directory) {
		// Appends without sorting; the order on screen comes from the grid sort set in
		// createTableWithWorkingCopies.
		workingCopies.addAll(getConfigFileInfos(directory));
	}

	private String getDate(ConfigFileInfo cfi) {
		// For a file without history, getDateOfLastHistoryItem runs twice here and may parse the
		// file name and log each time.
		return cfi.getDateOfLastHistoryItem() == null ?
				"-" : CONFIG_DATE_FORMATTER.format(cfi.getDateOfLastHistoryItem());
	}

	private Panel buildTablePanel() {
		Panel panel = new Panel("Available Configuration Files");
		panel.setContent(buildTopLayoutForTableAndButtons());
		return panel;
	}

	private VerticalLayout buildTopLayoutForTableAndButtons() {
		VerticalLayout top = new VerticalLayout();
		top.setMargin(new MarginInfo(true, false, true, false));
		top.addComponent(tableWithWorkingCopies);
		top.addComponent(buildButtonLayout());
		return top;
	}

	private HorizontalLayout buildButtonLayout() {
		HorizontalLayout configActions = new HorizontalLayout();
		configActions.setWidth("100%");
		configActions.addComponent(deleteConfigButton);
		configActions.addComponent(loadConfigButton);
		configActions.setComponentAlignment(loadConfigButton, Alignment.MIDDLE_RIGHT);
		return configActions;
	}

	private List<ConfigFileInfo> getConfigFileInfos(File directory) {
		Objects.requireNonNull(directory, "directory null");
		// Validate.isTrue throws IllegalArgumentException when the path exists but is not a
		// directory.
		Validate.isTrue(directory.isDirectory(), "directory \"" + directory.getAbsolutePath() + "\" not a directory",
				new Object[0]);
		List<ConfigFileInfo> res = new ArrayList<>();
		// Only names ending in the XML or YAML format identifier are listed; all other files are
		// ignored.
		final File[] files = directory.listFiles(f ->
				f.getName().endsWith(ConfigFormat.XML_FORMAT.getIdentifier())
						|| f.getName().endsWith(ConfigFormat.YAML_FORMAT.getIdentifier()));
		// listFiles returns null on an I/O error; then a warning is logged and the result is an
		// empty list.
		if (files != null) {
			for (File file : files) {
				try {
					// A name ending with the XML identifier is read as XML; any other name that
					// passed the filter is read as YAML.
					ConfigFormat format = file.getName().endsWith(ConfigFormat.XML_FORMAT.getIdentifier())
							? ConfigFormat.XML_FORMAT
							: ConfigFormat.YAML_FORMAT;
					// Each file is loaded in full only to get its history and its snippet flag.
					final TranslatedMedusaConfiguration config = PluginFramework.getTranslatedConfigReader(format)
							.loadConfig(file);
					// Only the last history entry is kept; an empty history gives an empty
					// Optional, which later makes the date fall back to the file name.
					if (config.getHistory().isEmpty()) {
						res.add(new ConfigFileInfo(file, Optional.empty(), config.isDocumentTypeSnippet(), format));
					}
					else {
						res.add(new ConfigFileInfo(file, Optional.of(config.getHistory().getLast()),
								config.isDocumentTypeSnippet(), format));
					}
				}
				catch (InitializeException e) {
					LOG.warn(LogTypes.ADMIN_ACTION_SAT,
							"Could not load configuration lastConfigHistoryItem of configuration " + file.getAbsolutePath()
									+ ", ignoring this configuration.");
				}
			}
		}
		else {
			LOG.warn(LogTypes.ADMIN_ACTION_SAT,
					"Could not load configurations of directory " + directory.getAbsolutePath() + ".");
		}
		return res;
	}

	void removeConfigFileToBeDeleted() {
		// Does nothing when no row is selected.
		getSelectedConfigFileInfo()
				.ifPresent(selected -> {
					// Neighbours are taken from a sorted copy made before the removal, in the
					// grid's current sort order, because workingCopies is not kept in display
					// order. Example: with rows A, B, C newest first and B selected, C is chosen;
					// with C selected there is no next row, so B is chosen.
					List<ConfigFileInfo> sorted = workingCopies.stream()
							.sorted(sortingComparator())
							.toList();
					Optional<ConfigFileInfo> nextSelection = findNext(sorted, selected)
							.or(() -> findPrevious(sorted, selected));
					workingCopies.remove(selected);
					tableWithWorkingCopies.getDataProvider().refreshAll();
					// When the last row is removed, the panel is cleared and the buttons disabled
					// here; otherwise selecting the neighbour fires the selection listener, which
					// refills the panel.
					if (workingCopies.isEmpty()) {
						clearSelection();
					}
					else {
						nextSelection.ifPresent(tableWithWorkingCopies::select);
					}
				});
	}

	private void clearSelection() {
		configMetadataPanel.clear();
		disableButtons();
	}

	private void enableButtons() {
		loadConfigButton.setEnabled(true);
		deleteConfigButton.setEnabled(true);
	}

	private void disableButtons() {
		loadConfigButton.setEnabled(false);
		deleteConfigButton.setEnabled(false);
	}

	private SerializableComparator<ConfigFileInfo> sortingComparator() {
		// Chains the comparators of every active sort order, starting from one that treats all
		// items as equal; with no sort order the copy keeps the list's own order, since
		// Stream.sorted is stable for ordered streams.
		return tableWithWorkingCopies.getSortOrder()
				.stream()
				.map(sortOrder -> sortOrder.getSorted().<ConfigFileInfo>getComparator(sortOrder.getDirection()))
				.reduce((SerializableComparator<ConfigFileInfo> & Serializable)
						(o1, o2) -> 0, (firstComparator, secondComparator) -> firstComparator
						.thenComparing(secondComparator)::compare);
	}

	private static Optional<ConfigFileInfo> findPrevious(List<ConfigFileInfo> sorted, ConfigFileInfo selected) {
		// ConfigFileInfo defines no equals, so indexOf finds the selected item by identity,
		// matching the instance the grid took from workingCopies.
		int selectedIndex = sorted.indexOf(selected);
		if (selectedIndex > 0) {
			return Optional.of(sorted.get(selectedIndex - 1));
		}
		return Optional.empty();
	}

	private static Optional<ConfigFileInfo> findNext(List<ConfigFileInfo> sorted, ConfigFileInfo selected) {
		int selectedIndex = sorted.indexOf(selected);
		if (selectedIndex + 1 < sorted.size()) {
			return Optional.of(sorted.get(selectedIndex + 1));
		}
		return Optional.empty();
	}

	Optional<File> getSelectedConfigFile() {
		return getSelectedConfigFileInfo().map(configFileInfo -> configFileInfo.configFile);
	}

	private Optional<ConfigFileInfo> getSelectedConfigFileInfo() {
		// Single selection mode gives at most one selected item.
		return tableWithWorkingCopies.getSelectedItems().stream().findFirst();
	}

	/**
	 * Snapshot of one file as read when the dialog opened: its path, its format, its snippet flag
	 * and its last history entry.
	 */
	private static class ConfigFileInfo {

		private final File configFile;
		private final Optional<ConfigHistoryItem> lastConfigHistoryItem;
		private final boolean isSnippet;
		private final ConfigFormat configFormat;

		public ConfigFileInfo(final File configFile, final Optional<ConfigHistoryItem> lastConfigHistoryItem,
							  boolean isSnippet, ConfigFormat configFormat) {
			this.configFile = configFile;
			this.lastConfigHistoryItem = lastConfigHistoryItem;
			this.isSnippet = isSnippet;
			this.configFormat = configFormat;
		}

		private String getAuthorOfLastHistoryItem() {
			// Null when there is no history entry, and the metadata panel receives it as it is.
			return lastConfigHistoryItem.map(ConfigHistoryItem::getAuthor).orElse(null);
		}

		/**
		 * @return date of the last history item, or the date parsed from the file name if there is no history item;
		 * null if neither is available.
		 */
		@Nullable
		private Date getDateOfLastHistoryItem() {
			if (lastConfigHistoryItem.isEmpty()) {
				// find locates the first part of the name that matches
				// CONFIG_FILE_TIMESTAMP_PATTERN anywhere in it, and that part is then parsed with
				// CONFIG_DATE_PARSER.
				Matcher timestampMatcher = ConfigEditorApplication.CONFIG_FILE_TIMESTAMP_PATTERN.matcher(configFile.getName());
				if (timestampMatcher.find()) {
					try {
						return CONFIG_DATE_PARSER.parse(timestampMatcher.group());
					}
					catch (ParseException e) {
						LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to parse timestamp from file name: "
								+ LogUtil.logSafeQuote(timestampMatcher.group()));
					}
				}
				// Reached when no timestamp is found or when parsing it failed; a successful parse
				// has already returned.
				LOG.debug("Ignoring invalid timestamp in config file name: " + LogUtil.logSafeQuote(configFile.getName()));
				return null;
			}

			return lastConfigHistoryItem.get().getDate();
		}

		private Optional<String> getCommentOfLastHistoryItem() {
			// Empty both when there is no history entry and when that entry's comment is null.
			return lastConfigHistoryItem
					.flatMap(c -> Optional.ofNullable(c.getComment()));
		}

		public String getDocumentType() {
			return isSnippet ? "Snippet" : "Config";
		}
	}

	private class TableValueChangedListener implements SelectionListener<ConfigFileInfo> {

		@Override
		public void selectionChange(SelectionEvent<ConfigFileInfo> event) {
			Optional<ConfigFileInfo> firstSelectedItem = event.getFirstSelectedItem();
			if (firstSelectedItem.isPresent()) {
				ConfigFileInfo presentSelectedConfigFileInfo = firstSelectedItem.get();
				// The author and the date may be null; the comment is passed as an Optional.
				configMetadataPanel.setAuthor(presentSelectedConfigFileInfo.getAuthorOfLastHistoryItem());
				configMetadataPanel.setConfigDate(presentSelectedConfigFileInfo.getDateOfLastHistoryItem());
				configMetadataPanel.setConfigComment(presentSelectedConfigFileInfo.getCommentOfLastHistoryItem());
				enableButtons();
			}
			else {
				// An emptied selection, for example after a row is deselected, clears the panel
				// and disables both buttons.
				clearSelection();
			}
		}
	}

}
