/*
 * Looks up a value for a template variable name. It tries the flow's message attributes first,
 * then the current user's context data, and finally the built-in variable Now, which yields the
 * current date. String results from the first two sources pass through the injected encoder; other
 * objects are returned unchanged.
 */
package com.taldezo.iam.transactionapproval.domain.model.message;

import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

public class MessageDataProvider
{
	private static final String NOW_VARIABLE = "Now";
	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<Optional<TransactionApprovalMessageAttributes>> messageAttributes;
	private final Provider<MessageValueEncoder> valueEncoder;

	@Inject
	public MessageDataProvider(Provider<UserPrincipal> userPrincipal,
							 Provider<Optional<TransactionApprovalMessageAttributes>> messageAttributes,
							 Provider<MessageValueEncoder> valueEncoder)
	{
		this.userPrincipal = userPrincipal;
		this.messageAttributes = messageAttributes;
		this.valueEncoder = valueEncoder;
	}

	public Optional<Object> getValueForKey(String key)
	{
		Objects.requireNonNull(key);

		// The order sets precedence: for example, a message attribute named Now hides both the
		// user's context data and the current date.
		Optional<Object> candidate = findValueInMessageAttributes(key);
		if (candidate.isPresent())
		{
			return candidate.map(this::encode);
		}
		candidate = findValueInContextData(key);
		if (candidate.isPresent())
		{
			return candidate.map(this::encode);
		}
		// The Now date skips encode, so callers receive a java.util.Date object.
		return tryResolveNow(key);
	}

	private Object encode(Object value)
	{
		if (value instanceof String)
		{
			return this.valueEncoder.get().encode((String) value);
		}
		else
		{
			return value;
		}
	}

	private Optional<Object> findValueInMessageAttributes(
		String key)
	{
		// An empty Optional from the provider means the flow holds no message attributes, which
		// counts as no match.
		if (!messageAttributes.get().isPresent())
		{
			return Optional.empty();
		}
		return Optional.ofNullable(messageAttributes.get().get().getAttributes().get(key));
	}

	private Optional<Object> findValueInContextData(String key)
	{
		return Optional.ofNullable(userPrincipal.get().user().getContextDataValue(key));
	}

	private Optional<Object> tryResolveNow(String key)
	{
		// CS makes the match case-sensitive, so "now" resolves to empty.
		if (Strings.CS.equals(key, NOW_VARIABLE))
		{
			return Optional.of(new Date());
		}
		return Optional.empty();
	}

}
