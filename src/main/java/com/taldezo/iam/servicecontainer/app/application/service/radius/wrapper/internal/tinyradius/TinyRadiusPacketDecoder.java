package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius.RadiusMessageAuthenticatorUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.dictionary.Dictionary;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * Decoder for Radius request packets. The User-Password attribute of an access request is decoded as PAP password.
 *
 * @see AccessRequest
 * @see RadiusPacket
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
final class TinyRadiusPacketDecoder {

    private static final ELogger LOG = ELoggerFactory.getLogger(TinyRadiusPacketDecoder.class);

    private final String sharedSecret;

    private final Charset charsetForPassword;

    /**
     * When true, every request must carry a valid Message-Authenticator. When false, it is checked
     * only if the packet contains one.
     */
    private final boolean enforceMessageAuthenticator;

    /**
     * Decodes a Radius request from its byte representation. If the Radius message cannot be parsed, its
     * Message-Authenticator is invalid or an error occurs during decoding, this method throws a
     * {@link RadiusException}.
     *
     * @param in raw input in byte form
     */
    public static RadiusPacket decodeRequestPacket(final InputStream in, final String sharedSecret,
            final Charset charsetForPassword, final boolean enforceMessageAuthenticator)
            throws IOException, RadiusException {
        return new TinyRadiusPacketDecoder(sharedSecret, charsetForPassword, enforceMessageAuthenticator).decode(in);
    }

    /**
     * Reads the 20-byte header (type, identifier, two-byte length, 16-byte authenticator), then
     * length - 20 bytes of attributes. The stream is not closed here.
     */
    @SuppressWarnings("resource")
    @SuppressFBWarnings("RR_NOT_CHECKED")
    private RadiusPacket decode(final InputStream in) throws IOException, RadiusException {
        final Dictionary dictionary = DefaultDictionary.getDefaultDictionary();
        // Checked before any byte is read, so a missing secret fails without consuming input.
        checkSharedSecret();
        final int type = in.read() & 0xff;
        final int identifier = in.read() & 0xff;
        // The length is big-endian. Bytes 0x01 0x2C give 256 + 44 = 300, which leaves 280 bytes of
        // attributes.
        final int length = (in.read() & 0xff) << 8 | (in.read() & 0xff);
        // Must run before the allocation below, so that length - 20 is never negative and the
        // buffer holds at most 4076 bytes.
        checkHeader(length);
        final byte[] authenticator = new byte[16];
        final byte[] attributeData = new byte[length - 20];
        in.read(authenticator);
        in.read(attributeData);
        // Lengths are validated first because loadAttributes trusts each length byte. A length of
        // 0 would keep it at the same position forever.
        checkAndCountAttributes(attributeData);
        final RadiusPacket packet = initPacket(dictionary, type, identifier, authenticator);
        loadAttributes(dictionary, packet, attributeData);
        // Needs the attributes loaded. It runs before decryption, so a request with a bad
        // Message-Authenticator never gets its User-Password decoded.
        if ((enforceMessageAuthenticator || packet.getAttribute(80) != null)
                && !RadiusMessageAuthenticatorUtil.verifyMessageAuthenticatorOfRequest(packet, sharedSecret)) {
            throw new RadiusException("Invalid Message-Authenticator found");
        }
        if(packet instanceof AccessRequest){
            decodeRequestAttributes((AccessRequest) packet);
        }
        return packet;
    }

    private void decodeRequestAttributes(final AccessRequest request) throws RadiusException {
        final RadiusAttribute passwordAttribute = request.getAttribute(2); // 2:User-Password
        if (passwordAttribute == null) {
            // no PAP password, nothing to decode
            return;
        }
        // Set even when the decoded password turns out empty and the attribute is removed.
        request.setAuthProtocol(AccessRequest.AUTH_PAP);
        final byte[] decoded = decodePapPassword(request, passwordAttribute.getAttributeData());
        final String userPassword = new String(decoded, charsetForPassword);
        if (StringUtils.isEmpty(userPassword)) {
            // an empty password is ignored
            request.removeAttributes(2);
            return;
        }
        request.setUserPassword(userPassword);
        // The attribute then holds the plaintext without padding, so later readers of attribute 2
        // see decoded bytes, not ciphertext.
        passwordAttribute.setAttributeData(decoded);
    }

    /**
     * Decodes a password value from this attribute. The request object is necessary to get the authenticator vector.
     *
     * @param request       the Radius request carrying this attribute
     * @param encryptedPass encrypted attribute data
     * @return the PAP password, unencrypted
     * @throws RadiusException malformed attribute
     */
    private byte[] decodePapPassword(final AccessRequest request, final byte[] encryptedPass)
            throws RadiusException {
        checkPasswordLength(encryptedPass);
        final byte[] sharedSecretBytes = sharedSecret.getBytes(Charset.defaultCharset());
        final byte[] lastBlock = new byte[16];
        final byte[] decryptedPass = new byte[encryptedPass.length];
        // Each 16-byte block is XORed with MD5(secret + previous ciphertext block), and the first
        // block uses the request authenticator instead. For 32 bytes of data, block 0 uses the
        // authenticator and block 1 uses ciphertext bytes 0 to 15.
        for (int i = 0; i < encryptedPass.length; i += 16) {
            final MessageDigest md5 = md5Digest();
            md5.update(sharedSecretBytes);
            md5.update((i == 0) ? request.getAuthenticator() : lastBlock);
            final byte[] bn = md5.digest();
            // Copied after the digest, because this block's hash must use the previous ciphertext
            // block. The XOR below writes to a separate array and leaves the source intact.
            System.arraycopy(encryptedPass, i, lastBlock, 0, 16);
            for (int j = 0; j < 16; j++) {
                decryptedPass[i + j] = (byte) (bn[j] ^ encryptedPass[i + j]);
            }
        }
        // Strips the zero padding, so a password that itself ends in zero bytes loses them too.
        // For example, "abc" followed by 13 zero bytes becomes 3 bytes.
        return removeTrailingZeros(decryptedPass);
    }

    /**
     * Removes zeroes (0x0) at the end of the byte array. Returns a new byte array with the content of the input but
     * without the trailing zeroes. If the array contains only zeroes then an empty array (length = 0) is returned.
     * If the array contains no zeroes at the end then a copy with equal content is returned.
     *
     * @param encryptedPass an array
     * @return the new array without trailing zeroes
     */
    private static byte[] removeTrailingZeros(final byte[] encryptedPass) {
        int length;
        for (length = encryptedPass.length; length > 0 && encryptedPass[length - 1] == 0; length--) {
            // nothing to do, length is decremented above
        }
        final byte[] passtrunc = new byte[length];
        System.arraycopy(encryptedPass, 0, passtrunc, 0, length);
        return passtrunc;
    }

    private static void checkPasswordLength(final byte[] encryptedPass) throws RadiusException {
        // Below one 16-byte block there is nothing to decrypt. A null value is reported as length
        // 0.
        if (encryptedPass == null || encryptedPass.length < 16) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "invalid Radius packet: User-Password attribute with malformed PAP "
                + "password, length = " + (encryptedPass == null ? 0 : encryptedPass.length)
                + ", but length must be greater than 15");
            throw new RadiusException("malformed User-Password attribute");
        }
    }

    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        }
        catch (final NoSuchAlgorithmException nsae) {
            // MD5 is a required algorithm on every Java platform, so its absence is treated as
            // unrecoverable and not as a bad packet.
            throw new RuntimeException("md5 digest not available", nsae);
        }
    }

    private void checkSharedSecret() {
        if (sharedSecret == null || sharedSecret.isEmpty()) {
            // Unchecked, unlike the packet errors, so it does not surface as a RadiusException.
            throw new RuntimeException("no shared secret has been set");
        }
    }

    private static void checkHeader(final int length) throws RadiusException {
        if (length < 20) {
            throw new RadiusException("bad packet: packet too short (" + length + " bytes)");
        }
        if (length > 4096) {
            throw new RadiusException("bad packet: packet too long (" + length + " bytes)");
        }
    }

    private static RadiusPacket initPacket(final Dictionary dictionary,
                                           final int type, final int identifier, final byte[] authenticator) {
        final RadiusPacket packet = RadiusPacket.createRadiusPacket(type);
        packet.setDictionary(dictionary);
        packet.setPacketType(type);
        packet.setPacketIdentifier(identifier);
        packet.setAuthenticator(authenticator);
        return packet;
    }

    private static void loadAttributes(final Dictionary dictionary, final RadiusPacket rp, final byte[] attributeData)
            throws RadiusException {
        int position = 0;
        while (position < attributeData.length) {
            final int attributeType = attributeData[position] & 0xff;
            final int attributeLength = attributeData[position + 1] & 0xff;
            // Vendor -1 creates the attribute without a vendor id.
            final RadiusAttribute attribute = RadiusAttribute.createRadiusAttribute(dictionary, -1, attributeType);
            attribute.readAttribute(attributeData, position, attributeLength);
            rp.addAttribute(attribute);
            position += attributeLength;
        }
    }

    private static void checkAndCountAttributes(final byte[] attributeData) throws RadiusException {
        int position = 0;
        int attributeLength;
        while (position < attributeData.length) {
            // An attribute needs at least its type and length bytes, and a single trailing byte
            // cannot hold both.
            if (position + 1 >= attributeData.length) {
                throw new RadiusException("bad packet: attribute length mismatch");
            }
            attributeLength = attributeData[position + 1] & 0xff;
            // A length below 2 would not move the position past the type and length bytes.
            if (attributeLength < 2) {
                throw new RadiusException("bad packet: invalid attribute length");
            }
            position += attributeLength;
        }
        // Catches a last attribute whose length runs past the end. For example, lengths 3 and 4 in
        // 6 bytes end at position 7.
        if (position != attributeData.length) {
            throw new RadiusException("bad packet: attribute length mismatch");
        }
    }

}
