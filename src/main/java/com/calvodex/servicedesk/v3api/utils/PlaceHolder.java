/*
 * Each constant computes its value through returnValue when called; UPDATED_TIME ignores the
 * context and reads the clock each time.
 */
package com.calvodex.servicedesk.v3api.utils;

/** Values filled in at the time a record is written. */
public enum PlaceHolder {

    /** The current time in milliseconds. */
    UPDATED_TIME {
        @Override
        public Object returnValue(Object context) {
            return System.currentTimeMillis();
        }
    };

    public abstract Object returnValue(Object context);
}
