/*
 * Result codes of services, compared by equality and identified by name.
 */
package com.taldezo.iam.common.domain.service.auth;

public interface ServiceResultCode {

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    String name();
}
