package com.taldezo.iam.admin.domain.model.token.matrixcard.generator;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;

/*
 * Writes a created matrix card
 */
public interface MatrixCardWriter {
	
	/*
	 * Write the created matrix card for the given matrix cards
	 */
	void writeMatrixCard(MatrixCardCreator.MatrixCardCreation matrixCardCreation, MatrixCards matrixCards);
}
