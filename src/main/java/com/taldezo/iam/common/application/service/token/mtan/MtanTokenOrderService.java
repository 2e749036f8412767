/*
 * Orders and cancels a user's IAK through `MtanTokenRepository` and records each outcome with the
 * signing logger. `orderIak` checks the token count limit, reuses an existing IAK or creates a new
 * one, marks it ordered and stores it. `cancelIakOrder` cancels the order on an existing IAK. It
 * then either stores the IAK or deletes it, depending on whether the IAK also serves as an mTAN
 * token.
 */
package com.taldezo.iam.common.application.service.token.mtan;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.common.domain.model.mtan.Iak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemBackedIak;
import com.taldezo.iam.common.domain.model.token.mtan.MtanTokenRepository;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Optional;

public class MtanTokenOrderService {

	private final MtanTokenRepository repository;
	private final SigningLogger signingLogger;

	public MtanTokenOrderService(SigningLogger signingLogger, MtanTokenRepository repository) {
		this.repository = repository;
		this.signingLogger = signingLogger;
	}

	public void orderIak(UserId userId) {
		// The limit is checked before looking for an existing IAK. Ordering therefore fails at the
		// limit even when an IAK already exists and would only be re-ordered.
		if (!repository.canOrderIak(userId)) {
			signingLogger.log("Could not order IAK because token count limit is reached for user \"%s\"", userId);
			throw new TokenCountLimitException();
		}
		Optional<MtanItemBackedIak> existingIak = getIak(userId);
		MtanItemBackedIak iak;
		if (existingIak.isPresent()) {
			iak = existingIak.get();
		} else {
			// The "Ordered" log entry is written only when a new IAK is created. Re-ordering an
			// existing IAK is not logged.
			iak = createIak(userId);
			signingLogger.log("Ordered IAK for user \"%s\"", userId);
		}
		iak.order();
		repository.store(userId, iak);
	}

	public void cancelIakOrder(UserId userId) {
		// If the user has no IAK, the method does nothing and logs nothing.
		Optional<Iak> iakOptional = repository.getIak(userId);
		if (iakOptional.isPresent()) {
			Iak iak = iakOptional.get();
			iak.cancelOrder();
			// An IAK that is also an mTAN token must survive the cancellation, so it is stored
			// with the order cancelled. Otherwise the IAK is deleted.
			if (repository.isIakAlsoMtanToken(iak)) {
				repository.store(userId, iak);
			} else {
				repository.delete(userId, iak);
			}
			signingLogger.log("Canceled IAK order for user \"%s\"", userId);
		}
	}

	private Optional<MtanItemBackedIak> getIak(UserId userId) {
		// The cast fails with `ClassCastException` if the repository returns an `Iak` that is not
		// a `MtanItemBackedIak`. `createIak` casts in the same way.
		return repository.getIak(userId).map(MtanItemBackedIak.class::cast);
	}

	private MtanItemBackedIak createIak(UserId userId) {
		return (MtanItemBackedIak) repository.createIak(userId);
	}

}
