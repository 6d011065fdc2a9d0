/*
 * Two sign-in methods, each tied to the fixed AUTHTYPEID value stored with mail port rows.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How the program signs in to a mail server; its id is the AUTHTYPEID of the mail port rows.
 */
public enum MailAuthType {
    BASIC(1L),
    OAUTH(2L);

    private final Long id;

    MailAuthType(Long id) {
        this.id = id;
    }

    /**
     * Null-safe: a null type gives a null id.
     */
    public static Long getId(MailAuthType authType) {
        return authType == null ? null : authType.id;
    }
}
