/*
 * Keeps a final step result and a matching query result from a finished polling step. Query-only
 * polls keep receiving the query result until the final result is fetched once. cacheResults
 * stores both as a pair, and only a non-query read of getCachedResult empties the cache. mapify
 * and demapifyPollingCache convert the pair to and from MapifiedValues under two fixed keys, using
 * a StepResultMapifier looked up from the injector on each call. An absent cache maps to an empty
 * Optional and back to an empty cache.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

import java.util.Map;
import java.util.Optional;

@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class PollingResultCache {

   public static final String NOT_ALLOWED_WHILE_POLLING =
         "Call is not allowed after the final polling result is ready.";
   public static final String POLLING_CACHE_KEY = "pollingCache";

   private static final String FINAL_RESULT_KEY = "final";
   private static final String QUERY_RESULT_KEY = "query";

   private static final ELogger LOG = ELoggerFactory.getLogger(PollingResultCache.class);

   /**
    * Empty until results are cached, and empty again after the final result has been read;
    * hasResult reports exactly this state.
    */
   Optional<PollingResults> cache;

   public PollingResultCache() {
      this.cache = Optional.empty();
   }

   private PollingResultCache(PollingResults pollingResults) {
      this.cache = Optional.of(pollingResults);
   }

   /**
    * Overwrites any pair already cached; both results share the type T chosen by the caller.
    */
   public <T extends StepResult> void cacheResults(T result, T queryResult) {
      LOG.info("Storing final polling result in the step session "
            + "and staying in step until final result is requested.");
      this.cache = Optional.of(new PollingResults(result, queryResult));
   }

   public boolean hasResult() {
      return cache.isPresent();
   }

   @SuppressWarnings("unchecked")
   public <T extends StepResult> T getCachedResult(boolean queryOnly) {
      if (queryOnly) {
         LOG.debug("Final polling result is ready, returning stay result for query-only mode.");
         return (T) cache.orElseThrow().queryResult();
      } else {
         LOG.info("Returning final polling result from cache.");
         T result = (T) cache.orElseThrow().finalResult();
         // Clearing here means a second non-query read throws. Query-only reads made before it may
         // repeat any number of times.
         this.cache = Optional.empty();
         return result;
      }
   }

   public Optional<MapifiedValues> mapify() {
      StepResultMapifier mapifier = stepResultMapifier();
      return cache.map(r -> new MapifiedValues(Map.of(
            FINAL_RESULT_KEY, mapifier.mapify(r.finalResult()).asMap(),
            QUERY_RESULT_KEY, mapifier.mapify(r.queryResult()).asMap()
      )));
   }

   /**
    * Absent input yields a fresh empty cache, so the result is never null.
    */
   public static PollingResultCache demapifyPollingCache(Optional<MapifiedValues> mapifiedValues) {
      StepResultMapifier mapifier = stepResultMapifier();
      return mapifiedValues
            .map(v -> new PollingResults(
                  mapifier.demapify(v.getValues(FINAL_RESULT_KEY)),
                  mapifier.demapify(v.getValues(QUERY_RESULT_KEY))))
            .map(PollingResultCache::new)
            .orElseGet(PollingResultCache::new);
   }

   private static StepResultMapifier stepResultMapifier() {
      return LegacyPluginInjectorFactory.getInjector().getInstance(StepResultMapifier.class);
   }


   private record PollingResults(StepResult finalResult, StepResult queryResult) { }
}
