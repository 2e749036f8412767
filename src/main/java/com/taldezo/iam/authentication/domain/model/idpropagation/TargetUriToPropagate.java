package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

/**
 * Place to hold a URI to be propagated to the target application.
 */
public final class TargetUriToPropagate {

  /**
   * Stays empty until setTargetUri is first called.
   */
  private Optional<URI> targetUri = Optional.empty();


  @Inject
  public TargetUriToPropagate() {
  }

  /**
   * Sets the URI to propagate. It can only be set once; replacing it fails.
   */
  public void setTargetUri(URI uri) {
    // A second call fails even when it passes the same URI, so the first value is kept.
    if (targetUri.isPresent()) {
      throw new FailureException("Cannot replace target URI to propagate");
    }
    // Optional.of rejects a null uri with a NullPointerException.
    this.targetUri = Optional.of(uri);
  }

  @SuppressFBWarnings(justification = "generated code")
  public Optional<URI> getTargetUri() {
    return targetUri;
  }
}
