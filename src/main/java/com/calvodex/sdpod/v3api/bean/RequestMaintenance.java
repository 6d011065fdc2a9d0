/*
 * Exposes the requester and site of a maintenance request as ids, each read by getReferenceId from
 * the inherited record.
 */
package com.calvodex.sdpod.v3api.bean;

/** A maintenance request record; its requester and site are references held as {"id": ...}. */
public class RequestMaintenance extends EntityBeanObject {

    public RequestMaintenance() {
        super();
    }

    public Long getRequesterID() {
        return getReferenceId("requester");
    }

    public Long getSiteID() {
        return getReferenceId("site");
    }
}
