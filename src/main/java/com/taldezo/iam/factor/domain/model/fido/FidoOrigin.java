package com.taldezo.iam.factor.domain.model.fido;

/**
 * The origin.
 */
public interface FidoOrigin {

    /**
     * @return the origin
     */
    String getOrigin();
}
