package com.taldezo.iam.servicecontainer.app.domain.service.task;

import com.taldezo.iam.core.misc.util.datatransformer.DataTransformer;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContextDataTransformationService applies a list of {@link DataTransformer}s to data.
 */

@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class ContextDataTransformationService {

    private final List<DataTransformer> dataTransformers;

    /**
     * Transforms each element of a collection using the {@link DataTransformer}s.
     *
     * @param collection        the elements to transform
     * @param transformationKey the key under which each element is passed to the transformers
     * @return a new Set of the transformed elements
     */
    public Set<String> transformCollectionByElement(Collection<String> collection, Map<String, Object> contextDataContainer, String transformationKey) {
        // Linked set keeps input order but merges elements that transform to the same value, e.g.
        // three roles where two map alike yield two entries.
        Set<String> result = Sets.newLinkedHashSet();
        if (collection.isEmpty()) {
            return result;
        }
        for (String role : collection) {
            String r = transformSingleElement(transformationKey, role, contextDataContainer);
            result.add(r);
        }
        return result;
    }

    public String transformSingleElement(String transformationKey, String value, Map<String, Object> contextDataContainer) {
        // With no transformers the value is returned as is, without building a map.
        if (dataTransformers.isEmpty()) {
            return value;
        }
        // Each transformer gets the previous one's output map. The value is read back under the
        // same key, so a transformer that drops the key yields null, and a non-String value throws
        // ClassCastException.
        Map<String, Object> workingData = Maps.newHashMap();
        workingData.put(transformationKey, value);
        for (DataTransformer df : dataTransformers) {
            workingData = df.transform(workingData, contextDataContainer);
        }
        return (String) workingData.get(transformationKey);
    }

    public Map<String, Object> transformData(Map<String, Object> collectionToTransform, Map<String, Object> contextDataContainer) {
        // Copied so the first transformer never receives the caller's map.
        Map<String, Object> workingData = new HashMap<>(collectionToTransform);
        for (DataTransformer df : dataTransformers) {
            workingData = df.transform(workingData, contextDataContainer);
        }
        return workingData;
    }


}
