/*
 * Edits a list-valued plugin property as a Vaadin table. Each row holds a plugin combo box wrapped
 * for drag and drop, plus an actions layout. The `boxes` list mirrors the table rows in order, and
 * `getValue` reads the list back from those combos, so every edit follows the same path. An icon
 * click, combo change or drop produces a new list, the list is written to the property (usually
 * through a command), and then `setInternalValue` rebuilds every row. Rows can be reordered by
 * dragging, and configurations can be dropped in from the plugin tree. Flow-step lists also get an
 * icon that opens a flow diagram.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.command.ChangePropertyConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.command.CreateNewConnectedPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.ui.dialog.FlowVisualizerWindow;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizerService;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.SourceIs;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.event.DataBoundTransferable;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * A UI field for a List<PluginConfiguration>.
 * Each row is rendered as a {@link ComboBox} with the possible choices given by {@link SelectablePluginConfigurations}.
 */
public class MedusaPluginListField extends AbstractMedusaListField<PluginListProperty, Object> implements DropHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(MedusaPluginListField.class);

    /**
     * One combo per table row, in row order; `wrapComboBox` fills it while rows are built. Null
     * means the field has no value, and then `getValue` returns null and the table is hidden.
     */
    private List<ComboBox> boxes;
    private final Image newRowIcon;
    /**
     * Present only when `isFlowStepsProperty` holds for the adapter given to the constructor.
     */
    private final Optional<Image> visualizeFlowIcon;


    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaPluginListField(PropertyAdapter<PluginListProperty> propertyAdapter) {
        super(propertyAdapter, true);
        // The field itself is the click listener, so clicks on this icon reach `click`.
        newRowIcon = makeIcon(GuiResources.ICON_INSERT_ROW, "Add new row.", "with-hand", this);
        newRowIcon.addStyleName("newRowIcon");
        if (isFlowStepsProperty(propertyAdapter)) {
            visualizeFlowIcon = Optional.of(makeFlowVisualizerIcon());
        } else {
            visualizeFlowIcon = Optional.empty();
        }
    }

    private Image makeFlowVisualizerIcon() {
        Image icon = makeIcon(GuiResources.ICON_FLOW_VISUALIZER, "Open Flow Diagram", "with-hand", this);
        icon.setId("visualizeFlowIcon");
        return icon;
    }

    private static Boolean isFlowStepsProperty(PropertyAdapter<PluginListProperty> propertyAdapter){
        // True only when the owning plugin class is a `FlowConfig` (or a subtype) and the property
        // is named "steps". An adapter with no plugin class yields false.
        return propertyAdapter.getPluginClass().map(FlowConfig.class::isAssignableFrom).orElse(false) &&
            propertyAdapter.getConfigPropertyName().equals("steps");
    }


    @Override
    protected Component initContent() {
        // The icons are added to the icon layout before `super.initContent()` builds the content.
        getIconLayout().addComponent(newRowIcon);
        visualizeFlowIcon.ifPresent(icon -> getIconLayout().addComponent(icon));
        addUndefinePropertyButton();
        getDefaultIcon().addStyleName("table-default-icon");
        return super.initContent();
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        super.setPropertyDataSource(newDataSource);
        // Icon visibility and validation depend on the new data source, so they are refreshed
        // right after it is bound.
        updateUiAndValidate();
    }

    @Override
    public AbstractField<Object> createInnerField() {
        Table table = new Table();
        table.setWidth("100%");
        // A page length of 0 makes the table show every row without paging; `setInternalValue`
        // caps it at 50 for long lists.
        table.setPageLength(0);
        table.setColumnReorderingAllowed(false);
        table.setSelectable(false);
        table.addContainerProperty("Plugin", DragAndDropWrapper.class, null);

        // An expand ratio of 1 gives the Plugin column all width left over after the Actions
        // column.
        table.setColumnExpandRatio("Plugin", 1);

        table.addContainerProperty("Actions", HorizontalLayout.class, null);

        // Rows can be dragged, and drops on the table go to `drop` on this field. `updateUI` turns
        // row dragging off for read-only properties.
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(this);
        table.addStyleName("medusa-noscroll");
        return table;
    }


    @Override
    public Class<?> getType() {
        return List.class;
    }


    @Override
    @SuppressWarnings("unchecked")
    protected void setInternalValue(Object newValue) {
        super.setInternalValue(newValue);
        // Every call rebuilds all rows from scratch, so `boxes` and the table items are reset
        // before anything is added.
        boxes = new ArrayList<>();
        Table table = (Table) getInnerField();
        table.removeAllItems();
        table.addStyleName("multiValueTable");

        if (newValue != null) {
            // Anything other than a List fails here with an IllegalArgumentException before any
            // row is built.
            Validate.isTrue(newValue instanceof List, "Expected a List<PluginConfiguration> object.");
            Optional<SelectablePluginConfigurations> selectablePluginConfigurations = createSelectablePluginConfigurations();
            List<MutablePluginConfiguration> confs = (List<MutablePluginConfiguration>) newValue;

            // Long lists are limited to 50 visible rows.
            if (confs.size() > 50) {
                // For example, 60 entries show 50 rows with a scrollbar, while 30 entries keep
                // page length 0 and all 30 rows show.
                table.setPageLength(50);
            }
            // The first combo is built only to load the selectable choices once; its container is
            // then shared by every row, and that combo is never added to the table.
            Container container = null;
            for (MutablePluginConfiguration pc : confs) {
                if(container == null){
                    container =  createComboBox(pc, selectablePluginConfigurations.orElse(null)).getContainerDataSource();
                }
                ComboBox combo = createComboBox(pc, container);
                DragAndDropWrapper dndWrapperCombo =  wrapComboBox(combo);
                HorizontalLayout actions = new HorizontalLayout();
                if (!getConfigurableProperty().isReadOnly()) {
                    // Delete and new-plugin icons exist only for editable properties, and follow
                    // icons only for non-empty rows.
                    addDeleteAndNewPluginIcons(pc, actions);
                }
                if (pc != null) {
                    addFollowIcon(pc, actions);
                } else {
                    // An empty row (null entry, e.g. from `insertNewRow`) has nothing to navigate
                    // to, so a blank 16-pixel image fills the slot the follow icon would use.
                    Image placeholder = new Image();
                    placeholder.addStyleName("icon-placeholder");
                    placeholder.setWidth(16, Sizeable.Unit.PIXELS);
                    actions.addComponent(placeholder);
                }
                // The combo itself is the table item id, which is why drag transferables and drop
                // targets in `dropRow` and `dropTreeItem` resolve to combo boxes.
                table.addItem(new Object[]{dndWrapperCombo, actions}, combo);
            }
        } else {
            boxes = null;
        }
        updateUiAndValidate();
    }


    private Optional<SelectablePluginConfigurations> createSelectablePluginConfigurations() {
        SelectablePluginConfigurations selectablePluginConfigurations = null;
        try {
            // The current UI is cast to `ConfigEditorApplication` to reach the configuration
            // dictionary.
            selectablePluginConfigurations = new SelectablePluginConfigurations(getPropertyAdapter().getPluginConfiguration(),
                    getPropertyAdapter().getCollectionElementType(),
                    ((ConfigEditorApplication) UI.getCurrent()).getConfigurationDictionary(),
                    getPropertyAdapter().getConfigurationEnvironment());
        } catch (InitializeException e) {
            // On failure the error is only logged and an empty Optional is returned; callers then
            // pass null as the choice source.
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage());
        }
        return Optional.ofNullable(selectablePluginConfigurations);
    }

    private void addFollowIcon(MutablePluginConfiguration pc, HorizontalLayout actions) {
        actions.addComponent(createFollowIcon(pc));
    }

    /**
     * A button that navigates to the plugin corresponding to the pc.
     */
    private Image createFollowIcon(MutablePluginConfiguration pc) {
        // The clicked image's data holds the configuration, so the listener reads its target from
        // the event source rather than from a captured variable.
        Image followIcon = makeIcon(GuiResources.ICON_FOLLOW, "Navigate to this plugin.", "with-hand",
                (MouseEvents.ClickListener &  Serializable) event -> getApplication().selectConfiguration((MutablePluginConfiguration) ((Image) event.getSource()).getData()));
        followIcon.setData(pc);
        followIcon.addStyleName("navigateToPluginIcon");
        return followIcon;
    }

    private void addDeleteAndNewPluginIcons(MutablePluginConfiguration pc, HorizontalLayout actions) {
        actions.addComponent(createNewPluginIcon(pc));
        actions.addComponent(createDeleteIcon(pc));
    }

    private Image createDeleteIcon(MutablePluginConfiguration pc) {
        Image deleteIcon = makeIcon(GuiResources.ICON_DELETE_RECORD, "Delete this row.", "with-hand",
                (MouseEvents.ClickListener & Serializable)
                        (MouseEvents.ClickEvent event) -> deletePluginConfiguration((MutablePluginConfiguration) ((Image) event.getSource()).getData()));
        deleteIcon.setData(pc);
        deleteIcon.addStyleName("deleteRowIcon");
        return deleteIcon;
    }

    private Image createNewPluginIcon(MutablePluginConfiguration pc) {
        Image newPluginIcon = makeIcon(GuiResources.ICON_NEW, "Create a new plugin.", "with-hand",
                (MouseEvents.ClickListener & Serializable)
                        (MouseEvents.ClickEvent event) -> {
                            MutablePluginConfiguration oldPc = (MutablePluginConfiguration) ((Image)event.getSource()).getData();
                            // The row's position is looked up in a freshly built list at click
                            // time, so it reflects the current row order. An empty row (null)
                            // resolves to the first null entry.
                            createNewPlugin(getListValue().indexOf(oldPc));
                        });
        newPluginIcon.setData(pc);
        newPluginIcon.addStyleName("newPluginIcon");
        return newPluginIcon;
    }


    private ComboBox createComboBox(MutablePluginConfiguration pc, SelectablePluginConfigurations selectablePluginConfigurations) {
        PluginComboBox combo = new PluginComboBox();
        combo.setWidth("100%");
        // The two overloads apply the same settings and differ only in how the choices are filled:
        // this one loads them itself, the other attaches a shared container.
        combo.setInvalidAllowed(false);
        combo.setNullSelectionAllowed(false);
        combo.setBuffered(false);
        combo.setImmediate(true);
        initSelectablePlugins(combo, selectablePluginConfigurations);
        // The value is set after the choices are loaded and before the field is made read-only,
        // since setting the value of a read-only Vaadin field throws.
        combo.setValue(pc);
        combo.setReadOnly(getConfigurableProperty().isReadOnly());
        // The listener is registered last, so the initial `setValue` does not trigger
        // `valueChange`.
        combo.addValueChangeListener(this);

        return combo;
    }

    private ComboBox createComboBox(MutablePluginConfiguration pc,
                                    Container container) {
        PluginComboBox combo = new PluginComboBox();
        combo.setWidth("100%");
        combo.setInvalidAllowed(false);
        combo.setNullSelectionAllowed(false);
        combo.setBuffered(false);
        combo.setImmediate(true);
        // Rows share one container, so the choices are loaded once per rebuild instead of once per
        // row.
        combo.setContainerDataSource(container);
        combo.setValue(pc);
        combo.setReadOnly(getConfigurableProperty().isReadOnly());
        combo.addValueChangeListener(this);

        return combo;
    }


    private void initSelectablePlugins(PluginComboBox combo,
                                       SelectablePluginConfigurations selectablePluginConfigurations) {
        combo.initSelectablePlugins(selectablePluginConfigurations);
    }


    @Override
    protected void updateUI(ConfigurableProperty property) {
        addCommonIconsForProperty(property);
        boolean readonly = property.isReadOnly();
        newRowIcon.setVisible(!readonly);
        // The diagram icon shows only when the list's first entry is a real configuration.
        visualizeFlowIcon.ifPresent(icon -> icon.setVisible(hasPluginInList()));
        ((Table)getInnerField()).setDragMode(!readonly ? Table.TableDragMode.ROW : Table.TableDragMode.NONE);
        // The table is hidden when `setInternalValue` received null.
        getInnerField().setVisible(boxes != null);
    }

    private boolean hasPluginInList() {
        // Only the first entry is checked, so a list such as [null, A] counts as having no plugin.
        return (getListValue() != null && !getListValue().isEmpty() && getListValue().getFirst() != null);
    }


    /**
     * @return returns a List of Plugin Configurations.
     */
    @Override
    public Object getValue() {
        if (boxes == null) {
            return null;
        }
        // A new list is built on each call, so callers may change the result without affecting the
        // rows until they pass it back through `setInternalValue` or a command. Empty rows appear
        // as null entries.
        List<MutablePluginConfiguration> pluginConfigurations = new ArrayList<>();
        MutablePluginConfiguration pc;
        for (ComboBox box : boxes) {
            pc = (MutablePluginConfiguration) box.getValue();
            pluginConfigurations.add(pc);
        }
        return pluginConfigurations;
    }

    /**
     * @return the value of this field, casted to List<PluginConfiguration>.
     */
    public List<MutablePluginConfiguration> getListValue() {
        return (List<MutablePluginConfiguration>) getValue();
    }


    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ComboBox box = (ComboBox) event.getProperty();
        // The changed box is detached first; the rebuild at the end of this method replaces all
        // boxes anyway.
        box.removeValueChangeListener(this);
        Object value = getValue();
        // The list is read from all rows, so choosing a plugin that is already listed collapses
        // it. For example, [A, B, A, null, null] becomes [A, B, null].
        value = removeDuplicates((List<MutablePluginConfiguration>) value);
        ChangePropertyConfigurationCommand.createChangePluginListPropertyConfigurationCmdBuilder()
                .property(getConfigurableProperty())
                .newValue((List<MutablePluginConfiguration>) value)
                .build()
                .execute();
        // Rebuilding from the deduplicated list makes the rows match what was written to the
        // property.
        setInternalValue(value);
    }

    private List<MutablePluginConfiguration> removeDuplicates(List<MutablePluginConfiguration> pluginConfigs) {
        Preconditions.checkNotNull(pluginConfigs);

        // A LinkedHashSet keeps the first occurrence of each entry in its original order and keeps
        // a single null.
        Set<MutablePluginConfiguration> setOfPluginConfigs = Sets.newLinkedHashSet();
        setOfPluginConfigs.addAll(pluginConfigs);

        return new ArrayList<>(setOfPluginConfigs);
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        // The superclass handles its own part of the click first; the branches below then reload
        // or extend the rows.
        super.click(event);
        if (event.getSource() == getInheritIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        } else if (event.getSource() == getOverrideIcon()) {
            // Overriding reloads the property value, and if that leaves no entries, one empty row
            // is added so there is something to edit.
            setInternalValue(getConfigurableProperty().getValue());
            List<MutablePluginConfiguration> pcList = getListValue();
            if (pcList == null || pcList.isEmpty()) {
                insertNewRow();
            }
        } else if (event.getSource() == newRowIcon) {
            insertNewRow();
        } else if (event.getSource() == getUndefinePropertyIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        } else if (visualizeFlowIcon.map(icon ->  event.getSource() == icon).orElse(false)) {
            visualizeFlow();
        }
    }

    private void visualizeFlow() {
        // The diagram is built for the selected environment and context from the configuration
        // that owns this property.
        FlowVisualizerService service = new FlowVisualizerService(getApplication().getSelectedConfigurationEnvironment(),
            getApplication().getSelectedContext());
        PluginConfiguration flowConfig = getPropertyAdapter().getPluginConfiguration();
        FlowVisualizationModel model;
        try {
            model = service.createModel(flowConfig);
            getApplication().addWindow(new FlowVisualizerWindow(model));
        } catch (FailureException e) {
            // A `FailureException` from model creation is logged as a warning and shown to the
            // user instead of opening the window.
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Flow Visualization model creation error: " + e.getMessage());
            Notification.show("The flow to be visualized has configuration errors that must first be fixed.",
                Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Delete the plugin configuration from the table and update the List value.
     */
    protected void deletePluginConfiguration(MutablePluginConfiguration pc) {
        List<MutablePluginConfiguration> pcList = getListValue();
        if (pcList != null) {
            // Removes the first entry equal to `pc`; passing null removes an empty row. The
            // shortened list is then written to the property through the change command.
            pcList.remove(pc);
            ChangePropertyConfigurationCommand.createChangePluginListPropertyConfigurationCmdBuilder()
                    .property(getConfigurableProperty())
                    .newValue(pcList)
                    .build()
                    .execute();
        }
        // This runs even when the list is null, so the table is then hidden.
        setInternalValue(pcList);
    }


    /**
     * Appends an empty row unless one already exists and focuses the last row.
     */
    protected void insertNewRow() {
        List<MutablePluginConfiguration> pcList = getListValue();
        if (pcList == null) {
            pcList = new ArrayList<>();
        }
        // At most one empty row is kept: clicking "Add new row" while a null entry exists only
        // rebuilds and refocuses.
        if (!pcList.contains(null)) {
            pcList.add(null);
        }
        setInternalValue(pcList);
        scrollToLastLine();
        // After `setInternalValue` with a non-null list, `boxes` is non-null, so the last row can
        // always be focused here.
        boxes.getLast().focus();
    }

    private void createNewPlugin(int indexOldPc) {
        NewPluginDialog dialog;
        try {
            dialog = new NewPluginDialog(getPropertyAdapter().getPluginConfiguration(), null,
                    getPropertyAdapter().getCollectionElementType());
        } catch (InitializeException e) {
            // An `InitializeException` from building the dialog is rethrown unchecked, so the
            // dialog is never opened.
            throw new IllegalStateException(e);
        }
        getApplication().addWindow(dialog);
        dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            MutablePluginConfiguration pc =((NewPluginDialog) e.getSource()).getPluginConfiguration();
            // A null configuration from the dialog means nothing was created, and the row stays
            // unchanged.
            if (pc != null) {
                replacePlugin(indexOldPc, pc);
                if (dialog.isEditAfterCreatingPlugin()) {
                    // Either the editor jumps to the new plugin, or the same row is scrolled into
                    // view and focused in the rebuilt table.
                    getApplication().selectConfiguration(pc);
                } else {
                    scrollToLineWithIndex(indexOldPc);
                    boxes.get(indexOldPc).focus();
                }
                updateUiAndValidate();
            }
        });
    }

    /**
     * Replaces the plugin of a certain row with the newly created plugin.
     */
    private void replacePlugin(int oldPcIndex, MutablePluginConfiguration newPc) {
        List<MutablePluginConfiguration> pcList = getListValue();
        // The new configuration takes the old row's place at the same index. The command receives
        // the updated list, and the rows are then reloaded from the property's stored value.
        pcList.set(oldPcIndex, newPc);
        new CreateNewConnectedPluginConfigurationCommand(getApplication().getConfigurationDictionary(), newPc,
                getConfigurableProperty(), pcList).execute();
        setInternalValue(getConfigurableProperty().getValue());
    }


    @Override
    public void drop(DragAndDropEvent dropEvent) {
        // Drops are ignored on read-only properties even though the accept criterion still allows
        // them.
        if (getConfigurableProperty().isReadOnly()) {
            return;
        }
        DataBoundTransferable transferable = (DataBoundTransferable) dropEvent.getTransferable();
        Object itemId = transferable.getItemId();
        Optional<List<MutablePluginConfiguration>> pcList = getUpdatedPluginList(dropEvent, itemId);
        pcList.ifPresent(this::updatePluginList);
    }

    private Optional<List<MutablePluginConfiguration>> getUpdatedPluginList(DragAndDropEvent dropEvent, Object itemId) {
        Optional<List<MutablePluginConfiguration>> pcList = Optional.empty();
        // A tree item adds or moves a configuration, and a combo box is one of this table's own
        // rows being moved. Any other item id is ignored.
        if (itemId instanceof PluginConfigurationTreeItem) {
            pcList = dropTreeItem(dropEvent);
        } else if(itemId instanceof PluginComboBox){
            pcList = dropRow(dropEvent);
        }
        return pcList;
    }

    private void updatePluginList(List<MutablePluginConfiguration> listToUpdate) {
        // The property is set directly before the rows are rebuilt from the same list.
        getConfigurableProperty().setValue(listToUpdate);
        setInternalValue(listToUpdate);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Drops are accepted from this field's own table or from any source the plugin tree's
        // criterion accepts.
        return new Or(new ClientSideCriterion[]{new SourceIs(new Component[]{getInnerField()}),
                getApplication().getPluginTreeUI().getDnDAcceptCriterion()});
    }


    @Override
    protected boolean isUndefineButtonVisible() {
        // The undefine button also needs a value on the property.
        return super.isUndefineButtonVisible() && getConfigurableProperty().getValue() != null;
    }

    private DragAndDropWrapper wrapComboBox(ComboBox combo) {
        // Adding the combo here keeps `boxes` in row order, so this must run exactly once per row,
        // in the order the rows are added.
        boxes.add(combo);
        DragAndDropWrapper dndWrapperCombo = new TransparentDnDWrapper(combo);
        dndWrapperCombo.setWidth("100%");
        // Each combo also gets its own drop handler besides the table-level one.
        dndWrapperCombo.setDropHandler(new PluginDropHandler(getApplication(), combo));

        return dndWrapperCombo;
    }

    private Optional<List<MutablePluginConfiguration>> dropTreeItem(DragAndDropEvent dropEvent) {
        DataBoundTransferable transferable = (DataBoundTransferable) dropEvent.getTransferable();
        AbstractSelect.AbstractSelectTargetDetails targetDetails = (AbstractSelect.AbstractSelectTargetDetails) dropEvent.getTargetDetails();

        // The row under the drop point is identified by its combo, the table item id; with no row
        // under the drop point, nothing changes.
        PluginComboBox targetField = (PluginComboBox) targetDetails.getItemIdOver();
        if (targetField == null) {
            return Optional.empty();
        }
        // The check combo is built with the current choices, so containsId tells whether the
        // dropped configuration is selectable here.
        ComboBox box = createComboBox(null, createSelectablePluginConfigurations().orElse(null));
        Object itemId = transferable.getItemId();
        MutablePluginConfiguration pc = ((PluginConfigurationTreeItem) itemId).getPluginConfiguration();
        // A configuration that is not among the selectable choices is rejected with a
        // notification, and the list stays unchanged.
        if (box.containsId(pc)) {
            return Optional.of(updateIndicesInList(targetField, pc));
        } else {
            Notification.show("<i>" + pc.toString() + "</i> can not be added to the target list.",
                    Notification.Type.HUMANIZED_MESSAGE);
        }
        return Optional.empty();
    }

    private List<MutablePluginConfiguration> updateIndicesInList(PluginComboBox targetField, MutablePluginConfiguration pc) {
        List<MutablePluginConfiguration> pcList = getListValue();

        // The target index is taken before removal. For example, [A, B, C] with C dropped on row A
        // (index 0) gives [C, A, B]; a new D dropped on B (index 1) gives [A, D, B, C]; A dropped
        // on C (index 2) gives [B, C, A].
        int targetIndex = boxes.indexOf(targetField);
        pcList.remove(pc);
        pcList.add(targetIndex, pc);
        return pcList;
    }



    private Optional<List<MutablePluginConfiguration>> dropRow(DragAndDropEvent dropEvent) {
        DataBoundTransferable transferable = (DataBoundTransferable) dropEvent.getTransferable();
        AbstractSelect.AbstractSelectTargetDetails targetDetails = (AbstractSelect.AbstractSelectTargetDetails) dropEvent.getTargetDetails();

        ComboBox sourceField = (ComboBox) transferable.getItemId();
        ComboBox targetField = (ComboBox) targetDetails.getItemIdOver();

        // Dropping a row onto itself, or where there is no row, changes nothing.
        if(sourceField.equals(targetField) || targetField == null){
            return Optional.empty();
        }

        List<MutablePluginConfiguration> pcList = getListValue();

        int srcIndex =  boxes.indexOf(sourceField);
        int targetIndex = boxes.indexOf(targetField);
        // The source entry is removed by index and its value reinserted at the target's original
        // index. For example, in [A, B, C], dragging A onto C gives [B, C, A], and dragging C onto
        // A gives [C, A, B].
        pcList.remove(srcIndex);
        pcList.add(targetIndex, (MutablePluginConfiguration) sourceField.getValue());
        return Optional.of(pcList);
    }
}
