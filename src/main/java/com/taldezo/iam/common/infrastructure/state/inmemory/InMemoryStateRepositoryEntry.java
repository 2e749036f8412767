/*
 * Immutable in-memory state entry holding the stored value, its creation instant, its timeout and
 * extra lock keys. Lombok's @NonNull makes the canonical constructor reject null for every
 * component.
 */
package com.taldezo.iam.common.infrastructure.state.inmemory;

import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Set;

import lombok.NonNull;

@SuppressFBWarnings(justification = "generated code")
public record InMemoryStateRepositoryEntry(
    @NonNull String value,
    @NonNull Instant creationInstant,
    @NonNull StateTimeout timeout,
    @NonNull Set<StateRepositoryKey> additionalLockKeys) {
}
