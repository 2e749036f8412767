/*
 * Settings with one flag that chooses whether an existing secret is overwritten.
 */
package com.taldezo.iam.flow.shared.domain.model.oath;

public record OathOtpActivationStepSettings(
    boolean overwriteExistingSecret
) {}
