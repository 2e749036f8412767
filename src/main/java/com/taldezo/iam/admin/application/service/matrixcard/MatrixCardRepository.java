package com.taldezo.iam.admin.application.service.matrixcard;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.admin.domain.model.token.matrixcard.persistence.MatrixCardPersistenceConverter;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;

/**
 * Provides repository functionality for {@link MatrixCards}.
 * <p>
 * Uses {@link MatrixCardPersistenceConverter} to map {@code MatrixCards} to {@link TokenUserStructure}.
 * For persistence/serialization uses {@link TokenListPersister}.
 */
@Builder
public class MatrixCardRepository {

    private final TokenListPersister persister;
    private final MatrixCardPersistenceConverter converter;

    @Inject
    public MatrixCardRepository(TokenListPersister persister, MatrixCardPersistenceConverter converter) {
        this.persister = persister;
        this.converter = converter;
    }

    /**
     * Returns matrix cards for specified user.
     * <p>
     * If no matrix card exists an empty {@link MatrixCards} object is returned.
     *
     * @param userId id of user whose matrix cards are requested
     * @return matrix cards of the user
     */
    public MatrixCards get(UserId userId) {
        // Whether the persister throws NotFoundException or returns null, the result is an empty
        // MatrixCards for this user id, so a missing record never surfaces as an error.
        Optional<TokenUserStructure> tokenStructure = getTokenStructure(userId);
        if (tokenStructure.isPresent()) {
            return converter.toMatrixCards(tokenStructure.get());
        }
        return converter.emptyMatrixCard(userId.getValue());
    }

    /**
     * Saves {@link MatrixCards}.
     *
     * @param cards matrix cards to persist
     */
    public void save(MatrixCards cards) {
        // The whole card set is converted and written in one call. There is no partial update of
        // single cards.
        TokenUserStructure token = converter.toTokenUserStructure(cards);
        persist(token);
    }

    /**
     * Persists token structure.
     */
    private void persist(TokenUserStructure token) {
        try {
            persister.makeTokenUserStructurePersistent(token);
        } catch (PersisterException e) {
            // The checked PersisterException is wrapped so save can be called without a throws
            // clause.
            throw new StoreFailureException(e);
        }
    }

    /**
     * Returns the token structure of the specified user.
     * <p>
     * If no token structure exists an empty {@link Optional} is returned.
     *
     * @param userId id of user whose matrix cards are requested
     * @return matrix cards structure
     */
    private Optional<TokenUserStructure> getTokenStructure(UserId userId) {
        try {
            // ofNullable treats a null return the same as NotFoundException: the user has no cards
            // yet.
            return Optional.ofNullable(persister.getTokenUserStructure(userId.getValue()));
        } catch (NotFoundException e) {
            return Optional.empty();
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }
}
