/*
 * Configures an interactive flow step that collects an mTAN phone number and, optionally, a label,
 * and publishes them as user data items instead of persisting them. The annotated fields hold the
 * step's settings; they are set either through the Lombok builder or through the no-argument
 * constructor. Once the configuration is activated, generateInternalConfig turns these settings
 * into item definitions, and getUserDataItems returns them. A static validator rejects a
 * configuration whose label is required but not editable. The step's only next action code is
 * exposed both through the enum and through a NextDataEditActions constant.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.mtan;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuration for an mTAN token registration step.
 * <p>
 * This step does not persist the token but instead publishes the user data items
 * {@value NUMBER_KEY} and {@value LABEL_KEY}. These must be used by an ApplyChangesStepConfig
 * step to actually persist the token.
 */
@Plugin(
        displayName = MtanTokenRegistrationStepConfig.MTAN_REGISTER_STEP_DISPLAY_NAME,
        description = """
                Flow step for registering an mTAN token. \
                This step only keeps the token information in the flow session, \
                which allows for verification of the number in a separate step. \
                To persist the registered (and potentially verified) token, \
                use an "Apply Changes Step" with an "Apply mTAN Registration Change" handler."""
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control" }
)
@NextActions(MtanTokenRegistrationStepConfig.MtanNextDataRegistrationActionCodes.class)
public final class MtanTokenRegistrationStepConfig extends AbstractInteractiveFlowStepConfig
        implements CommonDataEditStepConfig, StepConfigForSelfServiceFlows, StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows {

    // Referenced by the @Plugin annotation as the display name, so it must stay a compile-time
    // constant.
    public static final String MTAN_REGISTER_STEP_DISPLAY_NAME = "mTAN Token Registration Step";
    // Item keys for the generated definitions: createNumberItem uses NUMBER_KEY and
    // createLabelItem uses LABEL_KEY, so the published values appear under these keys.
    public static final String NUMBER_KEY = "number";
    public static final String LABEL_KEY = "label";

    // Passed unchanged to the number item only; the label item does not receive it.
    @PluginProperty(
            displayName = "mTAN Settings",
            description = "Defines the settings for mTAN.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private BasicMtanSettings mtanSettings;

    @PluginListProperty(
            description = """
                    Validators for the <em>normalized</em> mTAN number. \
                    E.g. to restrict the number to certain area codes. \
                    <p>No validator can be configured for the raw input of the phone number. \
                    The input is always required to be normalizable by IAM, otherwise a validation error is returned. \
                    Normalization requires the number to start with "0" or the plus sign ("+") followed by digits \
                    and separation characters like white-space, dashes and parentheses. \
                    Normalized numbers always start with a plus sign, followed by digits only.</p>""",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<StringValidatorConfig> validatorsOnNormalized;

    // Decides whether a label item is generated at all; when false, labelRequired, labelValidators
    // and mtanLabelInputPurpose have no effect on the generated items.
    @BooleanProperty(
            description = "If enabled, a label can be registered in this step.",
            defaultValue = "true",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean labelEditable;
    // Must match the field name exactly, because the static validator looks up the value in the
    // raw configuration by this string rather than reading the field.
    private static final String LABEL_EDITABLE_PROPERTY = "labelEditable";

    // Forwarded as the label item's required flag; the combination with labelEditable set to false
    // is rejected by checkLabelConsistency.
    @BooleanProperty(
            description = "If enabled, the label is required, i.e. it must be set.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean labelRequired;
    // Used both to read the value and as the property named in the constraint violation, so it
    // must match the field name.
    private static final String LABEL_REQUIRED_PROPERTY = "labelRequired";

    // Handed to the label item only, which means these validators apply only when labelEditable is
    // true.
    @PluginListProperty(
            description = "Validators for the label.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<StringValidatorConfig> labelValidators;

    // Forwarded as the number item's input purpose; the suggested values are offered as choices
    // and are not enforced here.
    @StringProperty(
            optional = true,
            displayName = "mTAN Number Field Input Purpose",
            description = """
                <p>The input purpose allows labeling data items using standardized values
                (see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
                <p>It is rendered using the HTML attribute "autocomplete".
                Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>\
                <p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to
                custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>
                <p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements
                ('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>""",
            suggestedValues = {"tel", "tel-national", "tel-local"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String mtanNumberInputPurpose;

    // Reaches the UI only through the label item, so it is ignored when labelEditable is false.
    @StringProperty(
            optional = true,
            displayName = "mTAN Label Field Input Purpose",
            description = """
                <p>The input purpose allows labeling data items using standardized values
                (see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
                <p>It is rendered using the HTML attribute "autocomplete".
                Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>\
                <p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to
                custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>
                <p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements
                ('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>"""
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String mtanLabelInputPurpose;

    // Not a plugin property and not set by either constructor, so it stays null until
    // generateInternalConfig runs; getUserDataItems returns null before that.
    private List<SelfServiceItemDefinitionConfig> generatedItems;

    // Creates a new list on every call instead of appending to an existing one, so running it
    // twice does not duplicate items. The number item is always first. For example, labelEditable
    // true gives [number, label] and false gives [number].
    @AfterConfigActivation
    void generateInternalConfig() {
        generatedItems = new ArrayList<>();
        generatedItems.add(createNumberItem());
        if (labelEditable) {
            generatedItems.add(createLabelItem());
        }
    }

    // Reads the fields at call time, so it only produces a complete item after the properties have
    // been set. The number is always marked required, regardless of any label setting.
    private MtanNumberItemDefinitionConfig createNumberItem() {
        return PluginPropertyBuilderInitializer.pluginBuilder(MtanNumberItemDefinitionConfig.MtanNumberItemDefinitionConfigBuilder.class)
                .mtanSettings(mtanSettings)
                .inputPurpose(mtanNumberInputPurpose)
                .key(NUMBER_KEY)
                .required(true)
                .validatorsOnNormalized(validatorsOnNormalized)
                .build();
    }

    // Unlike the number item, required here follows labelRequired, so a label may be left empty
    // when labelRequired is false.
    private MtanLabelItemDefinitionConfig createLabelItem() {
        return PluginPropertyBuilderInitializer.pluginBuilder(MtanLabelItemDefinitionConfig.MtanLabelItemDefinitionConfigBuilder.class)
                .key(LABEL_KEY)
                .inputPurpose(mtanLabelInputPurpose)
                .required(labelRequired)
                .validators(labelValidators)
                .build();
    }

    // Returns the internal mutable list itself, not a copy, so changes made by a caller affect
    // this configuration.
    @Override
    public List<SelfServiceItemDefinitionConfig> getUserDataItems() {
        return generatedItems;
    }

    // Static, so it cannot see the fields; instead it reads both flags through
    // BooleanPropertyValueReader from the PluginConfiguration under the property-name constants,
    // using the given environment and context.
    @ConfigurationValidator
    static void checkLabelConsistency(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        boolean labelEditable = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc, LABEL_EDITABLE_PROPERTY, env, context);
        boolean labelRequired = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc, LABEL_REQUIRED_PROPERTY, env, context);
        // Only one combination fails. Editable false with required true throws, naming
        // labelRequired. Editable true with either required value passes, as does editable false
        // with required false; the declared defaults (true, false) pass.
        if (!labelEditable && labelRequired) {
            throw new PropertyConstraintViolationException(LABEL_REQUIRED_PROPERTY, pc, env, context, "The label cannot be required when it is not editable.");
        }
    }

    // The step's single action code, listed in @NextActions; any flow wiring for this step can
    // only target this one value.
    public enum MtanNextDataRegistrationActionCodes implements StepAction {
        MTAN_REGISTRATION_START_REQUIRED
    }

    // Both methods return the same code, so callers of these actions cannot tell a required
    // registration apart from a possible one.
    public static final CommonDataEditStepConfig.NextDataEditActions MTAN_TOKEN_REGISTRATION_ACTIONS = new CommonDataEditStepConfig.NextDataEditActions() {
        @Override
        public StepAction editRequired() {
            return MtanNextDataRegistrationActionCodes.MTAN_REGISTRATION_START_REQUIRED;
        }

        @Override
        public StepAction editPossible() {
            return MtanNextDataRegistrationActionCodes.MTAN_REGISTRATION_START_REQUIRED;
        }
    };

    // Lombok generates a builder from this constructor. The @Singular lists can be filled one
    // element at a time, for example through tagOnSuccess or validatorOnNormalized. The first ten
    // parameters go to the base class. generatedItems is not built here, so a builder-made
    // instance needs generateInternalConfig before getUserDataItems returns items.
    @Builder
    private MtanTokenRegistrationStepConfig(
            FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets, List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes, List<ValueMapProviderConfig> customFailureResponseAttributes,
            BasicMtanSettings mtanSettings, @Singular("validatorOnNormalized") List<StringValidatorConfig> validatorsOnNormalized, boolean labelEditable, boolean labelRequired, @Singular List<StringValidatorConfig> labelValidators,
            String mtanNumberInputPurpose, String mtanLabelInputPurpose
    ) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.mtanSettings = mtanSettings;
        this.validatorsOnNormalized = validatorsOnNormalized;
        this.labelEditable = labelEditable;
        this.labelRequired = labelRequired;
        this.labelValidators = labelValidators;
        this.mtanNumberInputPurpose = mtanNumberInputPurpose;
        this.mtanLabelInputPurpose = mtanLabelInputPurpose;
    }

    // Leaves every field of this class at its Java default, which includes labelEditable as false,
    // until the properties are assigned.
    @SuppressFBWarnings(justification = "generated code")
    public MtanTokenRegistrationStepConfig() {
        super();
    }

}
