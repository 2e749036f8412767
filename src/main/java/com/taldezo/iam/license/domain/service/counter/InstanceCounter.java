package com.taldezo.iam.license.domain.service.counter;

import java.io.IOException;
import java.util.Optional;

/**
 * Counts the instances of the system that count for the license.
 */
public interface InstanceCounter {

    /**
     * @return the number of instances, or empty if it is not known
     * @throws IOException if the instances cannot be counted
     */
    Optional<Integer> countInstances() throws IOException;
}
