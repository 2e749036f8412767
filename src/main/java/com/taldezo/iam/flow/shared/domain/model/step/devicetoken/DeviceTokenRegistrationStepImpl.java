/*
 * Asks the client for a device token on initialize. registerDeviceToken then builds a request for
 * the current principal's known identity and validates it. If validation fails, the step fails
 * with a retry and returns the validation details; otherwise it stores the token data as a flow
 * attribute and reports success. Both dependencies are obtained through Providers and resolved
 * with get() inside each call, not at construction.
 */
package com.taldezo.iam.flow.shared.domain.model.step.devicetoken;

import static com.taldezo.iam.flow.api.domain.model.step.GenericStepError.VALIDATION_FAILED;
import static com.taldezo.iam.flow.shared.application.configuration.step.devicetoken.DeviceTokenRegistrationStepConfig.DeviceTokenDataRegistrationActionCodes.DEVICE_TOKEN_REGISTRATION_REQUIRED;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.configuration.step.devicetoken.DeviceTokenRegistrationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.RegisterDeviceTokenRequest;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

/**
 * A flow step capable to register a device token. Stores a {@link DeviceTokenRegistrationChangeDescription} flow
 * attribute.
 */
@LogicForConfig(DeviceTokenRegistrationStepConfig.class)
public class DeviceTokenRegistrationStepImpl
    implements DeviceTokenRegistrationStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(DeviceTokenRegistrationStepImpl.class);

  private final Provider<PrincipalInfo> user;
  private final Provider<FlowAttributeRepository> attributes;

  @Inject
  public DeviceTokenRegistrationStepImpl(
          Provider<PrincipalInfo> user,
      Provider<FlowAttributeRepository> attributes) {

    this.user = user;
    this.attributes = attributes;
  }

  @Override
  public StepResult initialize() {
    // Stays on this step with the registration-required action code, so the client must call
    // registerDeviceToken.
    return stepResultFactory()
        .stay(DEVICE_TOKEN_REGISTRATION_REQUIRED)
        .build();
  }

  @Override
  public String getDescription() {
    return "Device Token Registration Step";
  }

  @Override
    public StepResult registerDeviceToken(
      Optional<String> serial,
      Optional<String> label,
      Map<String, String> publicKey) {

    // orElseThrow throws NoSuchElementException when the principal has no known identity, so this
    // call needs an identified user.
    RegisterDeviceTokenRequest registerDeviceTokenParams = RegisterDeviceTokenRequest.builder(
                    user.get().getKnownIdentity().orElseThrow().id().getValue(),
            publicKey)
        .deviceSerial(serial)
        .deviceLabel(label)
        .build();

    ValidationResult validationResult = registerDeviceTokenParams.validate();
    // On invalid input nothing is stored. failRetry keeps the same action code so the client can
    // resubmit, and the validation result travels back as result data.
    if (validationResult.isNotValid()) {
      LOG.info("Validation failed for device token to be registered.");
      return stepResultFactory()
          .failRetry(
              VALIDATION_FAILED,
              DEVICE_TOKEN_REGISTRATION_REQUIRED
          )
          .resultData(new ValidationStepResultData(validationResult))
          .build();
    }

    // The attribute is built from the raw arguments, not from the request. If it is merged with an
    // earlier one, DeviceTokenRegistrationChangeDescription.mergeWith keeps only these newer
    // values.
    attributes
      .get()
      .putOrMergeAttribute(DeviceTokenRegistrationChangeDescription.of(serial, label, publicKey));

    return stepResultFactory()
          .success()
          .build();
  }
}
