/*
 * Read-only view of one matrix card: when it was generated, its optional expiry, its token counts
 * and an identity check.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.Date;
import java.util.Optional;

public interface MatrixCard extends Entity<MatrixCard> {
    Optional<Date> getValidUntil();

    Date getGeneratedAt();

    int getNumberOfUnusedTokens();

    int getTotalNumberOfTokens();

    boolean hasId(Identity<MatrixCard> identity);
}
