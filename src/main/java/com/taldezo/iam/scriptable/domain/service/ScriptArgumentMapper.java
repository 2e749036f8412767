/*
 * Contract for converting script inputs into plain values before they reach an interpreter,
 * reporting any failure as a ScriptError.
 */
package com.taldezo.iam.scriptable.domain.service;

import com.taldezo.iam.base.misc.result.Result;

import java.util.Map;

/**
 * Turns the inputs of a script into plain values that every script language can take: String,
 * Boolean, Number, List and Map with String keys, and null.
 */
public interface ScriptArgumentMapper {

    Result<Map<String, Object>, ScriptError> mapArguments(Map<String, Object> inputs);
}
