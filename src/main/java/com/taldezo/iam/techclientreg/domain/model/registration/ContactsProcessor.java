/*
 * Keeps only those requested contacts that pass the length limit and the configured allow list,
 * then sets them on the client builder. Invalid contacts are dropped one by one rather than
 * failing the request. An error is returned only when no valid contact remains and the
 * configuration makes contacts mandatory.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.api.domain.service.oauth2.OAuth2ClientMetadataProcessor;
import com.taldezo.iam.techclientreg.application.configuration.registration.ContactsProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Processor that interprets the contacts related client metadata.
 */
@LogicForConfig(ContactsProcessorConfig.class)
public class ContactsProcessor implements OAuth2ClientMetadataProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(ContactsProcessor.class);

  private final Provider<ContactsProcessorConfig> config;
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public ContactsProcessor(
    Provider<ContactsProcessorConfig> config,
    ClientMetadataAttributeValidator validator
  ) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public Optional<OAuth2ClientRegistrationError> updateClient(
    OAuth2ClientRegistrationRequest request,
    OAuth2TechnicalClientMetadataBuilder clientBuilder
  ) {
    List<String> contacts = extractValidContacts(request);

    // One valid entry is enough: for contacts [a, b] where only a is allowed, the client gets [a]
    // and no error.
    if (contacts.isEmpty() && config.get().isMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("contacts missing or invalid"));
    }

    // The builder is left untouched when nothing valid remains.
    if (!contacts.isEmpty()) {
      LOG.debug("Using contacts received from the client: " + LogUtil.logSafeString(String.join(", ", contacts)));
      clientBuilder.contacts(contacts);
    }
    return Optional.empty();
  }

  private List<String> extractValidContacts(OAuth2ClientRegistrationRequest request) {
    // Each contact is validated separately; the order of the survivors follows the request.
    return request.getMetadata().contacts().stream()
      .filter(this::isValidContact)
      .collect(Collectors.toList());
  }

  private boolean isValidContact(String contact) {
    // At most 200 characters and an exact match in the configured allowed contacts.
    return validator.isValidMetadataAttribute("contacts", contact, 200, config.get().getAllowedContacts());
  }
}
