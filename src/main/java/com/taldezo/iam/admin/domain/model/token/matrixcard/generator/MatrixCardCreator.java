package com.taldezo.iam.admin.domain.model.token.matrixcard.generator;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.persistence.MatrixCardPersistenceConverter;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TokenListGenerator;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

/*
 * Creates matrix cards from newly generated token lists
 */
public class MatrixCardCreator {

	@Data
	@Builder
	@AllArgsConstructor
	public static final class MatrixCardCreatorSettings {
		/*
		 * The alphabet from which the tokens are generated 
		 */
		private final TokenType.Alphabet tokenAlphabet;
		/*
		 * Length of single token 
		 */
		private final int tokenLength;
		/*
		 * Number of tokens in a list 
		 */
		private final int tokensPerList;
		private final PasswordHash hashFunction;
	}

	@AllArgsConstructor
	@Getter
	public static class MatrixCardCreation {
		private MatrixCard matrixCard;
		private PlainTokenList plainToken;
	}

	private MatrixCardCreatorSettings settings;
	/*
	 * Converter of hashed token lists to matrix cards
	 */
	private Provider<MatrixCardPersistenceConverter> converter;

	@Inject
	@Builder
	public MatrixCardCreator(MatrixCardCreatorSettings settings, Provider<MatrixCardPersistenceConverter> converter) {
		super();
		this.settings = settings;
		this.converter = converter;
	}

	/*
	 * Generate a new token list, turn that into a matrix card and return both  
	 */
	public MatrixCardCreation createMatrixCard() {
		// The plain list is kept because the matrix card is built only from its hashed form. This
		// is the only place the plain tokens can be read afterwards.
		PlainTokenList plainToken = generator().generatePlainTokenList();
		HashedTokenList hashedToken = hash(plainToken);
		// A converter is fetched from the provider on every call rather than held once.
		MatrixCard matrixCard = converter.get().toMatrixCard(hashedToken).get();
		return new MatrixCardCreation(matrixCard, plainToken);
	}

	private HashedTokenList hash(PlainTokenList plainToken) {
		return new TokenListHasher(settings.hashFunction).hashList(plainToken);
	}

	/**
	 * A fresh generator is built on each call from the settings: list size, alphabet looked up by
	 * name, and token length.
	 */
	private TokenListGenerator generator() {
		return new TokenListGenerator(settings.tokensPerList, TokenType.getFromName(settings.tokenAlphabet),
				settings.tokenLength);
	}
}
