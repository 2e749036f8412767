/*
 * Shares one lazily created resource among supplier instances whose configuration ids match.
 * Activation maps an instance to its id and either joins an existing entry, raising its count, or
 * adds a new entry with count 1. If the instance's id changed, its old entry is released first.
 * Deactivation releases the entry and forgets the instance, and at zero the resource is closed if
 * it was ever created and the entry is removed. Public state changes run under the pool's lock,
 * and the resource is only built on the first getResource.
 */
package com.taldezo.iam.core.infrastructure.resourcepool;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.misc.config.properties.ConfigHashCodeBuilder;
import com.google.common.base.Throwables;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * Keeps track of references to <code>R</code> resources of type <code>T</code> based on matching the computed id.
 * Besides, the resource supplier is kept as well. This allows to create the resource lazily when it is first requested.
 *
 * @param <T> the type of the <code>TrackableResourceSupplier</code>. Usually this supplier is a plugin instance.
 * @param <R> the type of the referenced resource
 */
public class ResourcePool<T extends ResourcePool.TrackableResourceSupplier<R>, R> {

  private static final ELogger LOG = ELoggerFactory.getLogger(ResourcePool.class);

  /**
   * Keyed by configuration id; each entry's count is the number of active instances currently
   * mapped to that id.
   */
  private final ConcurrentHashMap<String, ReferenceCountingEntry<LazyResourceSupplier<R>>> resources =
      new ConcurrentHashMap<>();
  /**
   * Keyed by object identity, so equal but distinct instances are tracked separately. It is not
   * thread-safe and is used from the synchronized methods.
   */
  private final Map<T, String> configIdCache = new IdentityHashMap<>();

  /** Synchronized so that the same resource is not created twice. */
  public synchronized void onActivation(final T instance) {
    Optional<String> previousConfigId = getId(instance);

    String newConfigId = instance.getConfigurationId();

    // For an instance moving from id "A" to "B", A's count drops, which may close A, before B is
    // joined.
    if (previousConfigId.isPresent() && !previousConfigId.get().equals(newConfigId)) {
      decreaseReferenceToPool(previousConfigId.get());
    }

    ReferenceCountingEntry<?> entry = resources.get(newConfigId);
    if (entry != null) {
      // Re-activating with an unchanged id leaves the count as it is, so repeated activation does
      // not inflate it.
      if (previousConfigId.isPresent() && newConfigId.equals(previousConfigId.get())) {
        LOG.debug("Reusing the same " + newConfigId + ", references: " + entry.getReferences());
      } else {
        useExistingResource(newConfigId, entry);
      }
    } else {
      // The new entry counts this instance as 1 and uses it as the supplier for every instance
      // sharing the id; nothing is created until the resource is requested.
      addNewResource(instance, newConfigId);
    }

    configIdCache.put(instance, newConfigId);
  }

  private Optional<String> getId(final T instance) {
    return Optional.ofNullable(configIdCache.get(instance));
  }

  private void useExistingResource(final String newConfigId, final ReferenceCountingEntry<?> entry) {
    int references = entry.incrAndGetReferences();
    LOG.debug("Reusing existing " + newConfigId + ", references: " + references);
  }

  private void addNewResource(final T instance, final String newConfigId) {
    LOG.debug("Adding new shared " + newConfigId);
    resources.put(newConfigId, new ReferenceCountingEntry<>(new LazyResourceSupplier<>(instance)));
  }

  public synchronized void onDeactivation(final T instance) {
    // An instance that is not tracked, for example one deactivated twice, fails here instead of
    // decrementing a count a second time.
    decreaseReferenceToPool(getId(instance)
        .orElseThrow(() -> new IllegalStateException("Trying to deactivate plugin of type "
            + instance.getClass().getName()
            + " not in cache anymore; probably it has already been deactivated?")));
    configIdCache.remove(instance);
  }

  public synchronized R getResource(final T instance) throws FailureException {
    Optional<String> id = getId(instance);

    try {
      Optional<ReferenceCountingEntry<LazyResourceSupplier<R>>> referenceCountingEntry =
          id.map(resources::get);
      if (referenceCountingEntry.isEmpty()) {
        LOG.warn(
            LogTypes.PLUGIN_INFO,
            "A nonexistent resource was requested from the pool; this happens when a plugin instance has already been deactivated but is still being used somewhere. Offending plugin class: "
                + instance.getClass().getName());
        throw new FailureException("A nonexistent resource was requested from the pool.");
      }
      // Entry, then lazy supplier, then resource: the first call runs createResource and later
      // calls return the same object.
      return referenceCountingEntry.get().get().get();
    } catch (ConcurrentException | RuntimeException e) {
      LOG.debug("Failure while trying to get resource from pool with ID : " + id.orElse("null"));
      // The FailureException thrown above passes through unchanged; any other failure is wrapped
      // with its message kept.
      Throwables.throwIfInstanceOf(e, FailureException.class);
      throw new FailureException(e.getMessage(), e);
    }
  }

  public synchronized Set<R> getResources() {
    try {
      // Forces creation of every pooled resource not yet built; the Set merges resources that are
      // equal to each other.
      return resources.values().stream()
          .map(
              refCountingEntry -> {
                try {
                  return refCountingEntry.get().get();
                } catch (ConcurrentException e) {
                  // Wrapped because the lambda cannot throw the checked exception; the outer catch
                  // turns it into a FailureException.
                  throw new RuntimeException(e);
                }
              })
          .collect(Collectors.toSet());
    } catch (RuntimeException e) {
      LOG.debug("Failure while trying to get all resources from pool.");
      Throwables.throwIfInstanceOf(e, FailureException.class);
      throw new FailureException(e.getMessage(), e);
    }
  }

  public boolean isEmpty() {
    return resources.isEmpty() && configIdCache.isEmpty();
  }

  private synchronized void decreaseReferenceToPool(final String cleanupConfigId) {
    ReferenceCountingEntry<LazyResourceSupplier<R>> entry = resources.get(cleanupConfigId);
    if (entry == null) {
      LOG.warn(LogTypes.PLUGIN_INFO, "Trying to decrease counter for unknown plugin");
      return;
    }

    int newRefCount = entry.decrAndGetReferences();
    // Any count at or below zero closes the entry. A closing error is logged and the entry is
    // still removed, so a later activation with the same id starts a fresh resource.
    if (newRefCount <= 0) {
      LOG.info("closing unreferenced pool: " + cleanupConfigId);
      try {
        entry.get().closeResource();
      } catch (RuntimeException e) {
        LOG.warn(
            LogTypes.PLUGIN_INFO,
            "Error closing reference of type "
                + entry.get().getClass().getSimpleName()
                + ": "
                + e.getMessage(),
            e);
      }
      resources.remove(cleanupConfigId);
    } else {
      LOG.debug("not closing pool: " + cleanupConfigId + ", new reference count: " + newRefCount);
    }
  }

  @RequiredArgsConstructor
  public static class LazyResourceSupplier<R> extends LazyInitializer<R> {

    private final TrackableResourceSupplier<R> supplier;
    /**
     * Set only after createResource returns, so closing skips resources that were never built or
     * whose creation threw.
     */
    private boolean initialized;

    @Override
    protected R initialize() {
      R res = supplier.createResource();
      initialized = true;
      return res;
    }

    public void closeResource() {
      if (initialized) {
        try {
          // Here get() returns the already built resource and triggers no new creation.
          supplier.closeResource(get());
        } catch (ConcurrentException | RuntimeException e) {
          // Swallow any errors while closing the resource.
          // At this point, the pool resource is going to be discarded
          // anyway and we would only log this error...
        }
      }
    }
  }

  public interface TrackableResourceSupplier<R> {

    R createResource() throws FailureException;

    void closeResource(R resource);

    /**
     * The default id is the simple class name, "@" and the hex hash from ConfigHashCodeBuilder
     * over this instance, so a hash of 255 in a class Foo gives "Foo@ff". Instances of one class
     * with matching hashes share a single pooled resource.
     */
    default String getConfigurationId() {
      return getClass().getSimpleName()
          + "@"
          + Integer.toHexString(ConfigHashCodeBuilder.reflectionHashCodeUncached(this));
    }
  }
}
