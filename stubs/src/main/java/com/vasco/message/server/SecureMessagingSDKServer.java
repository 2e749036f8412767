// Stand-in for the unserved library com.vasco (secure messaging SDK): only the members that this project calls.
package com.vasco.message.server;

import com.vasco.message.exception.SecureMessagingSDKException;
import com.vasco.message.model.FormattedText;
import com.vasco.message.model.KeyValue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Builds the plain message bodies that the controller then encrypts for a device, as hex of a
 * simple layout: a type byte, then fields, each a one-byte length and UTF-8 bytes (a text field is
 * its style code and text).
 */
public final class SecureMessagingSDKServer {

    public static final int ERROR_INVALID_INPUT = 201;

    private SecureMessagingSDKServer() {
    }

    public static String generateNotificationActivationRequestMessageBody(int bankUrlIndex) throws SecureMessagingSDKException {
        check(bankUrlIndex >= 0, "bank URL index");
        return new MessageBodies(1).field(bankUrlIndex).toString();
    }

    public static String generateFreeTextTransactionMessageBody(int appSecurityVersion, int cryptoApplIndex, boolean showMac,
            boolean showWarning, boolean askApproval, boolean askForPin, boolean showData, int templateNumber,
            int characterEncodingIndex, FormattedText text) throws SecureMessagingSDKException {
        check(text != null, "text");
        return options(2, appSecurityVersion, cryptoApplIndex, showMac, showWarning, askApproval, askForPin, showData, templateNumber,
                characterEncodingIndex).field(text).toString();
    }

    public static String generateSignatureTransactionMessageBodyV2(int appSecurityVersion, int cryptoApplIndex, boolean showMac,
            boolean showWarning, boolean askApproval, boolean askForPin, boolean showData, int templateNumber,
            int characterEncodingIndex, FormattedText title, KeyValue[] body) throws SecureMessagingSDKException {
        check(title != null && body != null, "title and body");
        MessageBodies message = options(3, appSecurityVersion, cryptoApplIndex, showMac, showWarning, askApproval, askForPin, showData,
                templateNumber, characterEncodingIndex).field(title).field(body.length);
        for (KeyValue line : body) {
            message.field(line.getKey()).field(line.getValue());
        }
        return message.toString();
    }

    private static MessageBodies options(int type, int appSecurityVersion, int cryptoApplIndex, boolean showMac, boolean showWarning,
            boolean askApproval, boolean askForPin, boolean showData, int templateNumber, int characterEncodingIndex)
            throws SecureMessagingSDKException {
        check(appSecurityVersion >= 0 && cryptoApplIndex >= 0 && templateNumber >= 0 && characterEncodingIndex >= 0, "numeric option");
        int flags = (showMac ? 1 : 0) | (showWarning ? 2 : 0) | (askApproval ? 4 : 0) | (askForPin ? 8 : 0) | (showData ? 16 : 0);
        return new MessageBodies(type).field(appSecurityVersion).field(cryptoApplIndex).field(flags).field(templateNumber)
                .field(characterEncodingIndex);
    }

    private static void check(boolean valid, String what) throws SecureMessagingSDKException {
        if (!valid) {
            throw new SecureMessagingSDKException(ERROR_INVALID_INPUT, "Invalid " + what);
        }
    }

    private static final class MessageBodies {
        private final StringBuilder hex = new StringBuilder();

        MessageBodies(int type) {
            hex.append(HexFormat.of().toHexDigits((byte) type));
        }

        MessageBodies field(Object value) {
            byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            int length = Math.min(bytes.length, 255);
            hex.append(HexFormat.of().toHexDigits((byte) length)).append(HexFormat.of().formatHex(bytes, 0, length));
            return this;
        }

        @Override
        public String toString() {
            return hex.toString();
        }
    }
}
