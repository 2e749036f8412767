/*
 * Immutable holder for the byte blob and message used in the second step of activation
 * verification, with getters generated by Lombok.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.misc.cronto.CrontoVerifyActivationResponse2Parameters;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class VascoCrontoActivation2StepParameters implements CrontoVerifyActivationResponse2Parameters
{
    byte[] blob;
    String message;
}
