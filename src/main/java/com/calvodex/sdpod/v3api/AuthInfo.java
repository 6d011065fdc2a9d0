/*
 * A plain holder the request carries in authInfo; all fields are public and unset until a caller
 * fills them, so a check must allow for a null parent, field or old record.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** What an authorization check looks at: the operation, the parent in the path and the stored record. */
public class AuthInfo {
    public NavigationInfo parentInfo;
    public EntityOperation originalEntityOperation;
    public Field referringField;
    public String operationName;
    public EntityBeanObject oldBean;
    public boolean isGetList;
}
