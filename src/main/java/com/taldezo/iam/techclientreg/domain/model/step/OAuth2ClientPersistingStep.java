/*
 * Flow step that saves the technical client built during registration, after checking that its
 * OAuth 2.0 Client ID is not yet taken. initialize takes the client from the
 * RegisteringTechClientFlowAttribute, which OAuth2ClientRegistrationStepImpl stores after a
 * successful register call, so this step has to run after that one. A taken ID fails the step with
 * the registration step's error code and carries an invalid-client-metadata error as result data.
 * Otherwise the client is inserted through the tech client service.
 */
package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.techclient.auth.application.service.oauth2.OAuth2TechClientService;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.LoginOAuth2TechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientPersistingStepConfig;
import com.taldezo.iam.techclientreg.domain.model.flow.RegisteringTechClientFlowAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(OAuth2ClientPersistingStepConfig.class)
public class OAuth2ClientPersistingStep implements FlowStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ClientPersistingStep.class);

  private final Provider<OAuth2ClientLoader> clientLoader;
  private final Provider<RegisteringTechClientFlowAttribute> flowAttribute;
  private final Provider<OAuth2TechClientService> clientService;

  @Inject
  public OAuth2ClientPersistingStep(Provider<OAuth2ClientLoader> clientLoader,
                                    Provider<RegisteringTechClientFlowAttribute> flowAttribute,
                                    Provider<OAuth2TechClientService> clientService) {
    this.clientLoader = clientLoader;
    this.flowAttribute = flowAttribute;
    this.clientService = clientService;
  }

  @Override
  public StepResult initialize() {
    // The cast requires the client held by the flow attribute to be a LoginOAuth2TechClientImpl;
    // any other implementation raises a ClassCastException here.
    OAuth2TechClient techClient = (LoginOAuth2TechClientImpl)flowAttribute.get().client();
    OAuth2ClientId oauth2ClientId = techClient.getMetadata().getClientId();

    // tryLoadClient gives an empty Optional when no client has this ID, and that is the only case
    // that goes on to insertion.
    Optional<OAuth2Client> existingClient = clientLoader.get().tryLoadClient(oauth2ClientId);
    if (existingClient.isPresent()) {
      LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Requested Client ID already exists: " + LogUtil.logSafeQuote(oauth2ClientId.id()));
      // The failure reuses the registration step's error constant and carries an
      // OAuth2ClientRegistrationError as result data, so callers see the same shape as a rejected
      // registration.
      return stepResultFactory().fail(OAuth2ClientRegistrationStep.RegistrationStepError.OAUTH2_CLIENT_REGISTRATION_FAILED)
                                .resultData(OAuth2ClientRegistrationError.invalidClientMetadata("Client Id not unique"))
                                .build();
    }

    LOG.info("Persisting OAuth 2.0 client with technical client identifier " + LogUtil.logSafeQuote(techClient.getId()) +
             " and OAuth 2.0 Client ID " + LogUtil.logSafeQuote(oauth2ClientId.id()) + ".");
    clientService.get().insert(techClient);

    return stepResultFactory().success().build();
  }

  @Override
  public String getDescription() {
    return "OAuth 2.0 Client Persisting Step";
  }

}
