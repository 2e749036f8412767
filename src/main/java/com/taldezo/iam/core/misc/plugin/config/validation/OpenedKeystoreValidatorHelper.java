package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Obtained only from KeystoreValidatorHelper.validateKeystore, once the store has loaded. Each
 * method reads its alias property. A null or empty alias switches to a search for the single
 * matching entry, and an absent filter accepts every entry. Failures are reported as
 * PropertyConfigurationException tied to the alias, password or keystore file property, whichever
 * explains the problem.
 */
public interface OpenedKeystoreValidatorHelper {
    /**
     * Get the X.509 certificate with the given alias from the keystore.
     *
     * @param aliasPropertyName property containing the alias of the X.509 certificate. If no alias is provided, the keystore is searched for a unique matching X.509 certificate.
     * @param filter            optional filter for the X.509 certificate
     * @return X.509 certificate
     * @throws PropertyConfigurationException alias is not provided and the keystore does not contain exactly one matching certificate, or the keystore could not be read, or no matching alias/X.509 certificate was found
     */
    X509Certificate matchingX509CertificateOrElseThrow(String aliasPropertyName,
                                                       Optional<Predicate<X509Certificate>> filter)
            throws PropertyConfigurationException;

    /**
     * Get a private key with the given alias by using the keystore's main password.
     *
     * @param aliasPropertyName property containing the alias of the private key. If no alias is provided, the keystore is searched for a unique matching private key.
     * @param filter            optional filter for the private key
     * @return private key
     * @throws PropertyConfigurationException alias is not provided and the keystore does not contain exactly one matching private key, or the keystore could not be read, or no matching alias/private key was found, or the private key does not open with the provided password
     */
    PrivateKey matchingPrivateKeyWithDefaultPasswordOrElseThrow(String aliasPropertyName, Optional<Predicate<PrivateKey>> filter)
            throws PropertyConfigurationException;

    /**
     * Get a private key with the given alias by providing a password for that key.
     *
     * @param aliasPropertyName              property containing the alias of the private key. If no alias is provided, the keystore is searched for a unique matching private key.
     * @param privateKeyPasswordProperty     property containing the private-key password.
     * @param filter                         optional filter for the private key
     * @return private key
     * @throws PropertyConfigurationException alias is not provided and the keystore does not contain exactly one matching private key, or the keystore could not be read, or no matching alias/private key was found, or the private key does not open with the provided password
     */
    PrivateKey matchingPrivateKeyWithSpecificPasswordOrElseThrow(String aliasPropertyName, String privateKeyPasswordProperty, Optional<Predicate<PrivateKey>> filter)
            throws PropertyConfigurationException;

}
