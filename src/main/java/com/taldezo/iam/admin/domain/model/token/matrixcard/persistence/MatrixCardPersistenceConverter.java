/*
 * Converts between the stored token-user record and the matrix-card domain model, in both
 * directions. toMatrixCards reads the current and new hashed token lists, the unanswered-challenge
 * count and the order flag into optional domain pieces. toTokenUserStructure writes those pieces
 * back into the record that the cards carry. The reverse direction casts to MatrixCardsImpl and
 * MatrixCardImpl, so it only accepts objects built by this converter's forward methods. The
 * injected generator and validity duration are handed to every object built here.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard.persistence;

import static com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity.identity;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCardChallenges;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCardImpl;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCardOrder;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCardsImpl;
import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardGenerator;
import com.taldezo.iam.core.misc.impl.persistency.SimpleTokenUserStructure;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;

@Builder
public class MatrixCardPersistenceConverter {

  private final Optional<MatrixCardGenerator> generator;
  private final Optional<Duration> validityDuration;

  @Inject
  public MatrixCardPersistenceConverter(Optional<MatrixCardGenerator> generator,
      Optional<Duration> validityDuration) {
    this.generator = generator;
    this.validityDuration = validityDuration;
  }

  public MatrixCards toMatrixCards(TokenUserStructure token) {
    // The current card comes from the token list and the next card from the new token list; a null
    // list gives an empty Optional.
    Optional<MatrixCard> current = toMatrixCard(token.getTokenList());
    Optional<MatrixCard> next = toMatrixCard(token.getNewTokenList());
    Optional<MatrixCardChallenges> unansweredChallenges = toChallenges(token);
    Optional<MatrixCardOrder> order = toOrder(token);
    // The source record is kept inside the cards so that toTokenUserStructure can later update
    // that same object.
    return new MatrixCardsImpl(generator, identity(token.getUid(), MatrixCards.class), current, next,
        unansweredChallenges, order, token);
  }

  public MatrixCards emptyMatrixCard(String id) {
    // Starts from a new record holding only the id, so there is no current or next card, no
    // challenges and no order, but the generator is still attached.
    return MatrixCardsImpl.builder(new SimpleTokenUserStructure(id), identity(id, MatrixCards.class))
        .matrixCardGenerator(generator).build();
  }

  public Optional<MatrixCard> toMatrixCard(@Nullable HashedTokenList token) {
    if (token == null) {
      return Optional.empty();
    }
    return Optional.of(new MatrixCardImpl(validityDuration, token,
        identity(token.getIdentification(), MatrixCard.class)));
  }

  public TokenUserStructure toTokenUserStructure(MatrixCards matrixCards) {
    // Throws ClassCastException if the argument is any other MatrixCards implementation.
    MatrixCardsImpl cards = (MatrixCardsImpl) matrixCards;
    // The record held by the cards is mutated in place and returned; no new record is built.
    TokenUserStructure token = cards.getToken();
    token.setTokenList(toHashedTokenList(cards.getCurrentCard()));
    token.setNewTokenList(toHashedTokenList(cards.getNextCard()));
    token.setChallengeOpenSince(
        cards.getUnansweredChallenges().flatMap(MatrixCardChallenges::getSince).orElse(null));
    // No challenges is stored as a count of 0, which toChallenges reads back as empty; for
    // example, a count of 3 with no start time is stored as 3 with a null open-since value.
    token.setNumUnansweredChallenges(
        cards.getUnansweredChallenges().map(MatrixCardChallenges::getCount).orElse(0));
    // The flag alone marks an order; with no order, the date and user are cleared to null.
    token.setOrderListFlag(cards.getOrder().isPresent());
    token.setListOrderedDate(cards.getOrder().map(MatrixCardOrder::getDate).orElse(null));
    token.setListOrderedUser(cards.getOrder().map(MatrixCardOrder::getBy).orElse(null));
    return token;
  }

  @Nullable
  public HashedTokenList toHashedTokenList(Optional<MatrixCard> matrixCard) {
    if (matrixCard.isEmpty()) {
      return null;
    }
    MatrixCardImpl card = (MatrixCardImpl) matrixCard.get(); // internal cast
    return card.getTokenList();
  }

  private Optional<MatrixCardOrder> toOrder(TokenUserStructure token) {
    // When the flag is false, any stored date or user is ignored.
    if (!token.getOrderListFlag()) {
      return Optional.empty();
    }
    return Optional.of(new MatrixCardOrder(token.getListOrderedDate(), token.getListOrderedUser()));
  }

  private Optional<MatrixCardChallenges> toChallenges(TokenUserStructure token) {
    // Only a count of exactly zero means no challenges; any other count builds a challenges
    // object, with a missing open-since time kept as an empty Optional.
    if (token.getNumUnansweredChallenges() == 0) {
      return Optional.empty();
    }
    return Optional.of(new MatrixCardChallenges(
        token.getNumUnansweredChallenges(),
        Optional.ofNullable(token.getChallengeOpenSince())));
  }
}
