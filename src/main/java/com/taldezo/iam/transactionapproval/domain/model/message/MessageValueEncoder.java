/*
 * Transforms each string value that MessageDataProvider returns for a message variable.
 */
package com.taldezo.iam.transactionapproval.domain.model.message;

public interface MessageValueEncoder
{
	String encode(String input);
}
