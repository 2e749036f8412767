/*
 * Holds a value together with an atomic reference count that starts at 1 for its creator. Callers
 * adjust the count and act on the returned number, for example releasing the value at zero.
 */
package com.taldezo.iam.core.infrastructure.resourcepool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counted resource.
 *
 * @param <T> the resource type
 */
public class ReferenceCountingEntry<T> {

  private final AtomicInteger references = new AtomicInteger(1);
  private final T data;

  public ReferenceCountingEntry(final T data) {
    this.data = data;
  }

  public T get() {
    return data;
  }

  public int incrAndGetReferences() {
    return this.references.incrementAndGet();
  }

  public int decrAndGetReferences() {
    return this.references.decrementAndGet();
  }

  public int getReferences() {
    return this.references.get();
  }
}
