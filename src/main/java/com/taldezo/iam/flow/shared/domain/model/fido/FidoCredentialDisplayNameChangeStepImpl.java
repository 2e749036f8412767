/*
 * Implements the credential rename step by keeping the pending name in a
 * FidoCredentialDisplayNameChangeFlowAttribute in the flow attribute repository. initialize must
 * run first. It loads the credential chosen earlier through SelectedFidoCredentialFlowAttribute,
 * limited to the known user, and seeds the attribute with that credential's id and existing name.
 * editName and validateAndContinue check names with FidoCredentialDisplayName.isValid and answer
 * invalid ones with a retry failure that carries a "displayName" field error. A valid edit
 * replaces the attribute with a new one holding the same credential id.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialDisplayName;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoCredentialDisplayNameChangeStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(FidoCredentialDisplayNameChangeStepConfig.class)
public final class FidoCredentialDisplayNameChangeStepImpl implements FidoCredentialDisplayNameChangeStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoCredentialDisplayNameChangeStepImpl.class);

    /**
     * Each method calls get() on these providers when it runs, rather than holding the resolved
     * objects.
     */
    private final Provider<PrincipalInfo> iamUserId;
    private final Provider<FidoUserCredentialRepository> userRepository;
    private final Provider<FlowAttributeRepository> flowAttributes;

    @Inject
    public FidoCredentialDisplayNameChangeStepImpl(Provider<PrincipalInfo> iamUserId,
                                                   Provider<FidoUserCredentialRepository> userRepository,
                                                   Provider<FlowAttributeRepository> flowAttributes) {
        this.iamUserId = iamUserId;
        this.userRepository = userRepository;
        this.flowAttributes = flowAttributes;
    }

    @Override
    public StepResult initialize() {
        // The result is empty when no credential was selected in the flow, or when findById finds
        // none under the current user's id.
        Optional<FidoUserCredential> fidoUserCredential = loadFidoUserCredential();
        if (fidoUserCredential.isEmpty()) {
            throw new FailureException("No credential selected or selected credential no longer exists.");
        }

        // An existing change attribute is kept, so a repeated initialize does not reset an edit.
        // With a stored name "Laptop key" and a pending edit "Work key", the step still shows
        // "Work key".
        initializeChange(fidoUserCredential.get().getId(), fidoUserCredential.get().getDisplayName());
        // The name is read back from the flow attribute rather than taken from the credential, so
        // a kept edit is the one shown.
        var currentName = currentCredentialName();
        LOG.info("Initialized FIDO credential display name change for credential "
            + fidoUserCredential.get().getId().asString());

        // Show the user's credential information and allow editing
        return stepResultFactory()
            .stay(FidoCredentialDisplayNameChangeActions.FIDO_CREDENTIAL_EDIT_POSSIBLE)
            .addAdditionalAttribute(CURRENT_FIDO_CREDENTIAL_DISPLAY_NAME, currentName)
            .build();
    }

    @Override
    public StepResult editName(String newName) {
        if (!FidoCredentialDisplayName.isValid(newName)) {
            // An invalid name is not stored, and the retry result shows the previously pending
            // name instead.
            var resultWithField = ValidationResult.invalid(
                ValidatorError.validatorError("displayName", GenericError.WRONG_FORMAT));
            return toFailedRetryResult(resultWithField);
        }
        // Throws NoSuchElementException if initialize never created the change attribute.
        updateChange(newName);
        return stepResultFactory().stay(FidoCredentialDisplayNameChangeActions.FIDO_CREDENTIAL_EDIT_POSSIBLE)
            .addAdditionalAttribute(CURRENT_FIDO_CREDENTIAL_DISPLAY_NAME, newName)
            .build();
    }

    @Override
    public StepResult validateAndContinue() {
        // The stored pending name is checked again, since it may be null when no change attribute
        // exists.
        var currentName = currentCredentialName();
        if (!FidoCredentialDisplayName.isValid(currentName)) {
            var resultWithField = ValidationResult.invalid(
                ValidatorError.validatorError("displayName", GenericError.WRONG_FORMAT));
            return toFailedRetryResult(resultWithField);
        }
        return stepResultFactory().success().build();
    }

    @Override
    public StepResult retrieveInformation() {
        var currentName = currentCredentialName();
        // Unlike the other results, the name is returned as result data rather than as an
        // additional attribute.
        return stepResultFactory()
            .stay(FidoCredentialDisplayNameChangeActions.FIDO_CREDENTIAL_EDIT_POSSIBLE)
            .resultData(new FidoCredentialEditInformation(currentName))
            .build();
    }

    private Optional<FidoUserCredential> loadFidoUserCredential() {
        return flowAttributes.get().tryGetAttribute(SelectedFidoCredentialFlowAttribute.class)
            .map(SelectedFidoCredentialFlowAttribute::getCredentialId)
            .flatMap(id -> userRepository.get().findById(id, userId()));
    }

    private void initializeChange(FidoCredentialId credentialId, FidoCredentialDisplayName existingName) {
        var attribute = flowAttributes.get().tryGetAttribute(FidoCredentialDisplayNameChangeFlowAttribute.class)
            .orElseGet(() -> new FidoCredentialDisplayNameChangeFlowAttribute(credentialId,
                existingName.getName()));

        flowAttributes.get().putOrMergeAttribute(attribute);
    }

    private void updateChange(String newName) {
        var credentialId = flowAttributes.get()
            .tryGetAttribute(FidoCredentialDisplayNameChangeFlowAttribute.class)
            .map(FidoCredentialDisplayNameChangeFlowAttribute::getCredentialId)
            .orElseThrow();
        flowAttributes.get().putOrMergeAttribute(
            new FidoCredentialDisplayNameChangeFlowAttribute(credentialId, newName));
    }

    /**
     * Returns null when no change attribute has been stored.
     */
    private String currentCredentialName() {
        return flowAttributes.get().tryGetAttribute(FidoCredentialDisplayNameChangeFlowAttribute.class)
            .map(FidoCredentialDisplayNameChangeFlowAttribute::getNewName)
            .orElse(null);
    }

    /**
     * Uses failRetry with VALIDATION_FAILED and keeps the edit action available, so the user can
     * try another name.
     */
    private StepResult toFailedRetryResult(ValidationResult resultWithField) {
        var currentName = currentCredentialName();
        return stepResultFactory()
            .failRetry(GenericStepError.VALIDATION_FAILED,
                FidoCredentialDisplayNameChangeActions.FIDO_CREDENTIAL_EDIT_POSSIBLE)
            .resultData(new ValidationStepResultData(resultWithField))
            .addAdditionalAttribute(CURRENT_FIDO_CREDENTIAL_DISPLAY_NAME, currentName)
            .build();
    }

    private UserId userId() {
        // Throws FailureException when the principal has no known identity.
        return iamUserId.get().getKnownIdentity().map(UserIdentity::id).orElseThrow(
            () -> new FailureException("User must be known"));
    }

    @Override
    public String getDescription() {
        return "FIDO Credential Display Name Change Step";
    }
}
