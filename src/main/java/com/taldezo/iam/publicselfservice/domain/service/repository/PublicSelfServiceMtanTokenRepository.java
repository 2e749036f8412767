/*
 * Looks up the MtanItem stored for a user ID, returning an empty Optional when none is found.
 */
package com.taldezo.iam.publicselfservice.domain.service.repository;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import java.util.Optional;

public interface PublicSelfServiceMtanTokenRepository {

	Optional<MtanItem> getMtanToken(UserId userId);
}
