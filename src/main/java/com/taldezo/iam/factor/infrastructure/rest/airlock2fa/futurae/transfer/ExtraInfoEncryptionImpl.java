/*
 * Encrypts extra info entries as a compact JWE. The list is serialized to JSON, then protected
 * with AES-256 key wrap and AES-256-GCM content encryption. The key is passed in Base64 at
 * construction.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESEncrypter;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class ExtraInfoEncryptionImpl implements ExtraInfoEncryption {

    private final String encryptionKey;

    public ExtraInfoEncryptionImpl(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public String encrypt(List<ExtraInfo> extraInfos) {
        // An empty list yields null rather than an encrypted empty array.
        if (extraInfos.isEmpty()) {
            return null;
        }

        try {
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.A256KW, EncryptionMethod.A256GCM).
                    contentType("json").
                    build();

            Payload payload = new Payload(JsonCoding.toJson(extraInfos));

            JWEObject jweObject = new JWEObject(header, payload);

            // The key is decoded on every call and must be 32 bytes to suit A256KW. Otherwise the
            // library raises a JOSEException, which is rethrown as FailureException.
            JWEEncrypter encrypter = new AESEncrypter(Base64.decodeBase64(encryptionKey));
            jweObject.encrypt(encrypter);
            // Compact form: Base64URL parts joined by dots.
            return jweObject.serialize();
        } catch (JOSEException e) {
            throw new FailureException(e);
        }

    }
}
