/*
 * Immutable value, built through Lombok's builder, holding a Cronto device activation challenge:
 * the cryptogram image plus an optional secure-channel challenge string.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.core.misc.cronto.Cryptogram;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

/**
 * cRAM Cronto device activation challenge.
 */
@SuppressFBWarnings(justification = "generated code")
@Getter
@Builder
public final class CrontoDeviceActivationChallenge {

  private final Cryptogram challengeImage;

  private final Optional<String> secureChannelChallenge;
}
