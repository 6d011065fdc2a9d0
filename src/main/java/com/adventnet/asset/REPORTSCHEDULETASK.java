package com.adventnet.asset;

/**
 * <p> Column names and index positions of the ReportScheduleTask table. </p> 
*/

public final class REPORTSCHEDULETASK {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private REPORTSCHEDULETASK(){
    }

    /**
     * This is the mixed-case table name. As compile-time constants, these values are copied into
     * callers, so a rename needs those callers recompiled.
     */
    public static final String TABLE = "ReportScheduleTask";

    /*
    * The index position of the column TASKID in the table.
    */
    public static final int TASKID_IDX = 1;

    /**
              * <p> Unique identifier of the scheduled task. </p> 
              */
    public static final  String TASKID = "TASKID" ;

    /*
    * The index position of the column SCHEDULELOCATION in the table.
    */
    public static final int SCHEDULELOCATION_IDX = 2;

    /**
     * SCHEDULELOCATION is position 2, between TASKID and MAILID. Positions 1 to 12 follow column
     * order and must move together if columns are reordered.
     */
    public static final  String SCHEDULELOCATION = "SCHEDULELOCATION" ;

    /*
    * The index position of the column MAILID in the table.
    */
    public static final int MAILID_IDX = 3;

    /**
              * <p> Email id to send the report to. </p> 
              */
    public static final  String MAILID = "MAILID" ;

    /*
    * The index position of the column CC_MAILID in the table.
    */
    public static final int CC_MAILID_IDX = 4;

    /**
              * <p> CC mail id for the report mail. </p> 
              */
    public static final  String CC_MAILID = "CC_MAILID" ;

    /*
    * The index position of the column BCC_MAILID in the table.
    */
    public static final int BCC_MAILID_IDX = 5;

    /**
              * <p> BCC mail id for the report mail. </p> 
              */
    public static final  String BCC_MAILID = "BCC_MAILID" ;

    /*
    * The index position of the column SUBJECT in the table.
    */
    public static final int SUBJECT_IDX = 6;

    /**
              * <p> Subject field of the report mail. </p> 
              */
    public static final  String SUBJECT = "SUBJECT" ;

    /*
    * The index position of the column MESSAGE in the table.
    */
    public static final int MESSAGE_IDX = 7;

    /**
              * <p> Message field of the report mail. </p> 
              */
    public static final  String MESSAGE = "MESSAGE" ;

    /*
    * The index position of the column OWNERID in the table.
    */
    public static final int OWNERID_IDX = 8;

    /**
     * OWNERID is position 8, after the mail-related columns at positions 3 to 7.
     */
    public static final  String OWNERID = "OWNERID" ;

    /*
    * The index position of the column REPORT_TYPE in the table.
    */
    public static final int REPORT_TYPE_IDX = 9;

    /**
              * <p> Type of the report. </p> 
              */
    public static final  String REPORT_TYPE = "REPORT_TYPE" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 10;

    /**
     * HELPDESKID is position 10, not the last. IS_DOWNLOADABLELINK and IS_ACCOUNT_ACTIVE follow at
     * 11 and 12.
     */
    public static final  String HELPDESKID = "HELPDESKID" ;

    /*
    * The index position of the column IS_DOWNLOADABLELINK in the table.
    */
    public static final int IS_DOWNLOADABLELINK_IDX = 11;

    /**
              * <p> true if a downloadable link is given instead of attaching the report in the mail </p> 
              */
    public static final  String IS_DOWNLOADABLELINK = "IS_DOWNLOADABLELINK" ;

    /*
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 12;

    /**
              * <p> Corresponding account of the instance will be <br> Active (true)/Inactive (false). </p> 
              */
    public static final  String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE" ;

}
