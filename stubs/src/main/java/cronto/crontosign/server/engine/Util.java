// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSInvalidInputException;

import java.util.HexFormat;

/**
 * Parses account and device identifiers from their hex form; a device ID may also be given in its
 * display form (hex groups joined by '-').
 */
public final class Util {

    private Util() {
    }

    public static AccountID genAccountID(String accountId) throws CSInvalidInputException {
        return new AccountID(parseHex(accountId));
    }

    public static DeviceID genDeviceID(String deviceId) throws CSInvalidInputException {
        return new DeviceID(parseHex(deviceId == null ? null : deviceId.replace("-", "")));
    }

    static byte[] parseHex(String hex) throws CSInvalidInputException {
        if (hex == null || hex.isEmpty()) {
            throw new CSInvalidInputException("Empty identifier");
        }
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            throw new CSInvalidInputException("Not a hex identifier: " + hex);
        }
    }
}
