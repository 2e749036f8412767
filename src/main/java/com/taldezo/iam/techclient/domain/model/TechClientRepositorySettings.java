/*
 * Immutable holder for the repository's data source, query-logging flag, tenant, legacy cipher and
 * storage encryption. @Value makes each field private and final with a getter, and @Builder
 * creates instances.
 */
package com.taldezo.iam.techclient.domain.model;

import com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.security.util.crypto.StringCipher;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TechClientRepositorySettings {

	SqlDataSource dataSource;
	boolean logQueries;
	TenantId tenantId;
	StringCipher cipher;
	StorageEncryptionConfig storageEncryption;
}
