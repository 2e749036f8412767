package com.taldezo.iam.common.domain.model.contextdata;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;

import java.util.Map;

/**
 * Two entry points so that persisted maps and HTTP request input can be turned into ContextData
 * under different rules. Each call returns a new instance.
 */
public interface ContextDataFactory {
    
    /**
     * Creates {@link ContextData} from persisted key-value map. We call this one if
     * we load this object from persistency. 
     * 
     * @param keyValueMap persisted key-value map
     * @return a new {@link ContextData} constructed from persisted key-value map
     */
    ContextData fromPersistency(Map<String, Object> keyValueMap);

    /**
     * Creates {@link ContextData} from key-value-map provided by HTTP request input.
     * 
     * @param keyValueMap key-value-map provided by HTTP request input
     * @return a new {@link ContextData} constructed from key-value considering filter, order, ...
     */
    ContextData fromInput(Map<String, Object> keyValueMap);

}
