// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSNotSupportedException;

/**
 * A device's answer to a challenge.
 */
public class Response {

    private final boolean valid;

    Response(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Device feedback (device ID, platform, approval) is not carried by the stand-in's codes.
     */
    public Feedback getFeedback() throws CSNotSupportedException {
        throw new CSNotSupportedException("This response carries no device feedback");
    }

    /**
     * What the device reports about itself and the user's decision.
     */
    public interface Feedback {

        DeviceID getDeviceID();

        boolean isAuthorised();

        int getPlatform();
    }
}
