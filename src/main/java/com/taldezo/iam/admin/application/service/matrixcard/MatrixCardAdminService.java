package com.taldezo.iam.admin.application.service.matrixcard;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Provides admin operations related to matrix cards.
 * <p>
 * Uses {@link MatrixCardRepository} to publish {@link MatrixCards} related business use cases to admin.
 */
@Builder
public class MatrixCardAdminService {

    private SigningLogger logger;
    private MatrixCardRepository repository;

    @Inject
    public MatrixCardAdminService(SigningLogger logger, MatrixCardRepository repository) {
        this.logger = logger;
        this.repository = repository;
    }

    /**
     * Returns matrix card of user
     *
     * @param userId id of the user
     * @return matrix card of the user
     */
    public MatrixCards get(UserId userId) {
        return repository.get(userId);
    }

    /**
     * Generates a new matrix card for user.
     * <p>
     * A new matrix card is added to the existing matrix cards.
     * All orders for matrix cards are canceled on the new matrix card.
     * <p>
     * Logs information.
     *
     * @param userId id of user
     * @return matrix cards of user
     */
    public MatrixCards generate(UserId userId) {
        // Every operation reads the whole card set, changes it in memory and saves it back. The
        // log line follows the save, so a StoreFailureException leaves no log entry.
        MatrixCards matrixCards = get(userId);
        // The order is canceled after the new card is generated, and both changes go out in the
        // single save below.
        matrixCards
                .generateMatrixCard()
                .cancelOrder();
        save(matrixCards);
        logger.log("A new matrix card was generated for user '%s'", userId);
        return matrixCards;
    }

    /**
     * Resets the unanswered challenges of the user's matrix card.
     * <p>
     * Logs information.
     *
     * @param userId id of user
     * @return updated matrix card of user
     */
    public MatrixCards resetUnansweredChallenges(UserId userId) {
        MatrixCards matrixCards = get(userId);
        matrixCards.resetUnansweredChallenges();
        save(matrixCards);
        logger.log("Unanswered challenges for matrix card of user '%s' were reset", userId);
        return matrixCards;
    }

    /**
     * Deletes a matrix card from the existing matrix cards.
     * <p>
     * If no current card remains, {@link MatrixCards#order(String)} is invoked
     * on behalf of the deleting user.
     * <p>
     * Logs information.
     *
     * @param deletion matrix card deletion data
     */
    public void delete(MatrixCardDeletion deletion) {
        MatrixCards matrixCards = get(deletion.getUserId());
        matrixCards.removeMatrixCard(deletion.getMatrixCardId());
        // Checked after the removal. When no current card remains, an order in the deleting user's
        // name is stored in the same save as the deletion.
        if (matrixCards.getCurrentCard().isEmpty()) {
            matrixCards.order(deletion.getDeletingUser());
        }
        save(matrixCards);
        logger.log("Matrix card with ID '%s' of user '%s' was deleted", deletion.getMatrixCardId(), deletion.getUserId());
    }

    /**
     * Orders a new matrix card.
     * <p>
     * Logs information.
     *
     * @param userId    id of user
     * @param orderedBy user who orders the card
     * @return matrix card of user
     */
    public MatrixCards order(UserId userId, String orderedBy) {
        MatrixCards matrixCards = get(userId);
        matrixCards.order(orderedBy);
        save(matrixCards);
        logger.log("A new matrix card was ordered for user '%s'", userId);
        return matrixCards;
    }

    /**
     * Cancels order of a new matrix card.
     * <p>
     * Logs information.
     *
     * @param userId id of the user
     */
    public void cancelOrder(UserId userId) {
        MatrixCards matrixCards = get(userId);
        matrixCards.cancelOrder();
        save(matrixCards);
        logger.log("The matrix card order for user '%s' was canceled", userId);
    }

    /**
     * Saves matrix cards of user.
     *
     * @param cards of user
     */
    private void save(MatrixCards cards) {
        repository.save(cards);
    }

    /**
     * Value makes the fields private and final, and adds getters, equals, hashCode and toString.
     */
    @Value // generates some helper methods
    @Builder
    @AllArgsConstructor
    public static class MatrixCardDeletion {
        private UserId userId;
        private Identity<MatrixCard> matrixCardId;
        private String deletingUser;
    }
}
