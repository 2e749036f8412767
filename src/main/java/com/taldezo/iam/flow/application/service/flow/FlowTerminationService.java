package com.taldezo.iam.flow.application.service.flow;

/** Allows a client to terminate and abort its active flow. */
public interface FlowTerminationService {

  /**
   * Will abort the active flow, if there is any.
   *
   * @return true if a flow was active and has been successfully aborted, false if no flow session was active.
   */
  boolean abortFlow();
}
