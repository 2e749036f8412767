package com.taldezo.iam.core.misc.persistency.usereventbus;

/**
 * Interface for classes that implement listeners for user-change events.
 */
public interface UserChangeEventListener {}
