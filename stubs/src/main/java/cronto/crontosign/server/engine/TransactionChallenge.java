// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;

/**
 * A challenge to sign transaction data.
 */
public class TransactionChallenge extends Challenge {

    public TransactionChallenge(byte[] userKey, byte[] data) {
        super(userKey, data);
    }

    /**
     * The data that the cryptogram shows.
     */
    public byte[] genImageData() throws CSException {
        return getData();
    }
}
