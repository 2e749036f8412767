/*
 * Holds one lock key string, as returned by StateRepository.retrieveAllLockKeys.
 */
package com.taldezo.iam.common.domain.service.state;

public record StateRepositoryLockKey(String value) {
}
