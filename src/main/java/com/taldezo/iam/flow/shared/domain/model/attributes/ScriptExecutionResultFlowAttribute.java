/*
 * Keeps a script's result as a map of named values that lives in the user session. Merging passes
 * both maps to IamMaps.mergeMaps together with logWhenOverriding, which logs at debug level each
 * key it is given. Serialization converts each value with the shared Mapifier instance, and
 * demapify reverses this with the same instance's demapify, so the two directions must stay
 * paired.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ScriptExecutionResultFlowAttribute
    implements UserSessionScopedFlowAttribute<ScriptExecutionResultFlowAttribute> {

    Map<String, Object> attributes;

    private static final ELogger LOG = ELoggerFactory.getLogger(ScriptExecutionResultFlowAttribute.class);

    public static ScriptExecutionResultFlowAttribute scriptExecutionResultFlowAttribute(Map<String, Object> result) {
        return new ScriptExecutionResultFlowAttribute(result);
    }

    @Override
    public ScriptExecutionResultFlowAttribute mergeWith(ScriptExecutionResultFlowAttribute newAttribute) {
        Map<String, Object> merged =
            IamMaps.mergeMaps(attributes,
                              newAttribute.attributes,
                              this::logWhenOverriding);
        return scriptExecutionResultFlowAttribute(merged);
    }

    @Override
    public ScriptExecutionResultFlowAttribute copyAttribute() {
        return scriptExecutionResultFlowAttribute(attributes);
    }

    public MapifiedValues mapify() {
        return MapificationUtils.mapifyMap(attributes, Mapifier.getInstance()::mapify);
    }

    public static ScriptExecutionResultFlowAttribute demapify(MapifiedValues values) {
        // values.asMap() supplies the raw stored entries. Each entry is rebuilt through Mapifier's
        // demapify before being wrapped.
        return new ScriptExecutionResultFlowAttribute(MapificationUtils.demapifyMap(values.asMap(), Mapifier.getInstance()::demapify));
    }

    /**
     * Receives only the key, not the old or new value, so this log line never contains script
     * output.
     */
    private void logWhenOverriding(String key) {
        LOG.debug("Scriptable: replacing attribute for key [" + key + "]");
    }
}
