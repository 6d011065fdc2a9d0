/*
 * Plain data holder with three public String fields and no behaviour.
 */
package com.adventnet.servicedesk.setup.util;

/**
 * An organization (or site) entry of a selection list: id, name and description.
 */
public class Organization {

    public String ORG_ID;

    public String NAME;

    public String DESCRIPTION;
}
