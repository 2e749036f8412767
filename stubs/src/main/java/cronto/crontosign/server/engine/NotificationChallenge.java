// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;

/**
 * A challenge that registers a device for push notifications.
 */
public class NotificationChallenge extends Challenge {

    public NotificationChallenge(byte[] userKey, byte[] data) {
        super(userKey, data);
    }

    public Cryptogram generateCryptogram() throws CSException {
        return generateCryptogram(false);
    }
}
