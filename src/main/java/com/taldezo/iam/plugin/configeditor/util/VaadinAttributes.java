/*
 * String constants for CSS class names, role attribute values and an element identifier found in
 * the HTML Vaadin renders, for code that has to locate or check elements in the page; the class is
 * never instantiated.
 */
package com.taldezo.iam.plugin.configeditor.util;

/**
 * Defines class names and attributes of html elements of vaadin components.
 */
public final class VaadinAttributes {
    public static final String TREE_NODE_SELECTED = "v-tree-node-selected";
    public static final String TABSHEET_SELECTED = "v-tabsheet-tabitem-selected";
    public static final String ELEMENT_DISABLED = "v-disabled";
    public static final String ELEMENT_READ_ONLY = "v-readonly";
    public static final String TREE_NODE_EXPANDED = "v-tree-node-expanded";
    public static final String CONTEXT_SPECIFIC_TREE_NODE = "v-tree-node-context";

    //element roles
    public static final String ELEMENT_ROLE_COMBOBOX = "combobox";
    /**
     * These three are values of an element's role attribute, not class names.
     */
    public static final String ELEMENT_ROLE_DIALOG = "dialog";
    public static final String ELEMENT_ROLE_TABLIST = "tablist";

    public static final String TREE_NODE_CAPTION_ELEMENT = "v-tree-node-caption";
    public static final String TREE_NODE_CHILD_GROUP_ELEMENT = "v-tree-node-children";
    public static final String FILTER_SELECT_BUTTON = "v-filterselect-button";
    public static final String FILTER_SELECT_STATUS = "v-filterselect-status";

    public static final String LABEL_CLASS_ATTRIBUTE = "v-label";
    public static final String WINDOW_HEADER_CLASS_ATTRIBUTE = "v-window-header";
    public static final String WINDOW_CLOSEBOX_CLASS_ATTRIBUTE = "v-window-closebox";
    public static final String WINDOW_CONTENTS_CLASS_ATTRIBUTE = "v-window-contents";
    public static final String TABLE_HEADER_WRAP_CLASS_ATTRIBUTE = "v-table-header-wrap";
    public static final String TABLE_TABLE_CLASS_ATTRIBUTE = "v-table-table";
    /**
     * Despite its name this value is a tag name, the body element of an HTML table.
     */
    public static final String TABLE_BODY_CLASS_ATTRIBUTE = "tbody";
    public static final String TEXTAREA_CLASS_ATTRIBUTE = "v-textarea";
    public static final String TEXTFIELD_CLASS_ATTRIBUTE = "v-textfield";
    public static final String CONTEXT_WINDOW_ELEMENT = "PID_VAADIN_CM";

    /**
     * These values keep a capital N, and CSS class matching is case sensitive, so they cannot be
     * lowercased like the other v- classes.
     */
    public static final String NOTICIFATION_TRAY_CLASS_ATTRIBUTE = "v-Notification-tray";
    public static final String NOTIFICATION_CAPTION_CLASS_ATTRIBUTE = "v-Notification-caption";
    public static final String NOTIFICATION_DESCRIPTION_CLASS_ATTRIBUTE = "v-Notification-description";
    public static final String NOTIFICATION_ERROR_CLASS_ATTRIBUTE = "v-Notification-error";

    public static final String ERROR_INDICATOR_CLASS_ATTRIBUTE = "v-errorindicator";
    public static final String IMAGE_CLASS_ATTRIBUTE = "v-image";
    /**
     * TOOLTIP_TEXT and ERROR_MESSAGE also name classes, though their names lack the
     * CLASS_ATTRIBUTE ending.
     */
    public static final String TOOLTIP_TEXT = "v-tooltip-text";
    public static final String ERROR_MESSAGE = "v-errormessage";


    private VaadinAttributes() {}
}
