package com.taldezo.iam.admin.domain.model.token.matrixcard.generator;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;

import jakarta.inject.Inject;

import lombok.Builder;

/*
 * Creates matrix cards and passes them to a writer
 */
@Builder
public class MatrixCardGenerator {

	private MatrixCardCreator creator;
	private MatrixCardWriter writer;

	@Inject
	public MatrixCardGenerator(MatrixCardCreator creator, MatrixCardWriter writer) {
		super();
		this.creator = creator;
		this.writer = writer;
	}

	/*
	 * Create a new matrix card, write it for the given matrix cards and return it
	 */
	public MatrixCard generate(MatrixCards cards) {
		MatrixCardCreator.MatrixCardCreation creation = creator.createMatrixCard();
		// The writer receives the plain tokens before the card is returned. If writing throws, no
		// card reaches the caller.
		writer.writeMatrixCard(creation, cards);
		return creation.getMatrixCard();
	}
}
