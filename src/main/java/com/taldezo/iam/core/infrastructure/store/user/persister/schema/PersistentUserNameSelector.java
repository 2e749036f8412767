package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Used by {@link UserPersisterUserStore} to select user ids alone.
 */
public class PersistentUserNameSelector implements Projection<PersistentUser, String> {
}
