package com.taldezo.iam.security.util.crypto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.security.auth.x500.X500Principal;

/**
 * Static helpers for loading keystores and picking certificates and private keys from them. Every
 * loading failure is reported as a KeyStoreException that names the keystore and keeps the
 * original error as its cause.
 */
public final class KeyStoreUtils {
	public enum KeyStoreType {JKS, PKCS12, AUTO}

	/**
	 * These filters compare the key algorithm name case-insensitively. They are meant for the
	 * filter parameter of the getUnique... methods.
	 */
	public static final Predicate<X509Certificate> RSA_PUBLIC_KEY_CERTIFICATE_FILTER = cert -> "RSA".equalsIgnoreCase(cert.getPublicKey().getAlgorithm());
	public static final Predicate<X509Certificate> EC_PUBLIC_KEY_CERTIFICATE_FILTER = cert -> "EC".equalsIgnoreCase(cert.getPublicKey().getAlgorithm());
	public static final Predicate<PrivateKey> RSA_PRIVATE_KEY_FILTER = key -> "RSA".equalsIgnoreCase(key.getAlgorithm());
	public static final Predicate<PrivateKey> EC_PRIVATE_KEY_FILTER = key -> "EC".equalsIgnoreCase(key.getAlgorithm());

	private KeyStoreUtils() {
	}

	/**
	 * Creates a KeyStore from an existing keystore file
	 *
	 * @param keyStorePath     path of the keystore file
	 * @param keyStorePassword Optional password for the keystore (default is an empty string)
	 * @param keyStoreType     {@link java.security.KeyStore#getDefaultType()}
	 * @return created KeyStore
	 * @throws KeyStoreException if there is no such keystore instance for the given key store type, if the keystore is invalid or if the password is wrong
	 */
	public static KeyStore createKeyStoreFromFile(File keyStorePath, Optional<String> keyStorePassword, String keyStoreType) throws KeyStoreException {
		return loadKeyStore(keyStorePath, keyStorePassword, keyStoreType);
	}

	/**
	 * Creates a KeyStore from an existing keystore input stream
	 *
	 * @param keyStoreStream   input stream to the keystore file
	 * @param keyStoreName     name of the keystore (only used for exception messages)
	 * @param keyStorePassword Optional password for the keystore (default is an empty string)
	 * @param keyStoreType     {@link java.security.KeyStore#getDefaultType()}
	 * @return created KeyStore
	 * @throws KeyStoreException if there is no such keystore instance for the given key store type, if the keystore is invalid or if the password is wrong
	 */
	public static KeyStore createKeyStoreFromInputStream(InputStream keyStoreStream, String keyStoreName, Optional<String> keyStorePassword, String keyStoreType) throws KeyStoreException {
		return loadKeyStore(keyStoreStream, keyStoreName, keyStorePassword, keyStoreType);
	}

	/**
	 * Creates a KeyStore from an existing keystore file
	 *
	 * @param keyStorePath     path of the keystore file
	 * @param keyStorePassword Optional password for the keystore (default is an empty string)
	 * @param keyStoreType     {@link KeyStoreType}
	 * @return created KeyStore
	 * @throws KeyStoreException if there is no such keystore instance for the given key store type, if the keystore is invalid or if the password is wrong
	 */
	public static KeyStore createKeyStoreFromFile(File keyStorePath, Optional<String> keyStorePassword, KeyStoreType keyStoreType) throws KeyStoreException {
		// AUTO is not a real KeyStore type name, so it has to be resolved here. The other
		// constants are passed to KeyStore.getInstance by their enum name.
		if (keyStoreType == KeyStoreType.AUTO) {
			return autoLoadKeyStore(keyStorePath, keyStorePassword);
		} else {
			return loadKeyStore(keyStorePath, keyStorePassword, keyStoreType.name());
		}
	}

	/**
	 * Tries JKS first and then PKCS12. If both fail, the file name decides which error is thrown:
	 * a name ending in ".p12" or ".pfx" gives the PKCS12 error, and any other name gives the JKS
	 * error. The suffix check is case-sensitive, so "a.P12" reports the JKS error.
	 */
	private static KeyStore autoLoadKeyStore(File keyStorePath, Optional<String> keyStorePassword) throws KeyStoreException {
		Preconditions.checkNotNull(keyStorePath);

		try {
			// Each attempt opens and reads the file again.
			return loadKeyStore(keyStorePath, keyStorePassword, KeyStoreType.JKS.name());
		} catch (KeyStoreException jksException) {
			// try again with PKCS12 keystore type
			try {
				return loadKeyStore(keyStorePath, keyStorePassword, KeyStoreType.PKCS12.name());
			} catch (KeyStoreException pkcs12Exception) {
				// type of path already determined by file extension
				// re-throw the KeyStoreException, since we are certain about what type the keystore is
				if (keyStorePath.getName().endsWith(".p12") || keyStorePath.getName().endsWith(".pfx")) {
					throw pkcs12Exception;
				} else {
					throw jksException;
				}
			}
		}
	}

	private static KeyStore loadKeyStore(File keyStorePath, Optional<String> keyStorePassword, String keyStoreType) throws KeyStoreException {
		// Only the file name, not the full path, appears in error messages. The stream is closed
		// here.
		try (InputStream keyStoreStream = Files.newInputStream(keyStorePath.toPath())) {
			return loadKeyStore(keyStoreStream, keyStorePath.getName(), keyStorePassword, keyStoreType);
		} catch (IOException e) {
			throw new KeyStoreException("IO error loading keystore: \"" + keyStorePath.getName() + "\"", e);
		}
	}

	private static KeyStore loadKeyStore(InputStream keyStoreStream, String keyStoreName, Optional<String> keyStorePassword, String keyStoreType) throws KeyStoreException {
		try {
			// An unknown type name throws KeyStoreException here, so it is reported as "invalid
			// keystore".
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			loadKeyStoreInternal(keyStoreStream, keyStorePassword, keyStore);
			return keyStore;
		} catch (KeyStoreException e) {
			throw new KeyStoreException("invalid keystore: \"" + keyStoreName + "\"", e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException("algorithm missing for keystore: \"" + keyStoreName + "\"", e);
		} catch (CertificateException e) {
			throw new KeyStoreException("cannot load certificate for alias: \"" + keyStoreName + "\"", e);
		} catch (IOException e) {
			throw new KeyStoreException("IO error loading keystore: \"" + keyStoreName + "\"", e);
		}
	}


	private static void loadKeyStoreInternal(InputStream keyStoreStream, Optional<String> keyStorePassword, KeyStore keyStore) throws IOException, NoSuchAlgorithmException, CertificateException {
		// The whole stream is buffered so that the retry below can read the same bytes again. The
		// caller's stream is not closed here.
		byte[] keyStoreBytes = keyStoreStream.readAllBytes();
		try {
			keyStore.load(new ByteArrayInputStream(keyStoreBytes), keyStorePassword.orElse("").toCharArray());
		} catch (IOException | NoSuchAlgorithmException | CertificateException e) {
			// The retry happens only when no password was given. A supplied password that fails
			// rethrows the first error.
			if (!keyStorePassword.isEmpty()) {
				throw e;
			}
			
			// no password was given: retry loading with a null password
			keyStore.load(new ByteArrayInputStream(keyStoreBytes), null);
		}
	}

	/**
	 * Aliases with no certificate, or with a certificate that is not X.509, are skipped. Order
	 * follows the alias enumeration, and an empty keystore gives an empty list.
	 */
	public static List<X509Certificate> getAllX509Certificates(KeyStore keyStore) throws KeyStoreException {
		Preconditions.checkNotNull(keyStore);
		List<X509Certificate> certsFromKeyStore = Lists.newArrayList();
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			getX509Certificate(keyStore, aliases.nextElement()).ifPresent(certsFromKeyStore::add);
		}
		return certsFromKeyStore;
	}

	/**
	 * Gets the X509 certificate for the given keystore and alias
	 *
	 * @param keyStore         the keystore
	 * @param certificateAlias the certificate alias
	 * @return an optional X509 certificate
	 * @throws KeyStoreException if the keystore has not been initialized
	 */
	public static Optional<X509Certificate> getX509Certificate(KeyStore keyStore, String certificateAlias) throws KeyStoreException {
		// a non existing certificateAlias will return null here and be correctly put to an Optional.empty()
		return Optional.ofNullable(keyStore.getCertificate(certificateAlias))
				.filter(X509Certificate.class::isInstance)
				.map(X509Certificate.class::cast);
	}

	/**
	 * Gets the X509 certificate for the given keystore and subject X500Principal
	 *
	 * @param keyStore the keystore
	 * @param principal the subject X500Principal
	 * @return an optional X509 certificate
	 * @throws KeyStoreException if the keystore has not been initialized
	 */
	public static Optional<X509Certificate> getX509Certificate(KeyStore keyStore, X500Principal principal) throws KeyStoreException {
		// Returns the first match in alias order. Later entries with the same subject are never
		// returned.
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate certificate = keyStore.getCertificate(alias);
			if ((certificate instanceof X509Certificate x509Certificate) && x509Certificate.getSubjectX500Principal().equals(principal)) {
					return Optional.of(x509Certificate);
			}
		}
		return Optional.empty();
	}

	/**
	 * Gets a single X509 certificate from the given keystore
	 *
	 * @param keyStore         the keystore
	 * @param certificateAlias optional certificate alias
	 * @param filter           optional filter
	 * @return an optional X509 certificate if the keystore contains one and only one
	 * @throws KeyStoreException if the keystore has not been initialized
	 */
	public static Optional<X509Certificate> getUniqueX509Certificate(KeyStore keyStore, Optional<String> certificateAlias, Optional<Predicate<X509Certificate>> filter) throws KeyStoreException {
		// An absent filter accepts every entry.
		Predicate<X509Certificate> certFilter = filter.orElse(x -> true);

		// With an alias, uniqueness is not checked: only that entry is looked up and filtered.
		if (certificateAlias.isPresent()) {
			return getX509Certificate(keyStore, certificateAlias.get()).filter(certFilter);
		}
		List<X509Certificate> certificates = getAllX509Certificates(keyStore).stream()
				.filter(certFilter).toList();
		// Zero matches and several matches both give empty, so the caller cannot tell them apart.
		// For example, two RSA certificates with the RSA filter give empty.
		return certificates.size() == 1 ? Optional.of(certificates.getFirst()) : Optional.empty();
	}

	/**
	 * Gets all private keys from the given keystore
	 *
	 * @param keyStore           the keystore
	 * @param privateKeyPassword password for the private keys
	 * @return list of private keys
	 * @throws KeyStoreException if the keystore has not been initialized
	 */
	public static List<PrivateKey> getAllPrivateKeys(KeyStore keyStore, Optional<String> privateKeyPassword) throws KeyStoreException {
		// The same password is tried on every alias. Keys it cannot recover are dropped silently,
		// so a wrong password yields an empty list instead of an exception.
		List<PrivateKey> privateKeys = Lists.newArrayList();
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			try {
				getPrivateKey(keyStore, aliases.nextElement(), privateKeyPassword).ifPresent(privateKeys::add);
			} catch (UnrecoverableKeyException e) {
				// ignore keys with invalid password or unrecoverable keys
			}
		}
		return privateKeys;
	}

	/**
	 * Gets the private key for the given keystore and alias
	 *
	 * @param keyStore           the keystore
	 * @param privateKeyAlias    the private key alias
	 * @param privateKeyPassword optional password of the private key
	 * @return an optional private key
	 * @throws UnrecoverableKeyException if the private key cannot be recovered (e.g., the given password is wrong)
	 * @throws KeyStoreException         if the keystore has not been initialized (loaded)
	 */
	public static Optional<PrivateKey> getPrivateKey(KeyStore keyStore, String privateKeyAlias, Optional<String> privateKeyPassword) throws UnrecoverableKeyException, KeyStoreException {
		// An absent password becomes an empty char array, not null. Entries that hold non-private
		// keys give empty.
		try {
			// a non existing privateKeyAlias will return null here and be correctly put to an Optional.empty()
			return Optional.ofNullable(keyStore.getKey(privateKeyAlias, privateKeyPassword.orElse("").toCharArray()))
					.filter(PrivateKey.class::isInstance)
					.map(PrivateKey.class::cast);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException("there is a problem with the keystore", e);
		}
	}

	/**
	 * Gets a single private key from the given keystore
	 *
	 * @param keyStore           the keystore
	 * @param privateKeyAlias    optional private key alias
	 * @param privateKeyPassword optional password of the private key
	 * @param filter             optional filter
	 * @return an optional private key if the keystore contains one and only one
	 * @throws UnrecoverableKeyException if the private key cannot be recovered (e.g., the given password is wrong)
	 * @throws KeyStoreException         if the keystore has not been initialized (loaded)
	 */
	public static Optional<PrivateKey> getUniquePrivateKey(KeyStore keyStore, Optional<String> privateKeyAlias, Optional<String> privateKeyPassword, Optional<Predicate<PrivateKey>> filter) throws UnrecoverableKeyException, KeyStoreException {
		Predicate<PrivateKey> keyFilter = filter.orElse(x -> true);

		if (privateKeyAlias.isPresent()) {
			// With an alias, UnrecoverableKeyException propagates to the caller. Without one,
			// getAllPrivateKeys swallows it for each key.
			return getPrivateKey(keyStore, privateKeyAlias.get(), privateKeyPassword).filter(keyFilter);
		}
		List<PrivateKey> privateKeys = getAllPrivateKeys(keyStore, privateKeyPassword).stream()
				.filter(keyFilter).toList();
		// As for certificates, zero keys and several matching keys both give empty.
		return privateKeys.size() == 1 ? Optional.of(privateKeys.getFirst()) : Optional.empty();
	}
}
