package com.taldezo.iam.factor.infrastructure.rest.airlock2fa;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfo;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryption;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoFormat;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfos;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageItem;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * Processor for {@link ExtraInfo} related data transfer between the modules.
 */
public class ExtraInfoProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(ExtraInfoProcessor.class);
  /**
   * An empty Optional means no payload encryption is available, and messages are then sent as
   * plain text.
   */
  private final Provider<Optional<ExtraInfoEncryption>> extraInfoEncryption;
  private final Provider<Airlock2FAPayloadEncryptionSettings> settings;

  /**
   * Constructor.
   *
   * @param extraInfoEncryption The {@link ExtraInfoEncryption} encryption to use if any.
   * @param settings            The encryption related {@link Airlock2FAPayloadEncryptionSettings}.
   */
  @Inject
  public ExtraInfoProcessor(Provider<Optional<ExtraInfoEncryption>> extraInfoEncryption,
                            Provider<Airlock2FAPayloadEncryptionSettings> settings) {
    this.extraInfoEncryption = extraInfoEncryption;
    this.settings = settings;
  }

  /**
   * Converts the provided {@link Airlock2FAMessage} to {@link ExtraInfos}.
   * <p>
   * If payload encryption is configured in the application the {@link Airlock2FAMessage} might not be encrypted if:
   * <p>
   * - the corresponding <i>unencryptedPayloadForHWTokens</i> configuration setting is set to <code>TRUE</code> and
   * - the provided {@link Airlock2FAAuthDevice} is a <i>hardware</i> token.
   * </p>
   *
   * @param device  The {@link Airlock2FAAuthDevice} involved in the corresponding authentication.
   * @param message The {@link Airlock2FAMessage} to convert to {@link ExtraInfos}.
   * @return The {@link ExtraInfos} resulting from the conversion.
   */
  public ExtraInfos toExtraInfosWithDevice(Airlock2FAAuthDevice device, Airlock2FAMessage message) {
    // For a hardware device with payload encryption enabled, this call either produces plain extra
    // infos or throws IllegalStateException. It never encrypts.
    Optional<ExtraInfoEncryption> encryption = determineEncryptionForDevice(device);
    return toExtraInfosWith(message, encryption);
  }

  /**
   * Converts the provided {@link Airlock2FAMessage} to {@link ExtraInfos}.
   * <p>
   * If payload encryption is configured in the application the {@link Airlock2FAMessage} will be encrypted.
   * <p>
   *
   * @param message The {@link Airlock2FAMessage} to convert to {@link ExtraInfos}.
   * @return The {@link ExtraInfos} resulting from the conversion.
   */
  public ExtraInfos toExtraInfosForUnknownDevice(Airlock2FAMessage message) {
    // Because there is no device, the hardware-token exemption cannot apply. The injected
    // encryption is used as is.
    return toExtraInfosWith(message, extraInfoEncryption.get());
  }

  private Optional<ExtraInfoEncryption> determineEncryptionForDevice(Airlock2FAAuthDevice device) {
    // Both conditions must hold before the hardware setting is consulted. For a hardware device
    // with encryption disabled, the injected encryption is returned as for any other device.
    if (Airlock2FADeviceType.HARDWARE.equals(device.getDeviceType()) &&
        settings.get().payloadEncryptionEnabled()) {
      if (settings.get().unencryptedPayloadForHWTokens()) {
        return Optional.empty(); // we do not use encryption since device is HW type
      } else {
        // Hardware tokens cannot receive encrypted payloads, so unless plain payloads are
        // explicitly allowed, the request fails rather than silently sending unencrypted data.
        throw new IllegalStateException("Payload encryption is not supported for hardware tokens.");
      }
    }
    return extraInfoEncryption.get();
  }

  private ExtraInfos toExtraInfosWith(Airlock2FAMessage message, Optional<ExtraInfoEncryption> encryption) {
    // The logged format follows from whether an encryption is present: JWE if it is, the plain
    // text array otherwise.
    LOG.info("Airlock 2FA Message is being transferred using the following serialization format: "
        + (encryption.isPresent() ? ExtraInfoFormat.JWE.getValue() : ExtraInfoFormat.PLAIN_TEXT_ARRAY.getValue()));
    List<ExtraInfo> extraInfos = ExtraInfoProcessor.toExtraInfos(message.getItems());
    return encryption
        .map(enc -> ExtraInfos.encryptedExtraInfos(enc.encrypt(extraInfos)))
        .orElse(ExtraInfos.plainExtraInfos(extraInfos));
  }

  private static List<ExtraInfo> toExtraInfos(List<Airlock2FAMessageItem> messages) {
    // Items for which ExtraInfo.extraInfo returns empty are silently dropped. The remaining items
    // keep the message order, and an empty message yields an empty list.
    return messages.stream()
        .map(message -> ExtraInfo.extraInfo(message.getKey(), message.getValue()))
        .flatMap(Optional::stream)
        .toList();
  }
}
