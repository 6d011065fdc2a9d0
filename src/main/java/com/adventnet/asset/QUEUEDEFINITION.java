package com.adventnet.asset;

/**
 * <p> Column names and index positions of the QueueDefinition table. </p> 
*/

public final class QUEUEDEFINITION {

    /**
     * Private constructor, so the class only groups constants for the QueueDefinition table.
     */
    private QUEUEDEFINITION(){
    }

    /**
     * The table name is mixed case and differs from the upper-case class name. Refer to the table
     * by this exact string.
     */
    public static final String TABLE = "QueueDefinition";

    /*
    * The index position of the column QUEUEID in the table.
    */
    public static final int QUEUEID_IDX = 1;

    /**
              * <p> Unique identifier of a Queue. </p> 
              */
    public static final  String QUEUEID = "QUEUEID" ;

    /*
    * The index position of the column QUEUENAME in the table.
    */
    public static final int QUEUENAME_IDX = 2;

    /**
              * <p> Name of a Queue. </p> 
              */
    public static final  String QUEUENAME = "QUEUENAME" ;

    /*
    * The index position of the column QUEUEDESCRIPTION in the table.
    */
    public static final int QUEUEDESCRIPTION_IDX = 3;

    /**
              * <p> Some description about a Queue. </p> 
              */
    public static final  String QUEUEDESCRIPTION = "QUEUEDESCRIPTION" ;

    /*
    * The index position of the column SITEID in the table.
    */
    public static final int SITEID_IDX = 4;

    /**
              * <p> Unique identifier of a SITE. </p> 
              */
    public static final  String SITEID = "SITEID" ;

    /*
    * The index position of the column SENDERNAME in the table.
    */
    public static final int SENDERNAME_IDX = 5;

    /**
              * <p> Name of the sender of a notification mail. </p> 
              */
    public static final  String SENDERNAME = "SENDERNAME" ;

    /*
    * The index position of the column REPLYADDRESS in the table.
    */
    public static final int REPLYADDRESS_IDX = 6;

    /**
              * <p> Reply-to address for a Queue. </p> 
              */
    public static final  String REPLYADDRESS = "REPLYADDRESS" ;

    /*
    * The index position of the column ISDELETED in the table.
    */
    public static final int ISDELETED_IDX = 7;

    /**
              * <p> Queue deleted or not. </p> 
              */
    public static final  String ISDELETED = "ISDELETED" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 8;

    /**
     * HELPDESKID is position 8, and IS_ACCOUNT_ACTIVE follows it at 9. A column added before it
     * would renumber both.
     */
    public static final  String HELPDESKID = "HELPDESKID" ;

    /*
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 9;

    /**
              * <p> Corresponding account of the instance will be <br> Active (true)/Inactive (false). </p> 
              */
    public static final  String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE" ;

}
