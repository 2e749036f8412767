/*
 * Keeps a user's matrix cards in two slots, a current card and a next card, along with pending
 * challenges, an optional order and the user's token record. Methods that change state update the
 * fields in place and return this same instance. Generation hands this object to an optional
 * generator, puts the new card in the first empty slot and stamps the token's delivery date.
 * Removing the current card moves the next card into its place.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardGenerator;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.permission.PermissionViolationException;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/*
 * Matrix cards associated with a user
 */
@Getter
@Builder(toBuilder = true)
@AllArgsConstructor
public final class MatrixCardsImpl implements MatrixCards {

	/*
	 * Generator for new matrix cards
	 */
	private final Optional<MatrixCardGenerator> matrixCardGenerator;
	
	/*
	 * Identifies these matrix cards
	 */
	private final Identity<MatrixCards> identity;

	/*
	 * The current card
	 */
	private Optional<MatrixCard> currentCard;
	
	/*
	 * The next card, which takes the place of the current card when that one is removed
	 */
	private Optional<MatrixCard> nextCard;
	
	/*
	 * The unanswered challenges, or empty if none
	 */
	private Optional<MatrixCardChallenges> unansweredChallenges;

	/*
	 * Set if a matrix card was ordered
	 */
	private Optional<MatrixCardOrder> order;

	/*
	 * Token information of the user, including the date of the latest delivery
	 */
	private TokenUserStructure token;
	
	/**
	 * Starts with every optional field empty; builder(token, identity) copies this through
	 * toBuilder, so fields left unset stay Optional.empty instead of null.
	 */
	private MatrixCardsImpl(Identity<MatrixCards> identity) {
		this.currentCard = Optional.empty();
		this.nextCard = Optional.empty();
		this.unansweredChallenges = Optional.empty();
		this.order = Optional.empty();
		this.matrixCardGenerator = Optional.empty();
		this.identity = identity;
	}

	/*
	 * Creates a builder without any cards for the given token and identity
	 */
	public static MatrixCardsImplBuilder builder(TokenUserStructure token, Identity<MatrixCards> identity) {
		return new MatrixCardsImpl(identity).toBuilder()
				.token(token);
	}

	@Override
	public Identity<MatrixCards> getId() {
		return identity;
	}
	
	@Override
	public boolean hasCardWithId(Identity<MatrixCard> matrixCardId) {
		return (currentCard.isPresent() && currentCard.get().hasId(matrixCardId)) ||
				(nextCard.isPresent() && nextCard.get().hasId(matrixCardId));
	}

	@Override
	public MatrixCards resetUnansweredChallenges() {
		unansweredChallenges = Optional.empty();
		return this;
	}

	@Override
	public MatrixCards removeMatrixCard(Identity<MatrixCard> matrixCardId) {
		// With cards A (current) and B (next), removing A leaves B as the current card and no next
		// card.
		if (currentCard.isPresent() && currentCard.get().hasId(matrixCardId)) {
			currentCard = nextCard;
			nextCard = Optional.empty();
		} else if (nextCard.isPresent() && nextCard.get().hasId(matrixCardId)) {
			nextCard = Optional.empty();
		} else {
			// An ID found in neither slot throws and leaves both slots unchanged.
			throw new EntityNotFoundException(String.format("Did not find matrix card with ID '%s'", matrixCardId));
		}
		return this;
	}

	@Override
	public MatrixCards order(String orderingUser) {
		// Replaces any earlier order with the present time and the ordering user.
		this.order = Optional.of(new MatrixCardOrder(new Date(), orderingUser));
		return this;
	}

	@Override
	public MatrixCards cancelOrder() {
		this.order = Optional.empty();
		return this;
	}

	@Override
	public MatrixCards generateMatrixCard() {
		// Both checks run before anything is generated or written: a missing generator gives a
		// configuration error, and two filled slots give a permission error.
		MatrixCardGenerator generator = ServiceConfigurationException
				.checkPresent(matrixCardGenerator, "No matrix card generator configured");
		PermissionViolationException.checkTrue(
				currentCard.isEmpty() || nextCard.isEmpty(), "Only two matrix cards are allowed");
		// The generator writes the new card for this object before the card is stored, so the
		// writer still sees the slots as they were.
		MatrixCard newMatrixCard = generator.generate(this);
		if (currentCard.isEmpty()) {
			currentCard = Optional.of(newMatrixCard);
		} else {
			nextCard = Optional.of(newMatrixCard);
		}
		// Set on each successful generation; getLatestDeliveryDate returns it wrapped, or empty
		// while the token holds none.
		token.setDeliveryDate(new Date());
		return this;
	}

	@Override
	public List<MatrixCard> getAllMatrixCards() {
		// A fresh list on each call, current card first; changing it leaves the slots untouched.
		List<MatrixCard> cards = new LinkedList<>();
		currentCard.ifPresent(card -> cards.add(card));
		nextCard.ifPresent(card -> cards.add(card));
		return cards;
	}

	@Override
	public Optional<Date> getLatestDeliveryDate() {
		return Optional.ofNullable(token.getDeliveryDate());
	}
}
