/*
 * Manages a user's OATH OTP credential, which is kept as a `CredentialBean` by the persister in
 * `OathOtpSettings`. The bean's current string data is decoded into `OtpCredBeanData`, which holds
 * the encrypted shared secret and the counter. The settings password is used both to encrypt and
 * to decrypt the secret. `createToken` combines the steps: it refuses if a non-blank secret
 * exists, writes a new secret back to the persister, then builds the token from the same bean. A
 * missing credential becomes `EntityNotFoundException`. Persistence, encryption and decoding
 * errors become `FailureException`.
 */
package com.taldezo.iam.common.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
public class CommonOathOtpTokenServiceImpl {

	private final OathOtpSettings oathOtpSettings;

	private final SigningLogger signingLogger;

	@Inject
	public CommonOathOtpTokenServiceImpl(OathOtpSettings oathOtpSettings, SigningLogger signingLogger) {
		this.oathOtpSettings = oathOtpSettings;
		this.signingLogger = signingLogger;
	}

	public OathOtpToken createToken(UserId userId) throws ViolationException {
		// don't allow creating a new token if one is already assigned
		CredentialBean credBean = getCredentialBean(userId);
		if (hasSecret(credBean)) {
			signingLogger.log("Cannot create OATH OTP token for user \"%s\" because this user already has one", userId);
			throw new ViolationException("cannot create OATH OTP token for user \"%s\" because this user already has one");
		}

		// This step changes `credBean` in place. The decryption and counter reads that follow
		// therefore decode the newly written data.
		provideNewSharedSecret(userId, credBean);
		signingLogger.log("Created OATH OTP token for user \"%s\"", userId);
		// `getOrganizationLabel` reads the credential from the persister a second time. The
		// `.get()` call relies on `provideNewSharedSecret` having just set the data.
		return OathOtpToken.of(
				userId.getValue(),
				getDecryptedSharedSecret(credBean),
				getOrganizationLabel(userId).orElse(null),
				getCredBeanData(credBean).get().getCounter(),
				oathOtpSettings().isTimeBased());

	}

	public CredentialBean getCredentialBean(UserId userId) {
		try {
			// `NotFoundException` is caught first, so a missing credential becomes
			// `EntityNotFoundException`. Any other persister error becomes `FailureException`.
			return oathOtpSettings().getCredentialPersister().getPersistentCredentialByUsername(userId.getValue());
		} catch (NotFoundException e) {
			throw new EntityNotFoundException(e);
		} catch (PersisterException e) {
			throw new FailureException("Error reading credential data: " + e.getMessage(), e);
		}
	}

	/**
	 * A null bean, a bean with no current data, or a blank or whitespace-only secret all count as
	 * having no secret.
	 */
	public boolean hasSecret(CredentialBean credBean) {
		Optional<OtpCredBeanData> beanData = getCredBeanData(credBean);
		return beanData.isPresent() && StringUtils.isNotBlank(beanData.get().getSharedSecret());
	}

	public OathOtpSettings oathOtpSettings() {
		return oathOtpSettings;
	}

	private void provideNewSharedSecret(UserId userId, CredentialBean credBean) {
		Optional<OtpCredBeanData> beanData = getCredBeanData(credBean);
		try {
			if (beanData.isPresent()) {
				// Existing data keeps its other fields, such as the counter, and only its secret
				// is replaced. Without data, a new `OtpCredBeanData` is built from the password.
				beanData.get().setNewSharedSecret(oathOtpSettings().getPassword());
			} else {
				beanData = Optional.of(new OtpCredBeanData(oathOtpSettings().getPassword()));

			}
		} catch (EncryptionException e) {
			throw new FailureException("Cannot encrypt OATH OTP credential data: " + e.getMessage(), e);
		}
		// The data is serialised into the bean's current entry, and then the whole bean is
		// persisted.
		credBean.getInitializedCurrent().setData(beanData.get().serialize());
		makeCredentialPersistent(userId, credBean);
		signingLogger.log("Saved new shared secret for OATH OTP token for user \"%s\"", userId);
	}

	/**
	 * Returns empty when the bean holds no data. Otherwise the result is whatever
	 * `decryptSharedSecret` yields, and a decryption failure becomes `FailureException`.
	 */
	public Optional<byte[]> getDecryptedSharedSecret(CredentialBean credBean) {
		Optional<OtpCredBeanData> beanData = getCredBeanData(credBean);
		if (beanData.isPresent()) {
			try {
				return beanData.get().decryptSharedSecret(oathOtpSettings().getPassword());
			} catch (DecryptionException e) {
				throw new FailureException("Cannot decode OATH OTP credential data: " + e.getMessage(), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Each call deserialises afresh. Changes made to the returned object reach the bean only after
	 * they are serialised back and set on it.
	 */
	public Optional<OtpCredBeanData> getCredBeanData(CredentialBean credBean) {
		if (credBean != null && credBean.hasCurrentData()) {
			try {
				return Optional.of(OtpCredBeanData.deserialize(credBean.getCurrent().getStringData()));
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				throw new FailureException("Cannot decode OATH OTP credential data: " + e.getMessage(), e);
			}
		}
		return Optional.empty();
	}

	public Optional<String> getOrganizationLabel(UserId userId) {
		String label = oathOtpSettings().getOrganizationLabel(getCredentialBean(userId));
		// A null label from the settings becomes an empty `Optional`.
		return label != null ? Optional.of(label) : Optional.empty();
	}

	private void makeCredentialPersistent(UserId userId, CredentialBean credBean) {
		// A null bean fails before the persister is called.
		Preconditions.checkNotNull(credBean, "credential null");
		try {
			oathOtpSettings().getCredentialPersister().makeCredentialPersistent(userId.getValue(), credBean);
		} catch (PersisterException e) {
			throw new FailureException("Error storing credential for user \"" + userId + "\": " + e.getMessage(), e);
		}
	}

	public void updateChallenge(UserId userId, UnaryOperator<OtpCredBeanData> update) {
		// The method is a no-op unless the "synchronize increase counter button" setting is on.
		if (!oathOtpSettings().isSynchronizeIncreaseCounterButton()) {
			return;
		}
		CredentialBean credentialBean = getCredentialBean(userId);
		Optional<OtpCredBeanData> beanDataOptional = getCredBeanData(credentialBean);

		// There is no existing OTP data to update here, so a missing credential payload is treated
		// as a failure.
		if (beanDataOptional.isEmpty()) {
			throw new FailureException("Could not persist new challenge.");
		}

		OtpCredBeanData beanData = beanDataOptional.get();
		// The value returned by `update`, not the original object, is serialised and stored, so
		// the function must return the updated data.
		beanData = update.apply(beanData);
		credentialBean.getInitializedCurrent().setData(beanData.serialize());
		makeCredentialPersistent(userId, credentialBean);
		// The logged value is the counter of the data that was just stored.
		signingLogger.log("Saved new OATH OTP challenge for user \"%s\": %s.", userId, beanData.getCounter());
	}

}
