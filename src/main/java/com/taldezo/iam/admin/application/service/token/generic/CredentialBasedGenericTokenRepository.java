/*
 * Stores a user's generic tokens in one persisted credential bean, which is looked up by username
 * and has two slots: current and next. Reads load the bean through the persister and map each
 * filled slot to a token with the converter. Token ids are the username plus a suffix. Writes load
 * the bean, change a slot or bean-wide fields, persist the whole bean, and usually re-read the
 * token through getToken. The active flag and the context data are written to the bean itself, not
 * to a slot. The next slot takes part only when next support is enabled.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.ActivationLetterOrderStatus;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.google.common.base.Preconditions;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps generic tokens to the credentials of a user.
 * To make the distinction between different credentials of the same user they
 * get an id assigned, the username followed by
 * <ul>
 * <li>-current for current credentials</li>
 * <li>-next for next credentials</li>
 * </ul>
 */
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CredentialBasedGenericTokenRepository implements GenericTokenRepository {

	/**
	 * When false, the next slot is never listed or filled, and looking up a next id throws
	 * ServiceConfigurationException.
	 */
	boolean supportNextCredential;
	/**
	 * When true, deleting the current token moves the next credential into the current slot and
	 * empties next.
	 */
	boolean useNextAsCurrentOnDeletion;
	CredentialPersister credentialPersister;
	CurrentAdministrator administrator;
	/**
	 * Converts between stored CredentialData slots and GenericToken objects, in both directions.
	 */
	CredentialBasedGenericTokenConverter mapper;

	@Override
	public GenericToken newToken() {
		// The built token has no id, which addToken requires before it picks a slot.
		return GenericToken.builder().mappedAttributes(defaultAttributes()).tokenDataKey("data").build();
	}

	/**
	 * A fresh map is built on each call, so the generation date is the moment newToken is called.
	 */
	private Map<String, Object> defaultAttributes() {
		Map<String, Object> map = new HashMap<>();
		map.put("generationDate", new Date());
		map.put("active", true);
		map.put("encoding", CredentialBean.CredentialDataEncoding.STRING.name());
		return map;
	}

	@Override
	public Optional<GenericToken> findToken(String tokenId, UserId userId) {
		// This check runs before the bean is loaded, so a next id fails with a configuration error
		// even for a user without credentials.
		checkNextSupported(tokenId);
		List<GenericToken> tokens = getTokens(userId);
		// The id is matched against the at most two tokens that getTokens builds.
		return tokens.stream().filter(token -> token.getTokenId().equals(tokenId)).findAny();
	}

	@Override
	public GenericToken getToken(String tokenId, UserId userId) {
		return findToken(tokenId, userId).orElseThrow(() -> new EntityNotFoundException(String.format("Token with id %s not found.", tokenId)));
	}

	@Override
	public List<GenericToken> getTokens(UserId userId) {
		List<GenericToken> tokens = new ArrayList<>();
		Optional<CredentialBean> credentialBean = findCredentialBean(userId);
		// A missing bean, or one not available for administration, gives an empty list rather than
		// an error. findToken then returns empty and getToken throws EntityNotFoundException.
		if (credentialBean.isEmpty() || !credentialBean.get().isAvailableForAdministration()) {
			return Collections.emptyList();
		}

		CredentialData current = credentialBean.get().getCurrent();
		CredentialData next = credentialBean.get().getNext();
		if (current != null) {
			// For example, user "alice" gets the ids "alice-current" and "alice-next".
			tokens.add(mapper.mapToToken(current, credentialBean.get(), userId.getValue(), CredentialTokens.currentId(userId.getValue())));
		}
		// A next slot whose data is null stays hidden, so hasNext reports false and addToken may
		// overwrite it.
		if (next != null && supportNextCredential && CredentialTokens.isNextVisible(next)) {
			tokens.add(mapper.mapToToken(next, credentialBean.get(), userId.getValue(), CredentialTokens.nextId(userId.getValue())));
		}
		return tokens;
	}

	@Override
	public void deleteToken(String tokenId, UserId userId) {
		// Throws EntityNotFoundException for an unknown id, and the configuration error for a next
		// id when next support is off.
		assertTokenExists(tokenId, userId);
		CredentialBean credentialBean = getCredentialBean(userId);
		// Any id ending in "-next" clears the next slot; every other existing id is the current
		// one.
		if (CredentialTokens.isNextId(tokenId)) {
			credentialBean.setNext(null);
		} else {
			// If promotion is off, a stored next credential stays beside an empty current slot.
			credentialBean.setCurrent(null);
			if (useNextAsCurrentOnDeletion) {
				credentialBean.setCurrent(credentialBean.getNext());
				credentialBean.setNext(null);
			}
		}
		updateCredentialBean(userId, credentialBean);
	}

	@Override
	public void enableToken(String tokenId, UserId userId) {
		GenericToken token = getToken(tokenId, userId);
		// Goes through updateToken, so the bean's active field is set and the slot data is
		// rewritten from the token.
		token.putAttribute("active", true);
		updateToken(token, userId);
	}

	@Override
	public void disableToken(String tokenId, UserId userId) {
		GenericToken token = getToken(tokenId, userId);
		token.putAttribute("active", false);
		updateToken(token, userId);
	}

	@Override
	public GenericToken addToken(GenericToken token, UserId userId) {
		// The id comes from the chosen slot, so a preset id is rejected.
		Preconditions.checkArgument(token.getTokenId() == null, "Token id must be null.");
		CredentialBean credentialBean = getCredentialBean(userId);
		// These bean-wide fields are saved only when a slot is written, so a limit exception
		// leaves the store unchanged. Here the context data replaces the stored map, whereas
		// updateToken merges it.
		credentialBean.setActive(token.getAttributeOrDefault("active", false));
		credentialBean.setContextDataContainer((Map<String, Object>) token.getAttribute("contextData"));
		// No current token fills the current slot. With a current token and next support on, an
		// empty next slot is filled; otherwise TokenCountLimitException is thrown. hasCurrent and
		// hasNext each reload the bean.
		if (hasCurrent(userId)) {
			if (supportNextCredential) {
				if (hasNext(userId)) {
					throw new TokenCountLimitException();
				}
				credentialBean.setNext(mapper.mapToCredentialData(token));
				updateCredentialBean(userId, credentialBean);
				return getToken(CredentialTokens.nextId(userId.getValue()), userId);
			} else {
				throw new TokenCountLimitException();
			}
		}
		credentialBean.setCurrent(mapper.mapToCredentialData(token));
		updateCredentialBean(userId, credentialBean);
		// If the bean is not available for administration, this re-read throws
		// EntityNotFoundException after the write has been persisted.
		return getToken(CredentialTokens.currentId(userId.getValue()), userId);
	}

	@Override
	public ActivationLetterOrderStatus getActivationLetterOrderStatus(UserId userId) {
		CredentialBean credentialBean = getCredentialBean(userId);
		return ActivationLetterOrderStatus
				.builder()
				.ordered(credentialBean.getOrderCredentialFlag())
				.orderDate(Optional.ofNullable(credentialBean.getCredentialOrderDate()))
				.orderedBy(Optional.ofNullable(credentialBean.getCredentialOrderUser()))
				.build();
	}

	@Override
	public void orderNewActivationLetter(UserId userId) {
		CredentialBean credentialBean = getCredentialBean(userId);
		// Records the flag, the current time and the acting administrator's name, replacing any
		// earlier order.
		credentialBean.setOrderCredentialFlag(true);
		credentialBean.setCredentialOrderDate(new Date());
		credentialBean.setCredentialOrderUser(administrator.getName());
		updateCredentialBean(userId, credentialBean);
	}

	@Override
	public void cancelActivationLetterOrder(UserId userId) {
		CredentialBean credentialBean = getCredentialBean(userId);
		credentialBean.resetCredentialOrder();
		updateCredentialBean(userId, credentialBean);
	}

	@Override
	public GenericToken updateToken(GenericToken token, UserId userId) {
		assertTokenExists(token.getTokenId(), userId);
		CredentialBean credentialBean = getCredentialBean(userId);
		// A token without the "active" attribute is saved as inactive.
		credentialBean.setActive(token.getAttributeOrDefault("active", false));
		// New context entries override stored keys, and stored keys missing from the token are
		// kept. For example, stored {a:1, b:2} and token {b:3} give {a:1, b:3}.
		mergeContextData(token, credentialBean);
		CredentialData credentialData = mapper.mapToCredentialData(token);
		// Ids ending in "-current" write the current slot; any other id writes the next slot.
		if (CredentialTokens.isCurrentId(token.getTokenId())) {
			credentialBean.setCurrent(credentialData);
		} else {
			credentialBean.setNext(credentialData);
		}
		updateCredentialBean(userId, credentialBean);
		return getToken(token.getTokenId(), userId);
	}

	private void mergeContextData(GenericToken token, CredentialBean credentialBean) {
		// Copying keeps the loaded map from being changed in place. A null stored container makes
		// this constructor throw NullPointerException.
		Map<String, Object> contextData = new HashMap<>(credentialBean.getContextDataContainer());
		Map<String, Object> newContextData = (Map<String, Object>) token.getAttribute("contextData");
		contextData.putAll(newContextData == null ? Collections.emptyMap() : newContextData);
		credentialBean.setContextDataContainer(contextData);
	}

	private void checkNextSupported(String tokenId) {
		if (CredentialTokens.isNextId(tokenId) && !supportNextCredential) {
			nextNotSupported();
		}
	}

	private void nextNotSupported() {
		throw new ServiceConfigurationException("Usage of 'next' credential is disabled in configuration.");
	}

	private Optional<CredentialBean> findCredentialBean(UserId userId) {
		CredentialBean credentialBean;
		try {
			// NotFoundException means the user has no bean; other persister failures are wrapped
			// in the unchecked FailureException.
			credentialBean = credentialPersister.getPersistentCredentialByUsername(userId.getValue());
		} catch (NotFoundException e) {
			return Optional.empty();
		} catch (PersisterException e) {
			throw new FailureException(e);
		}
		return Optional.of(credentialBean);
	}

	private CredentialBean getCredentialBean(UserId userId) {
		return findCredentialBean(userId).orElseThrow(() -> new EntityNotFoundException(String.format("No credential bean found for %s.", userId)));
	}

	private void updateCredentialBean(UserId userId, CredentialBean credentialBean) {
		try {
			// Persists the whole bean under the username, so slot and flag changes made on the
			// loaded copy are written together.
			credentialPersister.makeCredentialPersistent(userId.getValue(), credentialBean);
		} catch (PersisterException e) {
			throw new FailureException(e);
		}
	}

	private void assertTokenExists(String tokenId, UserId userId) {
		// The result is discarded; only the thrown exception matters.
		getToken(tokenId, userId);
	}

	private boolean hasCurrent(UserId userId) {
		return findToken(CredentialTokens.currentId(userId.getValue()), userId).isPresent();
	}

	private boolean hasNext(UserId userId) {
		return findToken(CredentialTokens.nextId(userId.getValue()), userId).isPresent();
	}

}
