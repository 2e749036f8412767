/*
 * Contract for a user's collection of matrix cards. Operations that reset challenges, remove a
 * card, place or cancel an order, or generate a card each return a MatrixCards value. Queries
 * expose the current and next cards, all cards, the latest delivery date, unanswered challenges
 * and the pending order.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface MatrixCards extends Entity<MatrixCards> {
    MatrixCards resetUnansweredChallenges();

    MatrixCards removeMatrixCard(Identity<MatrixCard> targetCardId);

    MatrixCards order(String byAdministrator);

    MatrixCards cancelOrder();

    MatrixCards generateMatrixCard();

    Optional<MatrixCard> getCurrentCard();

    Optional<MatrixCard> getNextCard();

    List<MatrixCard> getAllMatrixCards();

    Optional<Date> getLatestDeliveryDate();

    Optional<MatrixCardChallenges> getUnansweredChallenges();

    Optional<MatrixCardOrder> getOrder();

    boolean hasCardWithId(Identity<MatrixCard> identity);
}
