/*
 * Maps flat token indices to column-letter/row-number challenge coordinates, and renders a token
 * list by logging its identification and token values as one info line. Nothing is written to the
 * output stream passed to renderTokenList.
 */
package com.taldezo.iam.core.misc.impl.renderer;

import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.tanserver.core.ChallengeCoordinate;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.io.OutputStream;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Dummy token list renderer that just writes the contents of the token list in text form to the log.
 *
 */
@Plugin(description = "Dummy token list renderer that just outputs the token list to the log.")
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
public class DummyTokenListRenderer implements TokenListRenderer {
	private final static ELogger LOG = ELoggerFactory.getLogger(DummyTokenListRenderer.class);

	/**
	 * Divisor for both the column and row calculation, so it must be at least 1; it fixes how many
	 * consecutive indices share one row.
	 */
	@IntegerProperty(
			description = "Specifies the number of tokens per row.<br/>"
					+ "This is needed to be able to translate internal token indices to a challenge coordinate pair.",
			optional = true,
			minValue = 1, exampleValues = {4, 7, 10},
			defaultValue = 10)
	private Integer tokensPerRow;

	@Override
	public ChallengeCoordinate getChallengeCoordinateFromIndexPosition(int indexPosition) throws TokenRendererException {
		// A negative index would give a negative remainder and quotient below, so it is rejected
		// up front with a checked exception.
		if (indexPosition < 0) {
			throw new TokenRendererException("illegal index position: " + indexPosition);
		}
		// With tokensPerRow 10, index 23 gives colIndex 3 and rowIndex 2, so the coordinate is the
		// standard letter for column 3 with row "3".
		int colIndex = indexPosition % tokensPerRow;
		int rowIndex = indexPosition / tokensPerRow;
		// The column becomes the letter identifier and the zero-based row becomes a one-based row
		// number string.
		return new ChallengeCoordinate(ChallengeCoordinate.getStandardLetterIdentifier(colIndex),
				Integer.toString(rowIndex + 1));
	}

	@Override
	public void renderTokenList(PlainTokenList tokenList, TokenUserStructure struct, String language,
			Map<String, Object> parameters, OutputStream os) throws TokenRendererException {
		StringBuilder res = new StringBuilder();
		res.append("Token list rendered by DummyTokenListRenderer ");
		res.append("ID = ").append(tokenList.getIdentification());
		res.append("Tokens: ");
		// Every token, including the last, is followed by ", ".
		for (int i = 0; i < tokenList.getNumberOfTokens(); i++) {
			res.append(tokenList.getToken(i).getValue()).append(", ");
		}
		LOG.info(res);

	}

}
