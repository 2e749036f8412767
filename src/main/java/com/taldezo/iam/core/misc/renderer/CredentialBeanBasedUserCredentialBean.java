/*
 * Adapts a CredentialBean and a CredentialPersister to the UserCredentialBean interface for one
 * fixed username. Most getters pass straight through to the wrapped bean. setSecret hashes a new
 * secret into the bean's current credential data and stamps its dates, and store then hands the
 * whole bean to the persister under the username, so changes made by setSecret reach storage only
 * once store is called.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * Specialized implementation based on CredentialBean.
 */
public class CredentialBeanBasedUserCredentialBean implements UserCredentialBean {

	private final CredentialBean userBean;
	/**
	 * Decides whether the hash is kept as the raw byte array or as a string decoded from those
	 * bytes as UTF-8.
	 */
	private final boolean hashValueIsBinary;
	private final CredentialPersister credentialPersister;
	private final String username;

	public CredentialBeanBasedUserCredentialBean(final String username, final CredentialBean userBean, final CredentialPersister credentialPersister, final boolean hashValueIsBinary) {
		this.username = username;
		this.credentialPersister = credentialPersister;
		this.userBean = userBean;
		this.hashValueIsBinary = hashValueIsBinary;
	}

	@Override
	public void setSecret(final String newSecret, final PasswordHash hashFunction, final long now) {
		// The hash and both dates are written onto the credential object the bean returns here;
		// nothing is persisted until store.
		final CredentialData credData = userBean.getInitializedCurrent();
		final byte[] hash = hashFunction.getPasswordHash(newSecret);
		if (hashValueIsBinary) {
			credData.setData(hash);
		}
		else {
			credData.setData(new String(hash, StandardCharsets.UTF_8));
		}
		// Generation and delivery date get the same instant built from the caller's millisecond
		// timestamp, e.g. now = 0 gives the epoch for both.
		credData.setGenerationDate(new Date(now));
		credData.setDeliveryDate(new Date(now));
	}

	@Override
	public boolean isInvalid() {
		// A credential counts as invalid exactly when the bean reports it as not active.
		return !userBean.isActive();
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public Date[] getOtherCredentialsDeliveryDates() {
		return userBean.getOtherCredentialsDeliveryDates();
	}

	@Override
	public boolean getOrderFlag() {
		return userBean.getOrderCredentialFlag();
	}

	@Override
	public String getOrderUser() {
		return userBean.getCredentialOrderUser();
	}

	@Override
	public Date getOrderDate() {
		return userBean.getCredentialOrderDate();
	}

	@Override
	public Map<String, Object> getContextDataContainer() {
		return userBean.getContextDataContainer();
	}

	@Override
	public void resetOrder() {
		userBean.resetCredentialOrder();
	}

	@Override
	public void store() throws NotFoundException, NotUniqueException, PersisterException {
		// Persists the whole bean, including any secret set earlier, keyed by the username given
		// at construction; persister failures propagate as the declared exceptions.
		credentialPersister.makeCredentialPersistent(username, userBean);
	}
}
