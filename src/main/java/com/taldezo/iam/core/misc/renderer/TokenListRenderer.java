package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.ChallengeCoordinate;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;

import java.io.OutputStream;
import java.util.Map;

/**
 * Interface for rendering tokens.
 */
public interface TokenListRenderer
{
	/**
	 * Key for the parameter map containing the date as String.
	 */
	public static final String PARAM_DATE_STRING = "DateString";

	/**
	 * Key for the parameter map containing list id as String.
	 */
	public static final String PARAM_LIST_ID = "ListId";

	/**
	 * Key for the parameter map containing expiration date as String.
	 */
	public static final String PARAM_EXPIRATION_DATE_STRING = "ExpirationDate";

	/**
	 * Key for the parameter map containing the expiration date object.
	 */
	public static final String PARAM_EXPIRATION_DATE_OBJECT = "ExpirationDateObject";

	/**
	 * Render a token list onto an output stream for a particular user.
	 *
	 * @param tokenList The token list
	 * @param userBean  The user for whom the token list is to be created
	 * @param language  Language specified
	 * @param data      Map of the parameters holding the user attributes
	 * @param os        The OutputStream for the produced file
	 * @throws TokenRendererException If any error occurs on the rendering and output of the token list
	 */
	public void renderTokenList(PlainTokenList tokenList, TokenUserStructure userBean, String language,
			Map<String, Object> data, OutputStream os)
			throws TokenRendererException;

	/**
	 * Calculates a challenge coordinate which is displayed in the generated token list form on the given position specified by
	 * indexPosition.
	 *
	 * @param indexPosition The position to calculate the challenge coordinate for, as an index within the token list.
	 * @return The plain token list coordinate drawn on the specified indexPosition in the token list.
	 * @throws TokenRendererException If there is an inconsistency in list data and rendering of the token list
	 */
	public ChallengeCoordinate getChallengeCoordinateFromIndexPosition(int indexPosition) throws TokenRendererException;

}
