/*
 * Settings that choose whether the continuation step deletes the token at once.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

public record FlowContinuationStepSettings(boolean consumesToken) {
}
