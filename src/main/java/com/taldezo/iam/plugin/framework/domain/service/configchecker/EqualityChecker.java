/*
 * Contract for comparing two values into an EqualityDescription.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

interface EqualityChecker<T> {
    EqualityDescription areEqual(final T t1, final T t2);
}
