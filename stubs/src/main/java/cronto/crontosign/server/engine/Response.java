// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSNotSupportedException;

/**
 * A device's answer to a challenge.
 */
public class Response {

    private final boolean valid;
    private final Feedback feedback;

    Response(boolean valid, Feedback feedback) {
        this.valid = valid;
        this.feedback = feedback;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The device feedback that the response carries; a bare code carries none.
     */
    public Feedback getFeedback() throws CSNotSupportedException {
        if (feedback == null) {
            throw new CSNotSupportedException("This response carries no device feedback");
        }
        return feedback;
    }

    /**
     * What the device reports about itself and the user's decision.
     */
    public interface Feedback {

        DeviceID getDeviceID();

        boolean isAuthorised();

        int getPlatform();
    }

    record DeviceFeedback(DeviceID getDeviceID, boolean isAuthorised, int getPlatform) implements Feedback {
    }
}
