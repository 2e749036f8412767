package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Modelling a count of provided {@link PersistentUser}.
 */
public class PersistentUserCount implements Projection<PersistentUser, Integer> {
}
