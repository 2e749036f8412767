// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

/**
 * A challenge that deactivates a device.
 */
public class DeactivationChallenge extends Challenge {

    public DeactivationChallenge(byte[] userKey, byte[] data) {
        super(userKey, data);
    }
}
