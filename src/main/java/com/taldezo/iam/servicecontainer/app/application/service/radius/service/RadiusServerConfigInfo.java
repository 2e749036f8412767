/*
 * Holds the settings for one RADIUS server as fields that are fixed at construction, with Lombok
 * generating the constructor, a builder and fluent getters such as authenticator() rather than
 * getAuthenticator(). Callers build an instance once, usually through builder(), and then only
 * read from it; no setters are generated.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.locking.TemporaryLockingSettings;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.servicecontainer.app.application.configuration.radius.RadiusAuthorizationConfig;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusResponseModifier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@SuppressFBWarnings(justification="generated code")
@Getter
@Builder
@AllArgsConstructor
@Accessors(fluent = true)
public final class RadiusServerConfigInfo {
  @NonNull
  private final Authenticator authenticator;
  @NonNull
  private final Optional<UserPersister> userPersister;
  @NonNull
  private final Optional<RadiusAuthorizationConfig> authorizationConfig;
  @NonNull
  private final Optional<TemporaryLockingSettings> temporaryLockingSettings;
  @NonNull
  private final Optional<RadiusRolesConfiguration> radiusRolesConfiguration;
  @NonNull
  private final Optional<SsoCredentialRadiusAttribute> ssoAttribute;
  @NonNull
  private final Optional<PasswordService> passwordService;
  /**
   * Kept as a List, so the transformers hold a defined order, while accept modifiers below are
   * only a Collection with no order promised.
   */
  @NonNull
  private final List<UsernameTransformer> usernameTransformers;
  @NonNull
  private final Collection<RadiusResponseModifier> acceptModifiers;
  /**
   * Primitive settings have no null check; any the builder leaves unset become false or 0.
   */
  private final boolean usePasswordAsToken;
  private final boolean isBlockingIfAsynchronous;
  private final boolean isAirlock2FAPasscodeFallback;
  private final boolean useRsaAceCompatibilityMode;
  private final boolean logRadiusRequestsOnInfo;
  /**
   * Per their names, the timeout counts seconds while the interval counts milliseconds, so a
   * change to either must keep its own unit.
   */
  private final int authenticatorPollingTimeoutSecs;
  private final long authenticatorPollingIntervalMillis;
  @NonNull
  private final Optional<String> staticRejectedUser;
  @NonNull
  private final Optional<String> tokenSelectionChoiceMessage;
  /**
   * Unlike most text settings, the shared secret is a plain required String with no Optional form.
   */
  @NonNull
  private final String sharedSecret;
  @NonNull
  private final Optional<String> notAuthorizedReplyMessage;
  @NonNull
  private final Optional<String> accessAcceptReplyMessage;
  @NonNull
  private final Optional<String> accessAcceptPasswordChangedReplyMessage;
  @NonNull
  private final Optional<String> pinAcceptedReplyMessage;
  @NonNull
  private final Optional<String> newPinReplyMessage;
  @NonNull
  private final Optional<String> nextTokenModeReplyMessage;
  @NonNull
  private final Optional<String> asynchronousReplyMessage;
  @NonNull
  private final Optional<String> changePasswordReplyMessage;
  @NonNull
  private final Optional<String> confirmPasswordReplyMessage;
  @NonNull
  private final Optional<String> passwordNotAcceptedReplyMessage;
  @NonNull
  private final Optional<String> passwordsDoNotMatchReplyMessage;
  @NonNull
  private final Optional<String> userLockedReplyMessage;
  @NonNull
  private final Optional<String> userTemporarilyLockedReplyMessage;
  @NonNull
  private final Optional<String> credentialUnassignedReplyMessage;
  @NonNull
  private final Optional<String> accessDeniedReplyMessage;
  @NonNull
  private final Optional<String> tokenRequiredReplyMessage;
  @NonNull
  private final Optional<String> indexChallengeReplyMessage;
  @NonNull
  private final Optional<String> matrixChallengeReplyMessage;

  private int serverPort;
}
