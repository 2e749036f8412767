/*
 * Adapts a stored user bean to the credential interface used by the token generator. Reads
 * delegate directly to the bean, and mutators change only the in-memory bean. store writes the
 * bean back through the persister, so callers must call store after setSecret or resetOrder for
 * those changes to persist.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import java.util.Date;
import java.util.Map;

/**
 * Implementation of {@link UserCredentialBean} based on a {@link AuthUserBean} implementation.
 */
public final class UserBeanBasedUserCredentialBean implements UserCredentialBean
{
	/**
	 * Held for the adapter's lifetime; every getter and mutator works on this one instance.
	 */
	private final AuthUserBean userBean;

	private final UserPersister userPersister;

	/**
	 * Constructor.
	 *
	 * @param userBean      The user bean
	 * @param userPersister User persister
	 */
	public UserBeanBasedUserCredentialBean(AuthUserBean userBean, UserPersister userPersister)
	{
		this.userPersister = userPersister;
		this.userBean = userBean;
	}

	@Override
	public void setSecret(final String newSecret, final PasswordHash hashFunction, long now)
	{
		userBean.setPassword(newSecret, hashFunction);
		userBean.setPasswordChangeForced(true);
		// Generation and delivery dates are both built from the same now value, so they record the
		// same instant; for example, now = 1000 gives two dates one second after the epoch.
		userBean.setPasswordGenerationDate(new Date(now));
		userBean.setPasswordDeliveryDate(new Date(now));
	}

	@Override
	public boolean isInvalid()
	{
		// Inverts the bean's validity, so a user whose validity reports valid yields false.
		return !userBean.getUserValidity().isValid();
	}

	@Override
	public String getUsername()
	{
		return userBean.getName();
	}

	@Override
	public Date[] getOtherCredentialsDeliveryDates()
	{
		return userBean.getOtherCredentialsDeliveryDates();
	}

	@Override
	public boolean getOrderFlag()
	{
		return userBean.getOrderPasswordFlag();
	}

	@Override
	public String getOrderUser()
	{
		return userBean.getPasswordOrderUser();
	}

	@Override
	public Date getOrderDate()
	{
		return userBean.getPasswordOrderDate();
	}

	@Override
	public Map<String, Object> getContextDataContainer()
	{
		return userBean.getContextData();
	}

	@Override
	public void resetOrder()
	{
		userBean.resetPasswordOrder();
	}

	@Override
	public void store() throws NotFoundException, NotUniqueException, PersisterException
	{
		// Persists the bean with all changes made through this adapter; persister exceptions
		// propagate unchanged.
		userPersister.makeUserPersistent(userBean);
	}
}
