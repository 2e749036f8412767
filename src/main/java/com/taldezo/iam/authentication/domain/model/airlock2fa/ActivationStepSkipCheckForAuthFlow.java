/*
 * Decides whether the activation step of an authentication flow can be skipped because the user
 * already has a usable device. It reads the known identity from the principal and looks up its
 * account in the repository. It then runs pre-authentication with the account id and the provided
 * username, and builds a registered device from the first device reported. An empty result means
 * activation is still needed, either because no account exists or because pre-authentication
 * returned no devices.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARegisteredDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStepSkipCheck;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Collectors;

public final class ActivationStepSkipCheckForAuthFlow implements Airlock2FAActivationStepSkipCheck {

  private static final ELogger LOG = ELoggerFactory.getLogger(ActivationStepSkipCheckForAuthFlow.class);

  private final Airlock2FAPreAuthenticationService preAuthService;
  private final Airlock2FAUserRepository repository;
  private final PrincipalInfo principalInfo;

  @Inject
  public ActivationStepSkipCheckForAuthFlow(
      Airlock2FAPreAuthenticationService preAuthService,
      Airlock2FAUserRepository repository,
      PrincipalInfo principalInfo) {
    this.preAuthService = preAuthService;
    this.repository = repository;
    this.principalInfo = principalInfo;
  }

  @Override
  public Optional<Airlock2FARegisteredDevice> shouldSkipActivation() {
    // The identity must already be known; otherwise orElseThrow throws NoSuchElementException
    // rather than returning an empty result.
    UserIdentity userIdentity = principalInfo.getKnownIdentity().orElseThrow();
    Optional<Airlock2FAUser> airlock2FAAccount = repository.findBy(userIdentity.id());
    if (airlock2FAAccount.isEmpty()) {
      return Optional.empty();
    }
    Airlock2FADevices devices = preAuthService.preAuthenticate(
            new Airlock2FAPreAuthenticationData(
                airlock2FAAccount.get().getAccountId(),
                userIdentity.providedUsername().getValue()
            )
        )
        .getDevices();
    if (devices.isEmpty()) {
      // zero devices, need activation
      return Optional.empty();
    }

    // More than one device is tolerated: the count and ids are only logged, and the first device
    // is still returned below.
    if (devices.size() != 1) {
      LOG.info("Expected exactly one device but got " + devices.size() + ": " + commaseperatedIds(devices));
    }
    // skip activation, return _one_ device that can be used for authentication
    return devices.firstDevice()
        .map(Airlock2FAAuthDevice::getId)
        .map(id -> Airlock2FARegisteredDevice.registeredDevice(id, airlock2FAAccount.get().getAccountId()));
  }

  /**
   * Joins the plain device ids with ", ", so devices with ids a and b give "a, b"; used only in
   * the log message.
   */
  private static String commaseperatedIds(Airlock2FADevices devices) {
    return devices.stream().map(Airlock2FAAuthDevice::getId).map(Airlock2FADeviceId::getId)
        .collect(Collectors.joining(", "));
  }

}
