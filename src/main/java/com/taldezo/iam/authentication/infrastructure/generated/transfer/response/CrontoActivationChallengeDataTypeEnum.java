/*
 * Defines the fixed JSON:API type of the activation challenge resource; toString returns
 * "authentication.cronto.device.activation-challenge" in place of TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum CrontoActivationChallengeDataTypeEnum {
    TYPE("authentication.cronto.device.activation-challenge");

    private final String type;

    CrontoActivationChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
