/*
 * The servlet maps each HTTP method to one of these; any other method never yields an operation.
 */
package com.calvodex.sdpod.v3api;

/** The four operations of an API call: HTTP POST, GET, PUT and DELETE. */
public enum EntityOperation {
    ADD, GET, UPDATE, DELETE
}
