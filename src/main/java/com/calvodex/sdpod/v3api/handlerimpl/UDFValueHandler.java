/*
 * Answers the dynamic-field lookup for any UDF holder with a new, empty, insertion-ordered map on
 * each call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/** The user-defined fields under a UDF holder field. The registry holds no user-defined fields, so there are none. */
public class UDFValueHandler {

    public static Map<String, Field> getDynamicFields(Field holder) {
        return new LinkedHashMap<>();
    }
}
