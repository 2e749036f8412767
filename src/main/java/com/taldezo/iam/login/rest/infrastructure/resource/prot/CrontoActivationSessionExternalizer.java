/*
 * Turns a Cronto activation session into an externalization context and later rebuilds it, using
 * the configured Cronto handler's type to pick one of two key/value layouts. write copies the user
 * id, an expiration time, the activation letter id and handler-specific challenge and device
 * values into a content builder, then passes it to the externalization service. read looks up the
 * user's Cronto account, has the service verify the context, and replays the session steps from
 * the stored values. Both directions check the handler type on each call, so the handler
 * configured at read time must match the one used at write time.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext.ExternalizationContextContent;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext.ExternalizationContextContent.ExternalizationContextContentBuilder;
import com.taldezo.iam.common.domain.service.externalization.ExternalizationService;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallengeParameters;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineUtils;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineAccountToken;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge;
import com.taldezo.iam.login.rest.application.configuration.CrontoSelfServiceRestConfig;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.codec.binary.Base64;

@Builder
final class CrontoActivationSessionExternalizer {
  /**
   * These string keys are shared by the serializers and deserializers; renaming one means a
   * context written under the old key no longer yields that value when read back.
   */
  private static final String ACTIVATION_LETTER_ID = "activation-letter-id";

  /**
   * Keys for the Vasco layout: challenge message, secure channel blob parts and OTP blob.
   */
  private static final String CHALLENGE_MESSAGE = "challenge-message";
  private static final String CHALLENGE_SECURE_CHANNEL_BLOB_DATA = "challenge-secure-channel-blob-data";
  private static final String CHALLENGE_SECURE_CHANNEL_BLOB_SERIAL_APPL =
      "challenge-secure-channel-blob-serial-appl";
  private static final String CHALLENGE_SECURE_CHANNEL_BLOB_CRYPTO_APPL_INDEX =
      "challenge-secure-channel-blob-crypto-appl-index";
  private static final String CHALLENGE_OTP_BLOB = "challenge-otp-blob";
  private static final String CHALLENGE_SEQUENCE_NUMBER = "challenge-sequence-number";

  /**
   * DEVICE_PLATFORM_CODE is written and read by both handler layouts; the other device keys belong
   * to the Vasco layout only.
   */
  private static final String DEVICE_ID = "device-id";
  private static final String DEVICE_PLATFORM_CODE = "device-platform-code";
  private static final String DEVICE_INFO_SEQUENCE_NUMBER = "device-info-sequence-number";

  /**
   * Keys for the Cronto engine layout, which are read back into the challenge parameters.
   */
  private static final String NONCE = "nonce";
  private static final String SERVER_DEVICE_ID = "server-device-id";

  /**
   * Provides the Cronto handler that decides the layout, the user's account and letters, and the
   * session lifetime in seconds.
   */
  private final CrontoSelfServiceRestConfig selfServiceConfig;
  /**
   * Creates contexts on write and verifies them on read.
   */
  private final ExternalizationService externalizationService;

  /**
   * Returns whatever the externalization service returns, so an empty Optional from create passes
   * straight through to the caller.
   */
  Optional<ExternalizationContext> write(final CrontoActivationSession session) {
    final ExternalizationContextContentBuilder contentBuilder = ExternalizationContextContent.builder();
    // The expiration is computed at write time from the configured lifetime, so a context read
    // after that point depends on the service's verify to reject it.
    contentBuilder
        .userId(session.getUserId().getValue())
        .expirationDate(calculateSessionExpirationDate());
    // Adds the letter id and handler-specific values; it throws before create is called if the
    // handler is unsupported or the session lacks required parts.
    serializeSession(session, contentBuilder);
    return externalizationService.create(contentBuilder.build());
  }

  /**
   * Rebuilds a session for the given user from a context produced by write.
   */
  CrontoActivationSession read(final UserId userId, final ExternalizationContext externalizationContext) {
    // The account is fetched before the context is checked; a user without a Cronto account makes
    // orElseThrow raise NoSuchElementException.
    final CrontoAccountToken account = selfServiceConfig.getCrontoHandler().getAccountForUser(userId).orElseThrow();
    // Throws ViolationException when the service does not accept the context.
    final ExternalizationContextContent content = createExternalizationContextContent(externalizationContext);

    if (selfServiceConfig.getCrontoHandler() instanceof VascoCrontoHandler) {
      return deserializeVascoCrontoSession(userId, account, content);
    } else if (selfServiceConfig.getCrontoHandler() instanceof CrontoEngineHandler) {
      return deserializeCrontoEngineSession(userId, account, content);
    } else {
      throw new FailureException("Unsupported CrontoHandler");
    }
  }

  /**
   * Every session must carry a letter id; an absent one makes orElseThrow fail before any
   * handler-specific value is added.
   */
  private void serializeSession(final CrontoActivationSession session, final ExternalizationContextContentBuilder contentBuilder) {
    contentBuilder.value(ACTIVATION_LETTER_ID, session.getLetterId().orElseThrow());

    if (selfServiceConfig.getCrontoHandler() instanceof VascoCrontoHandler) {
      serializeVascoCrontoSession(session, contentBuilder);
    } else if (selfServiceConfig.getCrontoHandler() instanceof CrontoEngineHandler) {
      serializeCrontoEngineSession(session, contentBuilder);
    } else {
      throw new FailureException("Unsupported CrontoHandler");
    }
  }

  private void serializeVascoCrontoSession(
      final CrontoActivationSession session,
      final ExternalizationContextContentBuilder contentBuilder) {
    // The device info cast throws ClassCastException if the session was built for a different
    // handler type.
    final VascoCrontoActivation2Challenge challenge = Adapter
        .adapt(session.getChallenge2().orElseThrow()).to(VascoCrontoActivation2Challenge.class);
    // This cast is where a session built for another handler fails.
    final VascoCrontoDeviceInfo deviceInfo = (VascoCrontoDeviceInfo) session.getDeviceInfo();

    // Stores the device id captured during activation; it is read back as the first argument of
    // the rebuilt device info.
    contentBuilder.value(DEVICE_ID, deviceInfo.getDeviceIdDuringActivation());
    contentBuilder.value(DEVICE_PLATFORM_CODE, Integer.toString(session.getDeviceInfo().getPlatformCode()));
    contentBuilder.value(DEVICE_INFO_SEQUENCE_NUMBER, Integer.toString(((VascoCrontoDeviceInfo) session.getDeviceInfo()).getSequenceNum()));

    contentBuilder.value(CHALLENGE_MESSAGE, challenge.getSecureChannelMessage().getMessage());
    // Byte arrays are Base64-encoded because the content only holds string values; read decodes
    // them with the same codec.
    contentBuilder.value(
        CHALLENGE_SECURE_CHANNEL_BLOB_DATA,
        Base64.encodeBase64String(deviceInfo.getSecureChannelBlob().getDpData()));
    contentBuilder.value(CHALLENGE_SECURE_CHANNEL_BLOB_SERIAL_APPL, deviceInfo.getSecureChannelBlob().getSerialAppl());
    contentBuilder.value(
        CHALLENGE_SECURE_CHANNEL_BLOB_CRYPTO_APPL_INDEX,
        Integer.toString(deviceInfo.getSecureChannelBlob().getCryptoApplIndex()));

    // The OTP blob key is written only when a blob exists, and read maps its absence back to an
    // empty Optional.
    if (deviceInfo.getOtpBlob().isPresent()) {
      contentBuilder.value(
          CHALLENGE_OTP_BLOB,
          Base64.encodeBase64String(deviceInfo.getOtpBlob().get().getDpData()));
    }

    contentBuilder.value(CHALLENGE_SEQUENCE_NUMBER, Integer.toString(deviceInfo.getSequenceNum()));
  }

  /**
   * Stores only the nonce, server device id and platform code; on read the full challenge is
   * regenerated from these plus the user's account data.
   */
  private static void serializeCrontoEngineSession(
      final CrontoActivationSession session,
      final ExternalizationContextContentBuilder contentBuilder) {
    // Throws ClassCastException if the session's second challenge was not made by the Cronto
    // engine.
    final CrontoEngineActivation2Challenge challenge = (CrontoEngineActivation2Challenge) session.getChallenge2()
        .orElseThrow();
    final CrontoEngineDeviceInfo deviceInfo = (CrontoEngineDeviceInfo) session.getDeviceInfo();

    contentBuilder.value(NONCE, challenge.getNonce());
    contentBuilder.value(SERVER_DEVICE_ID, challenge.getServerDeviceId());
    contentBuilder.value(DEVICE_PLATFORM_CODE, Integer.toString(deviceInfo.getPlatformCode()));
  }

  /**
   * Rebuilds the session by calling its steps in sequence: start with a letter, mark challenge 1
   * validated with letter and device info, then set challenge 2.
   */
  private CrontoActivationSession deserializeVascoCrontoSession(
      final UserId userId,
      final CrontoAccountToken account,
      final ExternalizationContextContent content) {
    final Map<String, String> values = content.getValues();

    try {
      final CrontoActivationSession session = CrontoActivationSession.startWithLetter(userId);
      // The letter is looked up by the stored id among the user's current letters; if none
      // matches, an empty Optional is passed on rather than failing here.
      final Optional<CrontoLetterToken> letter = getLetterWithId(userId, values.get(ACTIVATION_LETTER_ID));

      // Integer.parseInt on a missing or malformed stored value throws NumberFormatException,
      // which is not caught by the PersisterException handler below.
      final CrontoDeviceInfo deviceInfo = extractVascoCrontoDeviceInfo(values, account);

      session.challenge1Validated(letter, deviceInfo);

      // The Vasco challenge is recreated from the stored message alone.
      final VascoCrontoActivation2Challenge challenge2 = new VascoCrontoActivation2Challenge(
          SecureChannelMessage.secureChannelMessage(values.get(CHALLENGE_MESSAGE)));
      session.setChallenge2(challenge2);

      return session;
    } catch (final PersisterException e) {
      throw new FailureException("Error while deserializing session", e);
    }
  }

  /**
   * The account id comes from the looked-up account token, not from the context, so it reflects
   * the account at read time.
   */
  private CrontoDeviceInfo extractVascoCrontoDeviceInfo(final Map<String, String> values, final CrontoAccountToken account) {
    final VascoCrontoDeviceInfo deviceInfo = new VascoCrontoDeviceInfo(
        values.get(DEVICE_ID),
        account.getAccountId().getId(),
        Integer.parseInt(values.get(DEVICE_PLATFORM_CODE)));
    deviceInfo.setSequenceNum(Integer.parseInt(values.get(DEVICE_INFO_SEQUENCE_NUMBER)));
    deviceInfo.setSecureChannelBlob(
        new VascoActivation2Challenge.VascoBlob(
            Base64.decodeBase64(values.get(CHALLENGE_SECURE_CHANNEL_BLOB_DATA)),
            values.get(CHALLENGE_SECURE_CHANNEL_BLOB_SERIAL_APPL),
            Integer.parseInt(values.get(CHALLENGE_SECURE_CHANNEL_BLOB_CRYPTO_APPL_INDEX))));

    // Only the OTP blob's data was stored, so it is rebuilt with a null serial and index 0.
    final Optional<VascoActivation2Challenge.VascoBlob> otpBlob = Optional
        .ofNullable(values.get(CHALLENGE_OTP_BLOB))
        .map(blob -> new VascoActivation2Challenge.VascoBlob(Base64.decodeBase64(blob), null, 0));
    deviceInfo.setOtpBlob(otpBlob);
    return deviceInfo;
  }

  /**
   * Same step sequence as the Vasco path, but device info carries only the platform code and
   * challenge 2 is regenerated instead of copied.
   */
  private CrontoActivationSession deserializeCrontoEngineSession(
      final UserId userId,
      final CrontoAccountToken account,
      final ExternalizationContextContent content) {
    try {
      final CrontoActivationSession session = CrontoActivationSession.startWithLetter(userId);
      final Optional<CrontoLetterToken> letter = getLetterWithId(userId, content.getValues().get(ACTIVATION_LETTER_ID));
      final CrontoDeviceInfo deviceInfo = new CrontoEngineDeviceInfo(
          Integer.parseInt(content.getValues().get(DEVICE_PLATFORM_CODE)));

      session.challenge1Validated(letter, deviceInfo);

      // Example: stored nonce and server device id are combined with the account's user key and
      // account id to produce an ACTIVATION_2 challenge.
      final CrontoEngineChallengeParameters parameters = extractCrontoEngineActivationResponseParams(userId, account, content);
      session.setChallenge2((CrontoActivation2Challenge) CrontoEngineUtils.createChallengeFromParameters(parameters));
      return session;
    } catch (final PersisterException e) {
      throw new FailureException("Error while deserializing session", e);
    }
  }

  /**
   * Scans all letters of the user and returns the first whose id equals the given one; since
   * equals is called on each letter's id, a null stored id simply yields no match.
   */
  private Optional<CrontoLetterToken> getLetterWithId(final UserId userId, final String id) throws PersisterException {
    return selfServiceConfig.getCrontoHandler().getAllLettersForUser(userId)
        .stream()
        .filter(l -> l.getId().equals(id))
        .findFirst();
  }

  /**
   * Example: with a lifetime of 300 seconds and the current time 10:00:00, the expiration is
   * 10:05:00.
   */
  private Date calculateSessionExpirationDate() {
    return LocalDateHelper.toDate(LocalDateTime.now().plusSeconds(selfServiceConfig.getActivationSessionLifetime()));
  }

  /**
   * Converts the service's empty result into a ViolationException so callers never see an
   * unverified content.
   */
  private ExternalizationContextContent createExternalizationContextContent(final ExternalizationContext context) {
    final Optional<ExternalizationContextContent> content = externalizationService.verify(context);
    if (content.isEmpty()) {
      throw new ViolationException("invalid ExternalizationContext");
    } else {
      return content.get();
    }
  }

  /**
   * Both casts hold because this is only reached from the Cronto engine path, after the handler
   * type check in read.
   */
  private CrontoEngineChallengeParameters extractCrontoEngineActivationResponseParams(
      final UserId userId,
      final CrontoAccountToken account,
      final ExternalizationContextContent content) {
    final CrontoEngineAccountToken crontoEngineAccount = (CrontoEngineAccountToken) account;
    return CrontoEngineChallengeParameters.builder()
        .type(CrontoEngineChallengeParameters.CrontoEngineChallengeType.ACTIVATION_2)
        .serviceCode(((CrontoEngineHandler) selfServiceConfig.getCrontoHandler()).getCrontoEngineUtils()
            .serviceCodeIfNotDefault())
        .userId(userId)
        .userKey(crontoEngineAccount.getUserKey())
        .accountId(crontoEngineAccount.getAccountId())
        .nonce(content.getValues().get(NONCE))
        .serverDeviceId(content.getValues().get(SERVER_DEVICE_ID))
        .build();
  }
}
