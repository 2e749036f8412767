/*
 * Implements the federation library's KeyProvider contract as a refusal: every key, certificate,
 * alias and keystore lookup logs an error and throws UnsupportedOperationException. The one
 * exception is the single-argument getPrivateKey, which logs at debug level and returns null. No
 * state is kept beyond the shared static logger, so one instance can serve any number of callers.
 * A caller asking for key material gets either an exception or a null private key and must handle
 * both.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.saml.xmlsig.KeyProvider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * KeyProvider used for the creation (and hence signing) of *Response messages. These messages need a digital
 * signature, however, there will be no certificate. Therefore, all methods throw an exception. Don't use it for
 * anything else than signing a *Response!!!
 * <p/>
 * Exception is the getPrivateKey(String) method, which returns null
 */
@SuppressWarnings("java:S2092") // Suppress "Secure cookies"
public final class SamlNoCertKeyProviderImpl implements KeyProvider {

  /**
   * Every refusal is logged here under the federation-library log type before its exception leaves
   * the method.
   */
  private static final ELogger LOGGER = ELoggerFactory.getLogger(SamlNoCertKeyProviderImpl.class);

  /**
   * The first four throwing methods build and log their message inline, producing the same text
   * the unsupported helper below would.
   */
  @Override
  public Certificate getCertificate(PublicKey key) {
    String message = getClass().getSimpleName() + " does not support method getCertificate()";
    LOGGER.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, message);
    throw new UnsupportedOperationException(message);
  }

  @Override
  public KeyStore getKeyStore() {
    String message = getClass().getSimpleName() + " does not support method getKeyStore()";
    LOGGER.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, message);
    throw new UnsupportedOperationException(message);
  }

  /**
   * Unlike its siblings this lookup never throws: the alias is ignored, the refusal is logged only
   * at debug level, and null is returned.
   */
  @Override
  public PrivateKey getPrivateKey(String aliasKey) {
    String message = getClass().getSimpleName() + " does not support method getPrivateKey()";
    LOGGER.debug(message + ", returning null");
    return null;
  }

  @Override
  public PublicKey getPublicKey(String aliasKey) {
    String message = getClass().getSimpleName() + " does not support method getPublicKey()";
    LOGGER.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, message);
    throw new UnsupportedOperationException(message);
  }

  @Override
  public X509Certificate getX509Certificate(String certAlias) {
    String message = getClass().getSimpleName() + " does not support method getX509Certificate()";
    LOGGER.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, message);
    throw new UnsupportedOperationException(message);
  }

  @Override
  public void setKey(String storepass, String keypass) {
    throw unsupported("setKey()");
  }

  @Override
  public SecretKey getSecretKey(String certAlias) {
    throw unsupported("getSecretKey()");
  }

  @Override
  public PrivateKey getPrivateKey(String certAlias, String encryptedKeyPass) {
    throw unsupported("getPrivateKey(String, String)");
  }

  @Override
  public String getCertificateAlias(Certificate cert) {
    throw unsupported("getCertificateAlias()");
  }

  @Override
  public boolean containsKey(String alias) {
    throw unsupported("containsKey()");
  }

  /**
   * Builds the message from the runtime class's simple name plus the given label, logs it at error
   * level, and returns the exception rather than throwing it. Callers therefore write throw
   * unsupported(...), which also satisfies the compiler for methods with non-void return types.
   */
  private UnsupportedOperationException unsupported(String method) {
    String message = getClass().getSimpleName() + " does not support method " + method;
    LOGGER.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, message);
    return new UnsupportedOperationException(message);
  }
}
