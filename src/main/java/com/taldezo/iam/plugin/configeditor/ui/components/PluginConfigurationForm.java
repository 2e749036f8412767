package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.configeditor.field.PluginConfigurationFieldFactory;
import com.vaadin.data.HasValue;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TextArea;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

/**
 * A form that contains a custom layout to display plugin configuration data.
 */
public class PluginConfigurationForm extends GridLayout {

  private static final String TYPE = "Type";

  private static final String ID = "ID";

  private static final String DISPLAY_NAME = "Display Name";

  private static final String PARENT = "Parent";

  /**
   * Labels sit in column 0, value fields in column 1, and the comment spans column 2.
   */
  private static final int LABEL_WIDTH = 100;

  private static final int FIELD_CONTENT_WIDTH = 295;

  private final ConfigEditorApplication app;

  public static final String ID_TOOLTIP =
      "A unique technical identifier used to reference plugins within the configuration and in the CLI.";

  public static final String DISPLAY_NAME_TOOLTIP =
      "A human-readable identifier to describe plugins.";

  public PluginConfigurationForm(ConfigEditorApplication app) {
    super();
    this.app = app;
    // Four rows, one per label, and three columns: labels, value fields, comment.
    setRows(4);
    setColumns(3);
    configureGridLayout();
  }

  /**
   * Configure GridLayout settings on our extended GridLayout. Call the method to add Captions.
   */
  private void configureGridLayout() {
    addStyleName("pluginconf");
    setWidth("100%");
    setMargin(new MarginInfo(false, true, false, false));
    // Only the comment column grows, taking all width left after the fixed-width label and field
    // columns.
    setColumnExpandRatio(2, 1.0f);
    addComponentLabelsToGridLayout();
    setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
  }

  private void addComponentLabelsToGridLayout() {
    addLabelToPluginGridLayout(makeNameLabel(TYPE), 0, 0);
    addLabelToPluginGridLayout(makeNameLabel(ID, ID_TOOLTIP, "uuidLabel"), 0, 1);
    addLabelToPluginGridLayout(makeNameLabel(DISPLAY_NAME, DISPLAY_NAME_TOOLTIP, "identifierLabel"), 0, 2);
    addLabelToPluginGridLayout(makeNameLabel(PARENT), 0, 3);
  }

  private void addLabelToPluginGridLayout(Component label, int column, int row) {
    addComponent(label, column, row);
    setComponentAlignment(label, Alignment.MIDDLE_LEFT);
  }

  private TextField makeNameLabel(String labelName, String toolTip, String id) {
    TextField label = makeNameLabel(labelName);
    label.setDescription(toolTip);
    label.setId(id);
    return label;
  }

  /**
   * A read-only text field serves as the label. The value is set before the field is made
   * read-only, because a read-only v7 field rejects setValue.
   */
  private TextField makeNameLabel(String labelName) {
    TextField label = new TextField();
    label.setValue(labelName);
    label.setReadOnly(true);
    label.addStyleName("namelabel");
    label.setWidth(LABEL_WIDTH, Unit.PIXELS);
    return label;
  }

  /**
   * Add the created field in the GridLayout.
   *
   * @param propertyId the propertyId of the field, which determines its position in the layout.
   * @param field  the Component that holds the field we want to display.
   */
  private void addField(Object propertyId, Field<?> field) {
    // Rows here must match the label rows: Type 0, ID 1, Display Name 2, Parent 3. Property ids
    // not listed add nothing to the layout, though the caller still binds their field.
    if ("comment".equals(propertyId)) {
      field.addStyleName("pluginconf-comment");
      final PopupView view = minimizedCommentView(field);
      HorizontalLayout commentLayout = new HorizontalLayout();
      commentLayout.setWidth("100%");
      commentLayout.addStyleName("comment-layout");
      commentLayout.addComponents(field, view);
      commentLayout.setExpandRatio(field, 1f);
      // The comment block spans column 2 from row 0 to row 3.
      addComponent(commentLayout, 2, 0, 2, 3);
      field.setId("commentField");
    } else if ("displayName".equals(propertyId)) {
      addComponent(field, 1, 0);
      field.setId("typeRow");
    } else if ("uuid".equals(propertyId)) {
      field.addStyleName("pluginconf-uuid");
      addComponent(field, 1, 1);
      field.setWidth(FIELD_CONTENT_WIDTH, Unit.PIXELS);
      field.setId("uuidField");
    } else if ("identifier".equals(propertyId)) {
      field.addStyleName("pluginconf-identifier");
      field.setId("identifierField");
      field.setWidth(FIELD_CONTENT_WIDTH, Unit.PIXELS);
      addComponent(field, 1, 2);
    } else if ("parentConfiguration".equals(propertyId)) {
      addComponent(field, 1, 3);
      field.setId("parentConfigurationRow");
    }
  }

  /**
   * PopupView that shows a comment icon by default. When the user clicks this icon, a TextArea is shown to allow the
   * user to input the Comment.
   *
   * @param field the field the entered comment will be inserted into.
   * @return PopupView containing the icon that will be displayed by default and when clicked, show the comment text
   * area.
   */
  private PopupView minimizedCommentView(final Field<?> field) {
    // Each opening of the popup builds a fresh text area seeded from the field, so it always shows
    // the field's current value.
    PopupView view = new PopupView();
    view.addStyleName("popup-comment");
    // Keeps the popup open while the mouse leaves it, so the user can type without it closing.
    view.setHideOnMouseOut(false);
    view.setContent(new PopupView.Content() {
      @Override
      public String getMinimizedValueAsHTML() {
        return FontAwesome.COMMENT.getHtml();
      }

      @Override
      public Component getPopupComponent() {
        TextArea textArea = new TextArea();
        textArea.addStyleName("popup-comment-text");
        textArea.setWordWrap(true);
        String text = (String) field.getValue();
        // A null comment leaves the text area empty.
        if (text != null) {
          textArea.setValue(text);
        }
        textArea.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
          // use the event value here instead of the parameter text
          String value = (String) event.getValue();
          // Every edit is written straight back to the bound field.
          ((Field<String>) field).setValue(value);
        });
        return textArea;
      }
    });
    return view;
  }

  public void setItemDataSource(PluginConfigurationFormItem pluginConfigurationFormItem) {
    // A null item leaves the current fields in place.
    if (pluginConfigurationFormItem != null) {
      FieldGroup pluginFieldGroup = new BeanFieldGroup<>(PluginConfigurationFormItem.class);
      pluginFieldGroup.setItemDataSource(pluginConfigurationFormItem);
      PluginConfigurationFieldFactory fieldFactory = new PluginConfigurationFieldFactory(app);
      pluginFieldGroup.setFieldFactory(fieldFactory);
      // Unbuffered, so edits reach the item at once without a commit.
      pluginFieldGroup.setBuffered(false);
      // This also removes the labels, so they are added again before the fields.
      removeAllComponents();
      addComponentLabelsToGridLayout();
      for (Object propertyId : pluginConfigurationFormItem.getItemPropertyIds()) {
        Field<?> field = fieldFactory.createField(pluginConfigurationFormItem, propertyId);
        addField(propertyId, field);
        pluginFieldGroup.bind(field, propertyId);
      }
    }
  }
}
