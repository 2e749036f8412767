/*
 * Constant attribute keys for simple approval messages: title, amount, currency and two labels.
 */
package com.taldezo.iam.transactionapproval.domain.model.flow;

public interface SimpleMessageAttributeNames
{
	String TITLE = "title";
	String AMOUNT = "amount";
	String CURRENCY = "currency";
	String AMOUNT_LABEL = "amountLabel";
	String TOKEN_LABEL = "tokenLabel";
}
