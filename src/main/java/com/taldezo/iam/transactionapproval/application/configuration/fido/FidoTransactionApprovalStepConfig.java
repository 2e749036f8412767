/*
 * Configures a FIDO transaction-approval step as a plugin: annotations give the licensing module,
 * the documentation text, the property groups and the allowed next actions, and two fields add
 * settings on top of CommonFidoCheckingStepConfig. Instances come from one of two paths. The
 * Lombok no-argument constructor leaves both fields at Java defaults. The Lombok builder sends
 * every value through the private constructor to the superclass and keeps its own copies of
 * onFailureGotos and verificationLogging. Two getters expose those copies.
 */
package com.taldezo.iam.transactionapproval.application.configuration.fido;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * This class computes no challenge; the SHA512-of-transaction-plus-nonce scheme in the description
 * is documentation text and must be kept consistent with the code that builds the challenge. The
 * groupIdentifier strings on the fields below, "Flow Control" and "Advanced Settings", repeat
 * names from groupSequence exactly, so renaming a group means editing both places.
 */
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Plugin(
        displayName = "FIDO Transaction Approval Step",
        description = """
                <p>Step to approve a transaction with FIDO.</p>
                <p>To achieve dynamic linking of transaction parameters with the challenge sent to the FIDO authenticator,
                the transaction parameters are hashed together with a random nonce to generate the challenge.</p>
                <p>Challenge C:= Hash(T | N), where:
                <ul>
                  <li><code>Hash</code> is the SHA512 hashing function.</li>
                  <li><code>T</code> is the serialized form of the transaction parameters.</li>
                  <li><code>N</code> is a random nonce to prevent replay attacks.</li>
                </ul>
                </p>
                <p>FIDO approval does not allow verification of the data via a separate channel.
                If this additional level of security is required, use other approval factors like Airlock 2FA, Cronto or mTAN.</p>
                """
)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(FidoTransactionApprovalStepActions.Action.class)
@NoArgsConstructor
public class FidoTransactionApprovalStepConfig extends CommonFidoCheckingStepConfig implements StepConfigForTransactionApprovalFlows {

    // Keys are error-code strings such as NO_VALID_TOKEN, each mapped to the StepIdConfig of a
    // target step. The property is optional, so the field can be null, for example after
    // no-argument construction. The same map is also handed to the superclass constructor.
    @PluginMapProperty(description = """
            <p>If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail
            and instead a "goto" to the specified target step is executed. Note that even when the "goto" is executed, any
            error codes that are considered a failed factor attempt will still increment the "failed attempts" counter,
            and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>
            <p>This step can return the following error codes:
            <ul>
              <li><code>FIDO_AUTHENTICATION_FAILED</code>: The FIDO authentication failed for unspecified reasons (either in the browser/client or during server-side verification).</li>
              <li><code>FIDO_AUTHENTICATION_TIMEOUT</code>: The response from the browser/client has timed out.</li>
              <li><code>FIDO_AUTHENTICATION_ABORTED</code>: The authentication has been aborted in the browser/client.</li>
              <li><code>FIDO_AUTHENTICATION_NOT_ALLOWED</code>: The browser/client did not allow authentication with the given credentials.</li>
              <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The client/browser is not capable of performing WebAuthn/FIDO authentication.</li>
              <li><code>NO_VALID_TOKEN</code>: The user has no eligible FIDO credential registered.</li>
            </ul></p>""",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    // A primitive boolean, so it is false under the no-argument constructor and under a builder
    // that never sets it, which agrees with defaultValue "false". This class only stores the flag
    // and returns it through isVerificationLogging; the description lists the JSON keys N, T, CAD,
    // CCD, S and P that the log holds.
    @BooleanProperty(
            description = """
                    <p>This option enables logging of all relevant data to allow cryptographic verification of the dynamic linking
                    as described in the plugin documentation. The information is logged on INFO level and can be found using the
                    search term 'FIDO Dynamic Linking Verification Data'.</p>
                    <p>When enabled, the following information is logged as a JSON object:
                    <ul>
                    \t<li>N: Nonce which adds randomness to the challenge to prevent replay attacks</li>
                    \t<li>T: Transaction data map formated as a JSON String</li>
                    \t<li>CAD: Challenge authenticatorData - Randomness added by the FIDO key during signing</li>
                    \t<li>CCD: Challenge clientDataJSON - Object with challenge required by FIDO key during signing. Contains at least 'type', 'challenge' and 'origin'.</li>
                    \t<li>S: Signed challenge returned from the FIDO key</li>
                    \t<li>P: Public Key used during the challenge response protocol</li>
                    </ul></p>
                    <p>The verification script has to check the following two properties to link the transaction data to the challenge:
                    <ul>
                    \t<li>VERIFY(P, CM, S), where CM := CAD + SHA256(CCD) as defined by FIDO webauthn.</li>
                    \t<li>CCD contains C, where C:= SHA512(T | N) as defined by Dynamic Linking on IAM.</li>
                    </ul></p>
                    <p>A verification script can be downloaded from the <a href="https://docs.example/iam/latest/index/1755485390167.html">Airlock IAM customer documentation</a></p>""",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean verificationLogging;

    // Returns the reference given to the constructor without copying it, or null when none was
    // set, so callers must handle null.
    public Map<String, StepIdConfig> getOnFailureGotos() {
        return onFailureGotos;
    }

    // Lombok generates builder() here, and its build() calls this private constructor with every
    // builder field. Unset fields arrive as null for objects and false for booleans. For example,
    // builder().fidoSettings(f).build() yields requiresActivation false and onFailureGotos null.
    // stepId is explicitly nullable.
    @Builder
    private FidoTransactionApprovalStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
            List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId, FidoSettingsConfig fidoSettings,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,  List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, boolean verificationLogging) {
        // The first eleven arguments must follow the superclass parameter order. Some of them
        // share a type: skipCondition and preCondition, and the two ValueMapProviderConfig lists.
        // Swapping one of these pairs would still compile but would assign the wrong settings.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, fidoSettings,
                interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // getOnFailureGotos reads this field, not any superclass state, so the map must be stored
        // here as well as passed up.
        this.onFailureGotos = onFailureGotos;
        // Stored only in this class, since verificationLogging is not among the values passed to
        // super.
        this.verificationLogging = verificationLogging;
    }

    // Returns the stored flag; false unless the builder set it to true.
    public boolean isVerificationLogging() {
        return verificationLogging;
    }

}
