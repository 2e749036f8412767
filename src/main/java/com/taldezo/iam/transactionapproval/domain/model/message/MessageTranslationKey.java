/*
 * A record wrapping a single message translation key string.
 */
package com.taldezo.iam.transactionapproval.domain.model.message;

public record MessageTranslationKey(String messageTranslationKey)
{

}
