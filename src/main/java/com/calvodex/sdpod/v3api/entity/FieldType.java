/*
 * Field also picks REFERED_FIELD whenever a definition has ref, whatever its type.
 */
package com.calvodex.sdpod.v3api.entity;

/** Value type of an entity field, as given by "type" in api/entities.json. */
public enum FieldType {
    STRING, LONG, DOUBLE, BOOLEAN, DATETIME, REFERED_FIELD
}
