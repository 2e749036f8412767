/*
 * Lists the two modes, DEFAULT and STRICT; no behaviour is attached to either.
 */
package com.taldezo.iam.application.parameters.domain.model;

public enum IamMode {
    DEFAULT,

    STRICT;

}
