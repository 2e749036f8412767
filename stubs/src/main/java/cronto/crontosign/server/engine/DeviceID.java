// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Identifies a device; written as upper-case hex, displayed in groups of four joined by '-'.
 */
public class DeviceID {

    private final byte[] id;

    public DeviceID(byte[] id) {
        this.id = id.clone();
    }

    public String toDisplayID() throws CSException {
        String hex = toString();
        StringBuilder display = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) {
            display.append(i == 0 ? "" : "-").append(hex, i, Math.min(hex.length(), i + 4));
        }
        return display.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceID device && Arrays.equals(id, device.id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return HexFormat.of().withUpperCase().formatHex(id);
    }
}
