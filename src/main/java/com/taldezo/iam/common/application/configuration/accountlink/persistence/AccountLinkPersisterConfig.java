/*
 * Contract for account link persister configurations: persister() supplies the persister to use,
 * and jooqConfig() exposes a JooqConfig for database access.
 */
package com.taldezo.iam.common.application.configuration.accountlink.persistence;

import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.google.common.annotations.VisibleForTesting;

public interface AccountLinkPersisterConfig {

	AccountLinkPersister persister();

	@VisibleForTesting
	JooqConfig jooqConfig();
}
