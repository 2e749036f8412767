/*
 * Holds the configuration of a non-interactive flow step that runs a configured script. The script
 * text, the input value-map providers, the declared outputs, the input secrets and an optional
 * namespace are exposed as grouped plugin properties. The shared step settings (conditions, tags,
 * step id, failure gotos, response attributes) go through to AbstractFlowStepConfig. A static
 * validator checks the secrets list while the configuration is being validated. Instances come
 * either from the public no-argument constructor or from the nested builder, which collects inputs
 * and secrets in mutable lists and turns them into unmodifiable lists in build().
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.scriptable.application.configuration.ScriptExpectedOutputTypeConfig;
import com.taldezo.iam.scriptable.application.configuration.ScriptNamespaceConfig;
import com.taldezo.iam.scriptable.application.configuration.ScriptSecretConfig;
import com.taldezo.iam.scriptable.application.configuration.ScriptSecretUniquenessConfigValidator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements each of the seven flow-type step interfaces plus NonInteractiveStepConfig, so the
 * step is offered in all of those flow types. The Groups annotation orders the property groups
 * named in the GroupProperty annotations below and opens only "Basic Settings".
 */
@Plugin(description = "A non-interactive flow step that runs the configured script. The script will be provided with inputs from the configured value providers. The result of the script is " +
                "validated against the configured output map and is stored in the session. It can be retrieved using the \"Script Execution Result Value Map Provider\" plugin in subsequent steps. " +
                "<p>IAM uses Lua as its scripting engine. Please refer to the official documentation on <a href=\"https://www.lua.org/\" " +
                "target=\"_blank\">https://www.lua.org/</a> for more information about the Lua language and its features.</p>",
        displayName = ScriptableStepConfig.SCRIPTABLE_STEP_PLUGIN_NAME)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Advanced Settings", "Tags/Guards", "Flow Control"}
)
public final class ScriptableStepConfig extends AbstractFlowStepConfig implements StepConfigForAuthorizationFlows,
        StepConfigForAuthenticationFlows, StepConfigForUserSelfRegFlows, StepConfigForPublicSelfServiceFlows,
        StepConfigForTechClientRegFlows, StepConfigForTransactionApprovalFlows, StepConfigForSelfServiceFlows,
        NonInteractiveStepConfig {

    // Used as the plugin's displayName in the Plugin annotation above.
    public static final String SCRIPTABLE_STEP_PLUGIN_NAME = "Scriptable Step";
    // Used only to splice the required entry-point signature into the script property's
    // description, so changing it changes only that help text here.
    private static final String SCRIPTABLE_STEP_FUNCTION_NAME = "iam_on_step_init ()";

    // optional = true and minElements = 1 are both set on this property. After build() this list
    // is never null, but an instance made with the no-argument constructor keeps it null unless it
    // is set elsewhere.
    @PluginListProperty(description = "<p>Defines a mapping of input values that are made available to the lua script. The inputs can be accessed from inside the " +
            "script as a table through the \"iam\" API object: <code>iam.input_map</code></p> " +
            "<p>If a value cannot be provided by the configured map, its corresponding key will not exist in the resulting mapping. " +
            "When writing a script, one should always first check if the key is present before trying to operate on its value.</p> " +
            "<p>If two value providers contain an entry with the same key, then only the entry of the provider that appears last in the list will be available within the script. " +
            "</p>" +
            "<p>Note that simple date values without a specific time (i.e. LocalDate) are passed as string arguments in the format <code>\"yyyy-MM-dd\"</code>, " +
                "while more specific date-time values are provided as epoch time with millisecond precision.</p>" +
            "<p><strong>Security Note: The inputs to the Scriptable Step may contain sensitive user data. Handle these inputs carefully and make sure that they are not forwarded to the logger. " +
                "IAM will <i>not</i> obfuscate this data automatically.</strong></p>",
            minElements = 1,
            optional = true,
            displayName = "Inputs")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<ValueMapProviderConfig> inputs;
    // A separate literal from the displayName on the inputs property, so the two must be kept
    // equal by hand.
    public static final String INPUTS_DISPLAY_NAME = "Inputs";

    // Marked optional = false, the only property here that is required.
    @StringProperty(description =   "<p>The Lua script that will be run when the step is initialized.</p>" +
                                    "<p>Each script must define the following function:</p>" +
                                    "<pre><code>function " + SCRIPTABLE_STEP_FUNCTION_NAME + "\n" +
                                    "    return &lt;output_map&gt;\n" +
                                    "end</code></pre> "+
                                    "<p>The values returned by this function can be accessed using the \"Script Execution Result Value Map Provider\" with matching namespace. " +
                                    "Note that the outputs returned by the script must be declared in the \"Outputs\" property. " +
                                    "If no outputs are expected, then the function's return statement can either be removed, or return an empty mapping.</p>",
            displayName = "Script",
            isMultiLineText = true,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String script;

    // Unlike inputs and inputSecrets, the builder and constructor store this map exactly as
    // passed, so a null map stays null and later changes to the caller's map show through the
    // built config.
    @PluginMapProperty(description = "<p>Declares the mapping of key-value pairs that are expected to be returned by the Lua script. The outputs are made available under the " +
        "namespace configured for the step.</p> " +
        "<p>The script's outputs are required to match the expected output exactly. " +
        "If the script's output contains additional results, this will also produce an error.</p> " +
        "<p>Individual key-value pairs may be tagged as optional, in which case they are not required to be in the script's output. Note that the order in " +
            "which the key-value pairs are listed does not matter.</p> " +
        "<p>If left undefined, then the output map is expected to be empty.</p>",
        displayName = "Outputs",
        optional = true,
        minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Map<String, ScriptExpectedOutputTypeConfig> outputs;
    // A separate literal from the Outputs displayName above; both must be changed together.
    public static final String OUTPUTS_DISPLAY_NAME = "Outputs";

    @PluginListProperty(description =
            "Secret strings that are passed in plaintext as environment variables to the IAM script process.\n" +
            "<p>The script is always executed on the server and therefore no secrets are transmitted to an external client, e.g. browser.</p>\n" +
            "<p>An example are HTTP basic authentication credentials for the configuration of a REST client.</p>\n" +
            "<p>Secrets must only be referenced in the script by calling the API method <code>iam.secrets:get(identifier)</code>\n" +
            "with their configured string identifier.</p>\n" +
            "<p><strong>Security Note: Secrets must be handled with care. Make sure that they are not forwarded to the\n" +
                "logger, as IAM will <i>not</i> obfuscate them automatically.</strong></p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<ScriptSecretConfig> inputSecrets;
    // Names the inputSecrets field as a string for the uniqueness validator; keep it equal to the
    // field's name if the field is renamed.
    private static final String INPUT_SECRETS_FIELD = "inputSecrets";

    // Null when no namespace is configured, which is why getNamespace is marked Nullable.
    @PluginProperty(description = "<p>The namespace under which the output of the step is stored. If left empty, it is stored under the default namespace.</p> " +
            "<p>To retrieve the output values of this step, configure the same namespace in the corresponding Script Execution Result Value Map Provider.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ScriptNamespaceConfig namespace;

    // Builds a ScriptSecretUniquenessConfigValidator from the configuration, context and
    // environment and runs it on the property named by INPUT_SECRETS_FIELD. Any
    // ConfigurationException it throws goes straight to the caller.
    @ConfigurationValidator
    static void validateUniqueSecrets(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        new ScriptSecretUniquenessConfigValidator(config, context, env).validate(INPUT_SECRETS_FIELD);
    }

    // Package-private and reached through the builder. The first eight arguments go to the
    // superclass, and the last five are stored without checks or copies.
    ScriptableStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, List<ValueMapProviderConfig> inputs,
            List<ScriptSecretConfig> inputSecrets, String script, Map<String, ScriptExpectedOutputTypeConfig> outputs,
            ScriptNamespaceConfig namespace) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.inputs = inputs;
        this.inputSecrets = inputSecrets;
        this.script = script;
        this.outputs = outputs;
        this.namespace = namespace;
    }

    // Leaves every field of this class null, so each getter can return null on an instance built
    // this way.
    @SuppressFBWarnings(justification = "generated code")
    public ScriptableStepConfig() {
    }

    // Returns the stored list itself; it is unmodifiable when the instance came from build(), so a
    // caller must not try to change it.
    public List<ValueMapProviderConfig> getInputs() {
        return inputs;
    }

    public String getScript() {
        return script;
    }

    // May return null when no outputs were set, since neither the builder nor the constructor
    // replaces a null map.
    public Map<String, ScriptExpectedOutputTypeConfig> getOutputs() {
        return outputs;
    }

    // Like getInputs, this is an unmodifiable list after build() and is null only for an instance
    // made with the no-argument constructor.
    public List<ScriptSecretConfig> getInputSecrets() {
        return inputSecrets;
    }

    @Nullable
    public ScriptNamespaceConfig getNamespace() {
        return namespace;
    }

    // Each call returns a new, empty builder with requiresActivation false and every reference
    // field null.
    @SuppressFBWarnings(justification = "generated code")
    public static ScriptableStepConfigBuilder builder() {
        return new ScriptableStepConfigBuilder();
    }

    // Mutable and unsynchronized. build() can be called more than once, and each call copies the
    // current inputs and secrets, so configs built earlier do not change when the builder changes
    // later.
    @SuppressFBWarnings(justification = "generated code")
    public static class ScriptableStepConfigBuilder {
        private FlowConditionConfig skipCondition;
        private FlowConditionConfig preCondition;
        private boolean requiresActivation;
        private List<TagConfig> tagsOnSuccess;
        private StepIdConfig stepId;
        private Map<String, StepIdConfig> onFailureGotos;
        private List<ValueMapProviderConfig> customResponseAttributes;
        private List<ValueMapProviderConfig> customFailureResponseAttributes;
        /**
         * Declared as ArrayList and created lazily by the first input/inputs call (or
         * inputSecret/inputSecrets), so both stay null until something is added.
         */
        private ArrayList<ValueMapProviderConfig> inputs;
        private ArrayList<ScriptSecretConfig> inputSecrets;
        private String script;
        private Map<String, ScriptExpectedOutputTypeConfig> outputs;
        private ScriptNamespaceConfig namespace;

        ScriptableStepConfigBuilder() {
        }

        public ScriptableStepConfigBuilder skipCondition(FlowConditionConfig skipCondition) {
            this.skipCondition = skipCondition;
            return this;
        }

        public ScriptableStepConfigBuilder preCondition(FlowConditionConfig preCondition) {
            this.preCondition = preCondition;
            return this;
        }

        public ScriptableStepConfigBuilder requiresActivation(boolean requiresActivation) {
            this.requiresActivation = requiresActivation;
            return this;
        }

        public ScriptableStepConfigBuilder tagsOnSuccess(List<TagConfig> tagsOnSuccess) {
            this.tagsOnSuccess = tagsOnSuccess;
            return this;
        }

        public ScriptableStepConfigBuilder stepId(@Nullable StepIdConfig stepId) {
            this.stepId = stepId;
            return this;
        }

        public ScriptableStepConfigBuilder onFailureGotos(Map<String, StepIdConfig> onFailureGotos) {
            this.onFailureGotos = onFailureGotos;
            return this;
        }

        public ScriptableStepConfigBuilder customResponseAttributes(List<ValueMapProviderConfig> customResponseAttributes) {
            this.customResponseAttributes = customResponseAttributes;
            return this;
        }

        public ScriptableStepConfigBuilder customFailureResponseAttributes(List<ValueMapProviderConfig> customFailureResponseAttributes) {
            this.customFailureResponseAttributes = customFailureResponseAttributes;
            return this;
        }

        /**
         * Appends one provider and creates the list on first use. A null argument is accepted and
         * ends up as a null element in the built list.
         */
        public ScriptableStepConfigBuilder input(ValueMapProviderConfig input) {
            if (inputs == null) {
                inputs = new ArrayList<>();
            }
            inputs.add(input);
            return this;
        }

        /**
         * Appends instead of replacing: input(a) followed by inputs([b, c]) gives [a, b, c]. A
         * null collection throws NullPointerException before any state changes, and an empty one
         * only creates the list.
         */
        public ScriptableStepConfigBuilder inputs(Collection<? extends ValueMapProviderConfig> inputs) {
            if (inputs == null) {
                throw new NullPointerException("inputs cannot be null");
            }
            if (this.inputs == null) {
                this.inputs = new ArrayList<>();
            }
            this.inputs.addAll(inputs);
            return this;
        }

        /**
         * Empties the list but keeps it, so a following build() yields an empty list; calling it
         * before any input is added does nothing.
         */
        public ScriptableStepConfigBuilder clearInputs() {
            if (inputs != null) {
                inputs.clear();
            }
            return this;
        }

        /**
         * Same lazy append as input; duplicate secrets are not rejected here, only by the
         * configuration validator.
         */
        public ScriptableStepConfigBuilder inputSecret(ScriptSecretConfig inputSecret) {
            if (inputSecrets == null) {
                inputSecrets = new ArrayList<>();
            }
            inputSecrets.add(inputSecret);
            return this;
        }

        /**
         * Appends all given secrets after any added earlier, and rejects a null collection with
         * NullPointerException before changing state.
         */
        public ScriptableStepConfigBuilder inputSecrets(Collection<? extends ScriptSecretConfig> inputSecrets) {
            if (inputSecrets == null) {
                throw new NullPointerException("inputSecrets cannot be null");
            }
            if (this.inputSecrets == null) {
                this.inputSecrets = new ArrayList<>();
            }
            this.inputSecrets.addAll(inputSecrets);
            return this;
        }

        /**
         * Removes earlier secrets so the next calls can start over without a new builder.
         */
        public ScriptableStepConfigBuilder clearInputSecrets() {
            if (inputSecrets != null) {
                inputSecrets.clear();
            }
            return this;
        }

        public ScriptableStepConfigBuilder script(String script) {
            this.script = script;
            return this;
        }

        /**
         * Stores the map reference as given; call outputs again to replace it, since there is no
         * per-entry add or clear.
         */
        public ScriptableStepConfigBuilder outputs(Map<String, ScriptExpectedOutputTypeConfig> outputs) {
            this.outputs = outputs;
            return this;
        }

        public ScriptableStepConfigBuilder namespace(ScriptNamespaceConfig namespace) {
            this.namespace = namespace;
            return this;
        }

        /**
         * Turns the mutable input and secret lists into fixed lists of the right size and passes
         * every other field through unchanged.
         */
        public ScriptableStepConfig build() {
            List<ValueMapProviderConfig> builtInputs;
            // A null list counts as size 0. For example, no input calls gives emptyList, one
            // input(a) gives singletonList(a), and input(a), input(b) gives an unmodifiable copy
            // of [a, b].
            switch (this.inputs == null ? 0 : this.inputs.size()) {
                case 0:
                    builtInputs = Collections.emptyList();
                    break;
                case 1:
                    // singletonList holds the element itself rather than the builder's list, so
                    // later builder changes do not reach this result.
                    builtInputs = Collections.singletonList(this.inputs.get(0));
                    break;
                default:
                    // Copies into a new ArrayList before wrapping it, because wrapping the
                    // builder's own list would let later input or clearInputs calls change this
                    // built config.
                    builtInputs = Collections.unmodifiableList(new ArrayList<>(this.inputs));
                    break;
            }
            List<ScriptSecretConfig> builtInputSecrets;
            // Same three-way choice as for inputs: no secrets gives emptyList, one gives
            // singletonList, and more than one gives an unmodifiable copy.
            switch (this.inputSecrets == null ? 0 : this.inputSecrets.size()) {
                case 0:
                    builtInputSecrets = Collections.emptyList();
                    break;
                case 1:
                    builtInputSecrets = Collections.singletonList(this.inputSecrets.get(0));
                    break;
                default:
                    builtInputSecrets = Collections.unmodifiableList(new ArrayList<>(this.inputSecrets));
                    break;
            }
            // tagsOnSuccess, onFailureGotos, the response-attribute lists and outputs are passed
            // by reference, so they share state with whatever the caller handed to the builder.
            return new ScriptableStepConfig(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId,
                    onFailureGotos, customResponseAttributes, customFailureResponseAttributes, builtInputs,
                    builtInputSecrets, script, outputs, namespace);
        }

        @Override
        public String toString() {
            // Prints each builder field in declaration order. The lists are shown as they stand in
            // the builder, so before any add call they print as null rather than empty.
            return "ScriptableStepConfig.ScriptableStepConfigBuilder(skipCondition=" + skipCondition + ", preCondition="
                    + preCondition + ", requiresActivation=" + requiresActivation + ", tagsOnSuccess=" + tagsOnSuccess
                    + ", stepId=" + stepId + ", onFailureGotos=" + onFailureGotos + ", customResponseAttributes="
                    + customResponseAttributes + ", customFailureResponseAttributes=" + customFailureResponseAttributes
                    + ", inputs=" + inputs + ", inputSecrets=" + inputSecrets + ", script=" + script + ", outputs="
                    + outputs + ", namespace=" + namespace + ")";
        }
    }
}
