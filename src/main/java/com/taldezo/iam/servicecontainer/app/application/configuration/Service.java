package com.taldezo.iam.servicecontainer.app.application.configuration;

/**
 * Each service must implement this interface.
 */
public interface Service extends Runnable {

    /** @return the thread name used when starting the service. */
    String getThreadName();

    /** @return the name the service has when configured as text instance. */
    String getName();

    /** Called when the server wants the service to terminate. */
    void pleaseStop();

    /** @return true if {@link #pleaseStop()} has been called. */
    boolean isStopping();

    /** @return true if the service is currently started. */
    boolean isRunning();

    /**
     * <p>Returns the runtime identifier. The UI may display
     * this as a unique identifier of the service instance for the duration of an
     * execution.</p>
     * <p>Note: Nobody must depend on this identifier after the server is restarted.
     * This means a runtime identifier must not be used to find the service's logs.</p>
     * @return runtime identifier
     */
    String getRuntimeIdentifier();
}
