/*
 * Converts raw password hash bytes to hexadecimal text and back, with two ASCII hex digits per
 * byte. decode reads the input as ISO-8859-1, which maps each byte to one character, so the bytes
 * of "0aff" decode to {0x0a, 0xff}.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex encoder plugin for password hashes.
 */
@Plugin(description = "Password Hash Plugin that Hex encodes and decodes raw hash values.")
@Builder
@NoArgsConstructor
public class HexPasswordHashEncoder implements PasswordHashEncoder {

    @Override
    public byte[] encode(byte[] rawHash) {
        return Hex.encode(rawHash);
    }

    @Override
    public byte[] decode(byte[] encodedHash) {
        return Hex.decode(new String(encodedHash, StandardCharsets.ISO_8859_1));
    }
}
