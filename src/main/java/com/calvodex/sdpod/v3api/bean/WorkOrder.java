/*
 * Adds no behaviour; everything comes from EntityBeanObject.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A request record of the v3 API ("request" entity) in its JSON form.
 */
public class WorkOrder extends EntityBeanObject {

    public WorkOrder() {
        super();
    }
}
