/*
 * Shared constants for the editor UI: the theme name and base path, icon images as ThemeResource
 * paths relative to the active theme's folder, and CSS style names. Many icons come in enabled and
 * disabled pairs whose file names differ only in an np or dp ending.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.vaadin.server.ThemeResource;

public final class GuiResources {
    //theme name
    public static final String MEDUSA_THEME = "medusa";
    /**
     * Both strings are compile-time constants, so this evaluates to VAADIN/themes/medusa/ and is
     * inlined into the classes that use it; if the theme name changes, those classes keep the old
     * value until they are recompiled.
     */
    public static final String VAADIN_RESOURCES_BASE_PATH = "VAADIN/themes/" + MEDUSA_THEME + "/";

    /**
     * Holds only static constants, so it is never instantiated.
     */
    private GuiResources() {}

    //ICONS
    public static final ThemeResource ICON_PLUGIN_LISTMAP = new ThemeResource("img/IamTwice.png");
    /**
     * A ThemeResource path resolves against the folder of the UI's current theme; under the medusa
     * theme this one becomes VAADIN/themes/medusa/img/ButtonRightBlue48np.png.
     */
    public static final ThemeResource ICON_FOLLOW = new ThemeResource("img/ButtonRightBlue48np.png");
    public static final ThemeResource ICON_NEW = new ThemeResource("img/AddDocumentBlue48np.png");
    public static final ThemeResource ICON_INSERT_ROW = new ThemeResource("img/DatabaseRecordAddBlue48np.png");
    public static final ThemeResource ICON_DELETE_RECORD = new ThemeResource("img/DatabaseRecordDelete48np.png");
    public static final ThemeResource ICON_INFO = new ThemeResource("img/Information48np.png");
    public static final ThemeResource ICON_INHERIT_VALUE = new ThemeResource("img/Strikeout48np.png");
    public static final ThemeResource ICON_OVERRIDE_VALUE = new ThemeResource("img/PencilBlue48np.png");
    public static final ThemeResource ICON_SEARCH = new ThemeResource("img/FindBinoculars48np.png");
    public static final ThemeResource ICON_CONTEXT = new ThemeResource("img/ArrowFlowVerticalMixed48np.png");
    public static final ThemeResource ICON_APPLY = new ThemeResource("img/Compile48np.png");
    /**
     * Pairs with ICON_APPLY: the same Compile48 image stem with the dp ending instead of np,
     * giving one image for the enabled state and one for the disabled state.
     */
    public static final ThemeResource ICON_APPLY_DISABLED = new ThemeResource("img/Compile48dp.png");
    public static final ThemeResource ICON_RELOAD = new ThemeResource("img/UndoBlue48np.png");
    public static final ThemeResource ICON_RELOAD_DISABLED = new ThemeResource("img/UndoBlue48dp.png");
    /**
     * Unlike the other icons these two constants have no ICON_ prefix, so a search by that prefix
     * misses them.
     */
    public static final ThemeResource RESTORE_HISTORY = new ThemeResource("img/History24np.png");
    public static final ThemeResource RESTORE_HISTORY_DISABLED = new ThemeResource("img/History48dp.png");
    public static final ThemeResource ICON_SAVE_WORKINGCOPY = new ThemeResource("img/Save48np.png");
    public static final ThemeResource ICON_SAVE_WORKINGCOPY_DISABLED = new ThemeResource("img/Save48dp.png");
    public static final ThemeResource ICON_CHANGE_PASSWORD = new ThemeResource("img/LoginKey48np.png");
    public static final ThemeResource ICON_ZOOMIN = new ThemeResource("img/ZoomIn48np.png");
    public static final ThemeResource ICON_TEST = new ThemeResource("img/SpellCheck48np.png");
    public static final ThemeResource ICON_VALIDATION_WARNING = new ThemeResource("img/Warning48np.png");
    public static final ThemeResource ICON_VALIDATION_ERROR = new ThemeResource("img/Error48np.png");
    public static final ThemeResource ICON_VALIDATION_OK = new ThemeResource("img/CheckmarkCircleGreen48np.png");
    /**
     * The three validation result icons are separate images, while the disabled one reuses the
     * green checkmark stem with the dp ending.
     */
    public static final ThemeResource ICON_VALIDATION_DISABLED = new ThemeResource("img/CheckmarkCircleGreen48dp.png");
    public static final ThemeResource ICON_PLUS = new ThemeResource("img/PlusGrey48np.png");
    public static final ThemeResource ICON_UPLOAD_CONFIG = new ThemeResource("img/BlankDocumentUp48np.png");
    public static final ThemeResource ICON_UPLOAD_CONFIG_DISABLED = new ThemeResource("img/BlankDocumentUp48dp.png");
    public static final ThemeResource ICON_DOWNLOAD_CONFIG = new ThemeResource("img/BlankDocumentDown48np.png");
    public static final ThemeResource ICON_DOWNLOAD_CONFIG_DISABLED = new ThemeResource("img/BlankDocumentDown48dp.png");
    public static final ThemeResource ICON_NEW_CONFIG = new ThemeResource("img/BlankDocumentNew48np.png");
    public static final ThemeResource ICON_NEW_CONFIG_DISABLED = new ThemeResource("img/BlankDocumentNew48dp.png");
    public static final ThemeResource ICON_ROOT_NODE = new ThemeResource("img/PinBlue48np.png");
    public static final ThemeResource ICON_PREFERENCES = new ThemeResource("img/OptionsWrench48np.png");
    public static final ThemeResource ICON_PREFERENCES_DISABLED = new ThemeResource("img/OptionsWrench48dp.png");
    public static final ThemeResource ICON_CLEANUP = new ThemeResource("img/TrashMetalFull48np.png");
    /**
     * In this pair the disabled variant comes first and the enabled one carries an explicit
     * ENABLED suffix; both use the Link48 stem.
     */
    public static final ThemeResource ICON_LINK_WITH_EDITOR_DISABLED = new ThemeResource("img/Link48dp.png");
    public static final ThemeResource ICON_LINK_WITH_EDITOR_ENABLED = new ThemeResource("img/Link48np.png");
    /**
     * Showing and hiding the password use two distinct images rather than an np/dp pair.
     */
    public static final ThemeResource ICON_SHOW_PASSWORD = new ThemeResource("img/ShowPassword48np.png");
    public static final ThemeResource ICON_HIDE_PASSWORD = new ThemeResource("img/HidePassword48np.png");
    public static final ThemeResource ICON_TESTLET = new ThemeResource("img/Lightning48np.png");
    public static final ThemeResource ICON_DEFAULT_VALUE = new ThemeResource("img/defaultValue48np.png");
    public static final ThemeResource ICON_GLOBAL_REFERENCE = new ThemeResource("img/WebGlobe48np.png");
    public static final ThemeResource ICON_DELETE = new ThemeResource("img/DeleteRed48np.png");
    public static final ThemeResource ICON_SECURE_STORAGE_MANAGER = new ThemeResource("img/LoginKeyGear48np.png");
    public static final ThemeResource ICON_SECURE_STORAGE_MANAGER_DISABLED = new ThemeResource("img/LoginKeyGear48dp.png");
    public static final ThemeResource ICON_ENVIRONMENT_PROPERTIES = new ThemeResource("img/BlankDocumentProperties48np.png");
    /**
     * These two file names carry neither the np nor the dp ending.
     */
    public static final ThemeResource ICON_DEFINE_VARIABLE = new ThemeResource("img/VariablePlus48.png");
    public static final ThemeResource ICON_SHOW_VARIABLE = new ThemeResource("img/VariableRed48.png");
    /**
     * The flow visualizer icons are SVG files while every other icon here is a PNG, which matters
     * to any code that relies on the file type.
     */
    public static final ThemeResource ICON_FLOW_VISUALIZER = new ThemeResource("img/OpenFlowVisualization.svg");
    public static final ThemeResource ICON_FLOW_VISUALIZER_ORIENTATION_VERTICAL = new ThemeResource("img/FlowVisualizationVertical.svg");
    public static final ThemeResource ICON_FLOW_VISUALIZER_ORIENTATION_HORIZONTAL = new ThemeResource("img/FlowVisualizationHorizontal.svg");

    //STYLES for client side styling via stylenames
    public static final String STYLE_TREENODE_ROOT = "root";
    /**
     * Vaadin puts style names on a component's element as CSS classes, so each value must match
     * the selector the theme or client code uses; renaming a constant keeps the styling, but
     * changing its value needs the same change there.
     */
    public static final String STYLE_TREENODE_CONTEXT = "context";
    public static final String STYLE_EMBEDDED_WITH_HAND = "with-hand";
    public static final String STYLE_NO_PROPERTY_GROUPS = "no-groups";
    public static final String STYLE_INSTANCE_ENV = "instanceenv";
    public static final String STYLE_ADD_ENV = "addenv";
    /**
     * These three values start with the theme name, unlike the other style names.
     */
    public static final String STYLE_MEDUSA_THINBORDER = "medusa-thinBorder";
    public static final String STYLE_MEDUSA_HIDEICONS = "medusa-hideIcons";
    public static final String STYLE_MEDUSA_NOSCROLL = "medusa-noscroll";
    public static final String STYLE_PANEL_MINIMAL = "minimal";
}
