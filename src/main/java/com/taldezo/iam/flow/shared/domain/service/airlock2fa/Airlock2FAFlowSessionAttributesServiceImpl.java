/*
 * Keeps two Airlock 2FA values in the current flow session's attributes. The first is an auth
 * token id, stored as the string that the token id coder produces. The second is a device
 * attribute that carries cooldown status and end time. Writes go through the flow attribute
 * repository and reads through the flow attribute service. loadAuthTokenId decodes with the same
 * coder that saveAuthTokenId encoded with, so the two must stay symmetric.
 */
package com.taldezo.iam.flow.shared.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAAuthDeviceAttribute;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class Airlock2FAFlowSessionAttributesServiceImpl
    implements Airlock2FAFlowSessionAttributesService {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(Airlock2FAFlowSessionAttributesServiceImpl.class);

  /**
   * All three dependencies are Providers, resolved through get() at each call rather than held
   * from construction.
   */
  private final Provider<Airlock2FAAuthTokenIdCoder> coder;
  private final Provider<FlowAttributeRepository> flowAttributes;
  private final Provider<FlowAttributeService> attributeService;

  @Inject
  public Airlock2FAFlowSessionAttributesServiceImpl(
      Provider<Airlock2FAAuthTokenIdCoder> coder,
      Provider<FlowAttributeRepository> flowAttributes,
      Provider<FlowAttributeService> attributeService) {
    this.coder = coder;
    this.flowAttributes = flowAttributes;
    this.attributeService = attributeService;
  }

  /**
   * Bundles the used factor, device and allowed factors into one token id, encodes it to a string,
   * and stores that string as the session attribute.
   */
  @Override
  public void saveAuthTokenId(
      Airlock2FAFactor factor,
      Airlock2FADeviceId deviceId,
      Airlock2FAFactorSet allowedFactors) {
    // save token ID into flow attribute
    Airlock2FAAuthTokenId authTokenId = new Airlock2FAAuthTokenId(factor, deviceId, allowedFactors);
    String encoded = coder.get().encode(authTokenId);
    flowAttributes
        .get()
        .putOrMergeAttribute(
            AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(encoded));
    // The logged attribute name is a fixed literal, independent of the attribute class actually
    // written.
    LOG.debug(
        "Saved Airlock 2FA used factor and device '%s' in flow attribute '%s' as '%s'"
            .formatted(authTokenId, "authTokenIdKey", encoded));
  }

  /**
   * Only deviceId, cooldownStatus and cooldownEnds go into the stored attribute. An empty
   * cooldownEnds is passed through as empty.
   */
  @Override
  public void saveAuthDevice(
      Airlock2FADeviceId deviceId,
      Airlock2FACooldownInformationServiceImpl.Airlock2FAAuthDeviceCooldownStatus cooldownStatus,
      Optional<Instant> cooldownEnds,
      Optional<Duration> cooldownPeriod) {
    // save device in flow attribute
    flowAttributes
        .get()
        .putOrMergeAttribute(new Airlock2FAAuthDeviceAttribute(deviceId, cooldownStatus, cooldownEnds));
  }

  /**
   * Empty when no device attribute has been saved in this flow session.
   */
  @Override
  public Optional<Airlock2FAAuthDeviceAttribute> loadAuthDevice() {
    return attributeService.get().findAttribute(Airlock2FAAuthDeviceAttribute.class);
  }

  @Override
  public Optional<Airlock2FAAuthTokenId> loadAuthTokenId() {
    // Empty either when no token id attribute exists or when decoding the stored string yields
    // empty, so a corrupt value reads the same as a missing one.
    return attributeService
        .get()
        .findAttribute(AuthTokenIdFlowSessionAttribute.class)
        .map(AuthTokenIdFlowSessionAttribute::getAuthTokenId)
        .flatMap(authTokenIdString -> coder.get().decode(authTokenIdString));
  }
}
