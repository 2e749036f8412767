// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

/**
 * The second activation step of a device.
 */
public class Activation2StepChallenge extends Challenge {

    public Activation2StepChallenge(byte[] userKey, byte[] data) {
        super(userKey, data);
    }
}
