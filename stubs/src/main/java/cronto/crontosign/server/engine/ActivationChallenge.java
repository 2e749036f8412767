// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

/**
 * The first activation step of a device.
 */
public class ActivationChallenge extends Challenge {

    public ActivationChallenge(byte[] userKey, byte[] data) {
        super(userKey, data);
    }
}
