package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.base.misc.json.JsonCoding;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * This cache supports the fetching of i18n resources. This cache does not have any eviction
 * strategy:
 *
 * <ul>
 *   <li>It checks if resource is present in the cache. If not, it loads them into the cache.
 *   <li>In case of mutable cache, it checks if custom resource has been modified. Custom resources
 *       are pushing custom snippet into the default resources. If the custom resource has changed,
 *       it updates the cached values.
 *   <li>If the servlet context attribute {@value #SPA_I18N_CACHE_RELOAD} is set, the cache removes
 *       all the data and starts to fill them again for new requests.
 * </ul>
 */
@Builder
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class I18nCache {

  static final String SPA_I18N_CACHE_RELOAD = "SPA_I18N_CACHE_RELOAD";

  I18nJsonLoader productJsonLoader;
  I18nJsonLoader customJsonLoader;
  CacheType cacheType;

  /**
   * No eviction: one entry per identifier stays until the reload attribute is set.
   */
  private final Map<UiResourceIdentifier, ResourceWithCustomJson> resources =
      new ConcurrentHashMap<>();

  public I18nResource getResource(I18nRequest request) {
    // Checked before the lookup so that a requested reload already applies to this request.
    clearCacheIfNecessary(request.getRequest());

    UiResourceIdentifier uiResourceIdentifier = request.getUiResourceIdentifier();
    // The key is the identifier only, so requests with the same identifier share one entry
    // whatever their base paths are.
    ResourceWithCustomJson resource = resources.get(uiResourceIdentifier);
    if (resource == null) {
      // Case: Resource has not been loaded yet
      resource = loadResource(request);
    } else {
      // Case: Resource is loaded already and the cache is immutable
      if (cacheType == CacheType.IMMUTABLE) {
        // In IMMUTABLE mode a loaded entry is never refreshed; only the reload attribute clears
        // it.
        return resource.getI18nResource();
      }
      // Case: Custom resources has been changed
      Map<String, Object> customJson = loadCustomResource(request.getCustomResourcePath());
      Map<String, Object> currentCustomJson = resource.getCustomJson();
      // Map equality compares content, so an unchanged custom file keeps the old entry, and with
      // it the same lastModified and contentHash, which lets clients get 304.
      if (!currentCustomJson.equals(customJson)) {
        resource = mergeJson(request, customJson);
      }
    }
    return resource.getI18nResource();
  }

  private void clearCacheIfNecessary(HttpServletRequest req) {
    ServletContext servletContext = req.getServletContext();
    Object attribute = servletContext.getAttribute(SPA_I18N_CACHE_RELOAD);
    // The attribute is removed right after reading, so one setting of the flag clears the cache
    // once.
    servletContext.removeAttribute(SPA_I18N_CACHE_RELOAD);
    if (attribute != null) {
      resources.clear();
    }
  }

  private ResourceWithCustomJson loadResource(I18nRequest request) {
    Map<String, Object> customJson = loadCustomResource(request.getCustomResourcePath());
    return mergeJson(request, customJson);
  }

  private ResourceWithCustomJson mergeJson(
      I18nRequest request, Map<String, Object> customJson) {
    Map<String, Object> staticJson = loadStaticResource(request.getDefaultResourcePath());

    // Custom JSON contains only portion of static resources; custom json is merged into static
    // json
    Map<String, Object> mergedJson = JsonCoding.deepMerge(staticJson, customJson);
    String mergedJsonString = JsonCoding.toJson(mergedJson);
    // The ETag is String.hashCode of the merged JSON text, e.g. "ab" gives 97*31+98 = 3105, sent
    // as "3105".
    int hashCode = mergedJsonString.hashCode();

    I18nResource resource =
        I18nResource.builder()
            .content(mergedJsonString)
            .contentHash(Integer.toString(hashCode))
            .lastModified(System.currentTimeMillis())
            .build();

    ResourceWithCustomJson resourceWithBundle =
        ResourceWithCustomJson.builder().i18nResource(resource).customJson(customJson).build();
    // Overwrites any existing entry; two requests loading the same identifier at once both load,
    // and the last put wins.
    resources.put(request.getUiResourceIdentifier(), resourceWithBundle);
    return resourceWithBundle;
  }

  private Map<String, Object> loadCustomResource(String path) {
    return customJsonLoader.loadJson(path);
  }

  private Map<String, Object> loadStaticResource(String path) {
    return productJsonLoader.loadJson(path);
  }

  /**
   * Frames existing resources with {@link I18nCache} in order for it to support cache
   * invalidation/eviction
   */
  @Getter
  @AllArgsConstructor
  @Builder
  private static final class ResourceWithCustomJson {

    private I18nResource i18nResource;
    /**
     * Kept so later requests can detect a change in the custom resource.
     */
    private Map<String, Object> customJson;
  }

  public enum CacheType {
    MUTABLE,
    IMMUTABLE
  }
}
