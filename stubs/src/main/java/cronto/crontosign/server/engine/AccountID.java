// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Identifies a user account on the devices; written as upper-case hex.
 */
public class AccountID {

    private final byte[] id;

    public AccountID(byte[] id) {
        this.id = id.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AccountID account && Arrays.equals(id, account.id);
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
