package com.taldezo.iam.factor.infrastructure.repository.fido;

import com.taldezo.iam.database.infrastructure.JooqConfig;

/**
 * Records the JooqConfig and other configuration parameters for the FidoUserCredentialRepository.
 */
public record FidoRepositorySettings(JooqConfig jooqConfig, boolean persistTransports) {}
