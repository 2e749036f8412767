/*
 * Encrypts an XML fragment for one recipient. The fragment is parsed into its own DOM document,
 * and a content key is taken from the caller or generated. That key is wrapped with the
 * recipient's public key under the key transport algorithm chosen by system property, and the root
 * element is replaced by EncryptedData carrying the EncryptedKey in its KeyInfo. The result is
 * wrapped in a protocol or assertion element named by the caller. The overload without a key
 * delegates with null, and key extraction and decryption go to one FMEncProvider.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.sun.identity.saml2.common.SAML2Constants;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2SDKUtils;
import com.sun.identity.saml2.xmlenc.EncProvider;
import com.sun.identity.saml2.xmlenc.FMEncProvider;
import com.sun.identity.shared.configuration.SystemPropertiesManager;
import com.sun.identity.shared.xml.XMLUtils;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * EncProvider that encrypts SAML2 XML elements with the configured key transport algorithm
 * (system property "keyTransportAlgorithm", RSA 1.5 when not set) and, for RSA-OAEP, the
 * configured Base64 OAEP parameters ("rsaOaepParams"). Decryption reads the algorithms from the
 * encrypted element itself and is left to the library's provider.
 */
public final class SamlEncryptionProvider implements EncProvider {

    static {
        // Runs once at class load, before any XMLCipher.getInstance call in encrypt, because
        // Apache XML Security needs its algorithm registry set up first.
        Init.init(); // initialize Apache XML Security eagerly
    }

    /**
     * Created once per provider and used only by getSecretKey and decrypt; encrypt never calls it.
     */
    private final EncProvider decryptionProvider = new FMEncProvider();

    /**
     * encrypt compares the system property only with RSA_OAEP's algorithm URI. Any other value,
     * including RSA_15's, takes the encryptKey path without OAEP parameters.
     */
    @RequiredArgsConstructor
    public enum KeyTransportAlgorithm {
        RSA_OAEP(XMLCipher.RSA_OAEP),
        RSA_15(XMLCipher.RSA_v1dot5);

        @Getter
        private final String algorithm;
    }

    @Override
    public Element encrypt(String xmlString, Key recipientPublicKey, String dataEncAlgorithm, int dataEncStrength,
            String recipientEntityID, String outerElementName) throws SAML2Exception {
        // A null secret key makes the other overload generate a fresh content key.
        return encrypt(xmlString, recipientPublicKey, null, dataEncAlgorithm, dataEncStrength, recipientEntityID,
                outerElementName);
    }

    @Override
    public Element encrypt(String xmlString, Key recipientPublicKey, SecretKey secretKey, String dataEncAlgorithm,
            int dataEncStrength, String recipientEntityID, String outerElementName) throws SAML2Exception {
        // Checks only the mandatory inputs. secretKey and recipientEntityID may be null, and
        // dataEncStrength is not checked here.
        if (StringUtils.isEmpty(xmlString) || recipientPublicKey == null || StringUtils.isEmpty(dataEncAlgorithm)
                || StringUtils.isEmpty(outerElementName)) {
            SAML2SDKUtils.debug.error("SamlEncryptionProvider.encrypt: Null input.");
            throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullInput"));
        }
        // The returned element belongs to this newly parsed document, not to any document the
        // caller holds. A null document is reported as errorObtainingElement.
        Document doc = XMLUtils.toDOMDocument(xmlString, SAML2SDKUtils.debug);
        if (doc == null) {
            throw new SAML2Exception(SAML2SDKUtils.bundle.getString("errorObtainingElement"));
        }
        // A caller-supplied key is used as is, and its size is not compared with dataEncAlgorithm.
        SecretKey dataKey = secretKey != null ? secretKey : generateSecretKey(dataEncAlgorithm, dataEncStrength);
        // The property must hold an algorithm URI, compared by exact string equality below, not an
        // enum name such as RSA_OAEP. A name would reach XMLCipher.getInstance and fail there.
        String keyTransportAlgorithm = SystemPropertiesManager.get("keyTransportAlgorithm",
                KeyTransportAlgorithm.RSA_15.getAlgorithm());
        try {
            XMLCipher keyCipher = XMLCipher.getInstance(keyTransportAlgorithm);
            // WRAP_MODE with the public key sets this cipher up to wrap the content key, not to
            // encrypt data.
            keyCipher.init(XMLCipher.WRAP_MODE, recipientPublicKey);
            EncryptedKey encryptedKey;
            if (KeyTransportAlgorithm.RSA_OAEP.getAlgorithm().equals(keyTransportAlgorithm)) {
                // Optional OAEP parameters are Base64 text. If absent, null is passed. Malformed
                // Base64 throws IllegalArgumentException, which the catch below turns into
                // SAML2Exception.
                String oaepParams = SystemPropertiesManager.get("rsaOaepParams");
                encryptedKey = keyCipher.encryptKey(doc, dataKey, null,
                        oaepParams == null ? null : Base64.getDecoder().decode(oaepParams));
            } else {
                encryptedKey = keyCipher.encryptKey(doc, dataKey);
            }
            // The Recipient attribute is set only when an entity ID is given.
            if (recipientEntityID != null) {
                encryptedKey.setRecipient(recipientEntityID);
            }

            // A second cipher, keyed with the same content key, encrypts the data. Its
            // EncryptedData gets a KeyInfo built on the same document, so the wrapped key's nodes
            // can be inserted into it.
            XMLCipher dataCipher = XMLCipher.getInstance(dataEncAlgorithm);
            dataCipher.init(XMLCipher.ENCRYPT_MODE, dataKey);
            EncryptedData encryptedData = dataCipher.getEncryptedData();
            KeyInfo keyInfo = new KeyInfo(doc);
            keyInfo.add(encryptedKey);
            encryptedData.setKeyInfo(keyInfo);
            // With content set to false, the whole root element is replaced by EncryptedData, not
            // just its children. That is why the document element read next is the EncryptedData.
            dataCipher.doFinal(doc, doc.getDocumentElement(), false);
        } catch (Exception e) {
            // Every failure from either cipher, such as an unknown algorithm URI or an unsuitable
            // key, becomes a SAML2Exception.
            throw new SAML2Exception(e);
        }

        // The encrypted data replaced the root element and is now wrapped into the outer element.
        Element encryptedDataElement = doc.getDocumentElement();
        // Only NewEncryptedID gets the protocol namespace and the samlp prefix. Every other name,
        // for example EncryptedAssertion or EncryptedID, goes into the assertion namespace with
        // the saml prefix.
        Element outer = "NewEncryptedID".equals(outerElementName)
                ? doc.createElementNS(SAML2Constants.PROTOCOL_NAMESPACE, "samlp:" + outerElementName)
                : doc.createElementNS(SAML2Constants.ASSERTION_NAMESPACE_URI, "saml:" + outerElementName);
        // The outer element must take the root's place first, because a document allows one root.
        // EncryptedData, now detached, is then moved under it.
        doc.replaceChild(outer, encryptedDataElement);
        outer.appendChild(encryptedDataElement);
        return outer;
    }

    @Override
    public SecretKey getSecretKey(String xmlString, Set<PrivateKey> privateKeys) throws SAML2Exception {
        return decryptionProvider.getSecretKey(xmlString, privateKeys);
    }

    @Override
    public Element decrypt(String xmlString, Set<PrivateKey> privateKeys) throws SAML2Exception {
        return decryptionProvider.decrypt(xmlString, privateKeys);
    }

    /**
     * Triple DES gets a DESede key of the provider's default size. Every other algorithm gets an
     * AES key.
     */
    private static SecretKey generateSecretKey(String dataEncAlgorithm, int dataEncStrength) throws SAML2Exception {
        try {
            if (XMLCipher.TRIPLEDES.equals(dataEncAlgorithm)) {
                return KeyGenerator.getInstance("DESede").generateKey();
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // A positive strength overrides the size implied by the algorithm. With strength 0,
            // AES-192 and AES-192-GCM give 192 bits, AES-256 and AES-256-GCM give 256 bits, and
            // anything else, such as AES-128, gives 128 bits.
            if (dataEncStrength > 0) {
                keyGenerator.init(dataEncStrength);
            } else if (XMLCipher.AES_192.equals(dataEncAlgorithm) || XMLCipher.AES_192_GCM.equals(dataEncAlgorithm)) {
                keyGenerator.init(192);
            } else if (XMLCipher.AES_256.equals(dataEncAlgorithm) || XMLCipher.AES_256_GCM.equals(dataEncAlgorithm)) {
                keyGenerator.init(256);
            } else {
                keyGenerator.init(128);
            }
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // Only a missing key generator algorithm is caught here and turned into
            // SAML2Exception.
            throw new SAML2Exception(e);
        }
    }
}
