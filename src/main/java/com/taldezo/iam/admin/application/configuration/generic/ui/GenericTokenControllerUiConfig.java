/*
 * Configuration for an admin UI tab that manages a user's tokens through generic token REST
 * endpoints. The plugin framework reads the annotations to render and fill in the settings form: a
 * required list of UI element configurations, plus boolean switches that control which token and
 * activation-order buttons are shown. Lombok generates the getters, a builder and both
 * constructors. Several string constants are shared between annotations so that group names and
 * display names stay identical wherever they appear.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The groupSequence and openGroups arrays repeat the group names as literals, so they must stay
 * spelled exactly like TOKEN_ACTIONS_GROUP, ACTIVATION_ORDER_GROUP and the "Basic Settings"
 * identifier used on uiElements.
 */
@Plugin(
        displayName = "Generic Token Controller UI",
        description =
                "A configurable UI to manage tokens that are provided by the IAM REST generic token endpoints.\n"
                        + "The controller is displayed as separate tab on the user management tab sheet of the Adminapp.")
@Groups(
        groupSequence = {"Basic Settings", "Token Actions Visibility", "Activation Order Visibility"},
        openGroups = {"Basic Settings", "Token Actions Visibility", "Activation Order Visibility"})
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class GenericTokenControllerUiConfig {
    // HTML paragraph appended directly after the button descriptions below. It begins with a tag,
    // so the preceding sentence needs no trailing space.
    private static final String ACTIONS_VISIBILITY_HINT = """
            <p>The visibility of the button depends on the configured access control and if the
            administrator has permission for this action.</p>""";
    // Annotation attributes accept only compile-time constants, which is why the group identifiers
    // are static final Strings rather than computed values.
    static final String TOKEN_ACTIONS_GROUP = "Token Actions Visibility";
    static final String ACTIVATION_ORDER_GROUP = "Activation Order Visibility";

    // At least one element is required. With @Singular, the builder offers both a one-at-a-time
    // uiElement(...) adder and a bulk uiElements(...) method, and it produces an immutable list.
    @PluginListProperty(
            description = "Defines the visible UI elements of this token controller.",
            displayName = "UI Elements",
            minElements = 1,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<TokenControllerUiElementConfig> uiElements;

    // The "true" defaultValue lives only in the annotation. A builder call that never sets this
    // flag leaves the Java field at false, and the same holds for every boolean below.
    @BooleanProperty(
            description =
                    """
                            If enabled, displays an "Add" button that creates an empty and unsaved client-side token. \
                            The button is visible as long as the server allows to create more tokens \
                            and the maximum token count is not reached.""" + ACTIONS_VISIBILITY_HINT,
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = TOKEN_ACTIONS_GROUP)
    private boolean showAddButton;

    @BooleanProperty(
            description =
                    """
                            If enabled, a "Save" button is displayed that allows the admin to submit changed token data to the server. \
                            For new tokens, the "Save" button is always shown.""" + ACTIONS_VISIBILITY_HINT,
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = TOKEN_ACTIONS_GROUP)
    private boolean showSaveButton;

    // The \s escape keeps a trailing space that text blocks would otherwise strip, separating the
    // sentence from the appended hint.
    @BooleanProperty(
            description =
                    """
                            If enabled, displays a "Delete" button that will remove the token from the user on the server.\s"""
                            + ACTIONS_VISIBILITY_HINT,
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = TOKEN_ACTIONS_GROUP)
    private boolean showDeleteButton;

    @BooleanProperty(
            displayName = "Show Enable/Disable Button",
            description =
                    """
                            If enabled, displays either an "Enable" or "Disable" button to change the state of this token on the server. \
                            The button is only visible if the "Enabled" property is mapped in the "Token Endpoint" settings of this controller. \
                            The "Identity Attribute Mapping" is not supported.""" + ACTIONS_VISIBILITY_HINT,
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = TOKEN_ACTIONS_GROUP)
    private boolean showEnableDisableButton;

    // The display name uses a constant declared further down. This is legal because it is a static
    // final compile-time constant, and the same constant is quoted inside the description of
    // showOrderCancelButton.
    @BooleanProperty(
            displayName = SHOW_ACTIVATION_ORDER_DISPLAY_NAME,
            description =
                    "If enabled, displays a section to view and manage activation orders."
                            + " Managing orders also depends on \"Show Order/Cancel Button\".",
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = ACTIVATION_ORDER_GROUP)
    private boolean showActivationOrder;

    // Shared with the description at showOrderCancelButton, so the option name and the reference
    // to it cannot drift apart.
    private static final String SHOW_ACTIVATION_ORDER_DISPLAY_NAME = "Show Activation Order";

    // The text block ends with an escaped quote just before its closing delimiter. The result
    // reads: only visible if "Show Activation Order" is enabled., followed by the HTML hint.
    @BooleanProperty(
            displayName = ORDER_CANCEL_LETTER_DISPLAY_NAME,
            description =
                    """
                            If enabled, displays either an "Order" or "Cancel" button to manage activation letters. \
                            This option is only visible if \""""
                            + SHOW_ACTIVATION_ORDER_DISPLAY_NAME
                            + "\" is enabled."
                            + ACTIONS_VISIBILITY_HINT,
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = ACTIVATION_ORDER_GROUP)
    private boolean showOrderCancelButton;

    // The same text also appears as a plain literal in the showActivationOrder description, so a
    // rename has to update both.
    private static final String ORDER_CANCEL_LETTER_DISPLAY_NAME = "Show Order/Cancel Button";
}
