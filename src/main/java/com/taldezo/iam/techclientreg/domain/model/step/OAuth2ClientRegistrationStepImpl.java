/*
 * Flow step that waits for client metadata and then runs dynamic client registration. initialize
 * only keeps the flow on this step with the OAUTH2_CLIENT_DATA_REQUIRED action, and the work
 * happens when register is called with the request. register hands the request to the registration
 * logic. On success it builds the response data, including the technical client identity only if
 * the injected settings ask for it, and puts the new client into the session as a
 * RegisteringTechClientFlowAttribute for later steps. On failure it logs the error and fails the
 * step with that error as result data.
 */
package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.domain.model.RegisterableTechnicalClient;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientRegistrationStepConfig;
import com.taldezo.iam.techclientreg.domain.model.flow.RegisteringTechClientFlowAttribute;
import com.taldezo.iam.techclientreg.domain.service.OAuth2ClientRegistrationLogic;
import com.taldezo.iam.techclientreg.domain.service.OAuth2TechClientRegistrationResponseDataMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * This step handles the process of dynamic registration of an OAuth2 Client in the Authorizer.
 */
@LogicForConfig(OAuth2ClientRegistrationStepConfig.class)
public class OAuth2ClientRegistrationStepImpl implements OAuth2ClientRegistrationStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ClientRegistrationStepImpl.class);

  private final Provider<FlowAttributeRepository> flowAttributes;
  private final Provider<OAuth2ClientRegistrationLogic> registrationService;
  private final Provider<OAuth2ClientRegistrationStepSettings> settings;

  @Inject
  public OAuth2ClientRegistrationStepImpl(Provider<FlowAttributeRepository> flowAttributes,
                                          Provider<OAuth2ClientRegistrationLogic> registrationService,
                                          Provider<OAuth2ClientRegistrationStepSettings> settings) {
    this.flowAttributes = flowAttributes;
    this.registrationService = registrationService;
    this.settings = settings;
  }

  @Override
  public StepResult initialize() {
    // Returns a stay result rather than success, with the action signalling that the client
    // metadata is still needed.
    return stepResultFactory().stay(RegistrationStepAction.OAUTH2_CLIENT_DATA_REQUIRED)
                              .build();
  }

  @Override
  public StepResult register(OAuth2ClientRegistrationRequest registrationRequest) {
    OAuth2ClientRegistrationLogic.OAuth2ClientRegistrationResponse result = registrationService.get().registerClient(registrationRequest);
    if (result.isSuccess()) {
      OAuth2ClientRegistrationResponseData resultData = mapToResultData(result.getClient());
      // Only a successful registration writes this flow attribute. A failed one leaves the session
      // unchanged, so there is nothing for the persisting step to read.
      storeClientInFlowAttribute(result.getClient());
      return stepResultFactory().success().resultData(resultData).build();
    } else {
      LOG.info(String.format("Dynamic Client Registration failed with error code '%s' and description '%s'.", result.getError().getErrorCode(),
                             result.getError().getDescription()));
      // The error object itself becomes the result data, so its code and description reach the
      // caller in addition to the log line above.
      return stepResultFactory().fail(RegistrationStepError.OAUTH2_CLIENT_REGISTRATION_FAILED).resultData(result.getError()).build();
    }
  }

  private OAuth2ClientRegistrationResponseData mapToResultData(OAuth2TechClient client) {
    OAuth2TechnicalClientMetadata metadata = client.getMetadata();
    return OAuth2TechClientRegistrationResponseDataMapper.map(returnTechClientIdIfConfigured(client), metadata);
  }

  private Optional<Identity<TechnicalClient>> returnTechClientIdIfConfigured(OAuth2TechClient client) {
    // When returnTechClientId is false, the mapper receives an empty Optional instead of the
    // client's identity.
    return settings.get().returnTechClientId() ? Optional.of(client.getId()) : Optional.empty();
  }

  private void storeClientInFlowAttribute(RegisterableTechnicalClient client) {
    flowAttributes.get().putOrMergeAttribute(new RegisteringTechClientFlowAttribute(client));
  }

  @Override
  public String getDescription() {
    return "OAuth 2.0 Dynamic Client Registration Step";
  }

  /**
   * Settings supplied through a provider; the single flag controls whether the technical client
   * identity is passed to the response mapper.
   */
  public record OAuth2ClientRegistrationStepSettings(boolean returnTechClientId) {

  }

}
