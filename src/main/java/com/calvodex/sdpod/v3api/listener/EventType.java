/*
 * Two kinds of record change reported to listeners: add, update.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to an entity record that a listener is told about.
 */
public enum EventType {
    ADD,
    UPDATE
}
