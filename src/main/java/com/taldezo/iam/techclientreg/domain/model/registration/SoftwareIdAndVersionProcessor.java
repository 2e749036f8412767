/*
 * Reads the client's software_id and software_version, checks each against its configured pattern
 * with a 200-character limit, and stores both on the builder only when both pass. If either is
 * missing or rejected, the config's mandatory flag decides the outcome: with it set, registration
 * fails with invalid client metadata; without it, both values are dropped and registration goes
 * on. The config is fetched through the Provider on each call.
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
import com.taldezo.iam.techclientreg.application.configuration.registration.SoftwareIdAndVersionProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Processor that interprets the software_id and software_version related client metadata.
 */
@LogicForConfig(SoftwareIdAndVersionProcessorConfig.class)
public class SoftwareIdAndVersionProcessor implements OAuth2ClientMetadataProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(SoftwareIdAndVersionProcessor.class);

  /**
   * Supplies the allowed id and version patterns and the mandatory flag, read freshly on each
   * call.
   */
  private final Provider<SoftwareIdAndVersionProcessorConfig> config;
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public SoftwareIdAndVersionProcessor(
    Provider<SoftwareIdAndVersionProcessorConfig> config,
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
    // Empty when the client sent no software_id or the validator rejected it; the two fields are
    // checked independently before combining.
    Optional<String> softwareId = valid("software_id", request.getMetadata().softwareId(), config.get().getAllowedIds());
    Optional<String> softwareVersion = valid("software_version", request.getMetadata().softwareVersion(), config.get().getAllowedVersions());
    // Both values are taken together or not at all, so an id is never stored without its version.
    if (softwareId.isEmpty() || softwareVersion.isEmpty()) {
      // Example: a valid id with a missing version and mandatory off returns empty and leaves the
      // builder untouched, so the valid id is discarded too.
      if (config.get().isMandatory()) {
        // One error covers both fields, so the message does not say which value failed.
        return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("software_id or software_version missing or invalid"));
      }
      return Optional.empty();
    }
    // Both values go through logSafeString before being written to the debug log.
    LOG.debug("Using software_id and software_version received from the client: "
      + LogUtil.logSafeString(softwareId.get()) + ", " + LogUtil.logSafeString(softwareVersion.get()));
    // Both Optionals are known to be present here; the builder receives them as Optionals.
    clientBuilder.softwareId(softwareId);
    clientBuilder.softwareVersion(softwareVersion);
    return Optional.empty();
  }

  /**
   * An absent value stays absent without reaching the validator; a present one is kept only if the
   * validator accepts it at up to 200 characters against the pattern.
   */
  private Optional<String> valid(String description, Optional<String> value, Pattern pattern) {
    return value.filter(v -> validator.isValidMetadataAttribute(description, v, 200, pattern));
  }
}
