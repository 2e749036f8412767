package com.taldezo.iam.core.misc.authen;

/**
 * An {@link IakHandler} is a component that can both generate and verify a one-time code.
 *
 */
public interface IakHandler extends IakVerifier, IakProvider {
    // no new methods.
}
