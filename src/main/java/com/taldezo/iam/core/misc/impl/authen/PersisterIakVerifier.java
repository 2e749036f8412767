/*
 * Verifies an initial activation key by reading the user's stored credential through the
 * CredentialPersister and testing the given key against its current data with the configured
 * PasswordHash. checkIakInternal does the lookup and comparison for both checkIak and
 * checkIakNonDestructive. Only on CORRECT does checkIak load the credential again, clear its
 * current data, reset the credential order and write it back. deleteIak does the same clearing
 * without any check. Persister failures are rethrown as IakException with the user name in the
 * message.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.IakException;
import com.taldezo.iam.core.misc.authen.IakVerifier;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Persister IAK Verifier", description = "An IAK (initial activation key) verifier based on a password hash function and a credential persister." +
        "<p>This plugin uses a CredentialPersister plugin to read a hash value of the IAK. The hash value is checked using the configured hash function.</p>" +
        "<p>If the IAK is successfully verified, the hash value is cleared (null value set).</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PersisterIakVerifier implements IakVerifier {

	private static final ELogger LOG = ELoggerFactory.getLogger(PersisterIakVerifier.class);

	@PluginProperty(description = "The credential persister plugin used to verify (and invalidate) the IAK.", optional = false)
	private CredentialPersister credentialPersister;

	@PluginProperty(description = "The password hash function used for verification of the IAK." +
			"<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, " +
			"produce binary output. If one of these is used, make sure the persistence layer supports binary data " +
			"in the hash field and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) " +
			"are configured to treat hash values as binary values.<br/>" +
			"In case the persistence layer expects a string, encode the password hash by wrapping it with an encoder. " +
			"To achieve this, use the Password Hash Configuration plugin and specify the hash function " +
			"(such as Scrypt Password Hash) together with the desired encoder. We recommend using the Base64 Password Hash Encoder.</p>",
			optional = false)
	private PasswordHash hashFunction;

	@Override
	public boolean isIakAvailable(String username) throws IakException {
		try {
			CredentialBean bean = credentialPersister.getPersistentCredentialByUsername(username);
			return hasIakBytes(bean.getCurrent());
		} catch (PersisterException | IllegalStateException e) {
			throw new IakException("Could not read IAK of user \"" + username + "\": " + e.getMessage(), e);
		}
	}

	@Override
	public CheckResult checkIak(String username, String iak) throws IakException {
		CheckResult result = checkIakInternal(username, iak);
		// Only a correct key is used up; INCORRECT_RETRY_POSSIBLE and NO_CODE_FOR_USER leave the
		// stored data untouched, so the user can try again.
		if (result == CheckResult.CORRECT) {
			try {
				// verification was successful: any known IAK is invalidated
				CredentialBean bean = credentialPersister.getPersistentCredentialByUsername(username);
				deleteIakData(bean);
				// Writing back the changed bean is what invalidates the key. If this fails,
				// IakException is thrown even though the key matched.
				credentialPersister.makeCredentialPersistent(username, bean);
			} catch (PersisterException e) {
				throw new IakException("Could not delete IAK of user \"" + username + "\" after successful verification", e);
			}
		}
		return result;
	}

	/**
	 * Clears the current data when there is any and always resets the order, so a bean with no
	 * current data is still changed by the reset.
	 */
	private void deleteIakData(CredentialBean bean) {
		CredentialData current = bean.getCurrent();
		if (current != null) {
			current.deleteData();
		}
		bean.resetCredentialOrder();
	}

	@Override
	public CheckResult checkIakNonDestructive(String username, String iak) throws IakException {
		return checkIakInternal(username, iak);
	}

	/**
	 * True only when current data exists and the field that matches its encoding is non-null; with
	 * STRING encoding the binary field is ignored, and the other way round.
	 */
	private boolean hasIakBytes(CredentialData data) {
		if (data == null) {
			return false;
		}
		if (data.getEncoding() == CredentialBean.CredentialDataEncoding.STRING) {
			return data.getStringData() != null;
		} else {
			return data.getBinaryData() != null;
		}
	}

	private byte[] getIakHashBytesFromCredentialBean(CredentialData data) throws IllegalStateException {
		if (data.getEncoding() == CredentialBean.CredentialDataEncoding.STRING) {
			// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so a two-char stored
			// string gives back two hash bytes.
			return data.getStringData().getBytes(StandardCharsets.ISO_8859_1);
		} else {
			return data.getBinaryData();
		}
	}

	private CheckResult checkIakInternal(String username, String iak) throws IakException {
		try {
			CredentialBean bean = credentialPersister.getPersistentCredentialByUsername(username);
			// Missing data is a separate result rather than a wrong attempt, and it is logged only
			// at debug level.
			if (!hasIakBytes(bean.getCurrent())) {
				LOG.debug("Verifying IAK for user \"" + username + "\": iak hash from data base was NULL. IAK verification failed.");
				return CheckResult.NO_CODE_FOR_USER;
			}
			byte[] storedHashValue = getIakHashBytesFromCredentialBean(bean.getCurrent());
			// The hash function compares the plain key with the stored hash bytes, and its answer
			// alone decides between CORRECT and INCORRECT_RETRY_POSSIBLE.
			if (hashFunction.checkPasswordHash(iak, storedHashValue)) {
				return CheckResult.CORRECT;
			} else {
				return CheckResult.INCORRECT_RETRY_POSSIBLE;
			}
		} catch (PersisterException | IllegalStateException ex) {
			throw new IakException("Could not verify IAK of user \"" + username + "\": " + ex.getMessage(), ex);
		}
	}

	@Override
	public void deleteIak(String username) throws IakException {
		try {
			CredentialBean bean = credentialPersister.getPersistentCredentialByUsername(username);
			deleteIakData(bean);
			credentialPersister.makeCredentialPersistent(username, bean);
		} catch (PersisterException e) {
			throw new IakException("Could not delete IAK of user \"" + username + "\"", e);
		}
	}
}
