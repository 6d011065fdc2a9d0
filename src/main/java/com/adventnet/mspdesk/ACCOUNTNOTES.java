package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountNotes table. </p> 
*/

public final class ACCOUNTNOTES {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private ACCOUNTNOTES(){
    }

    /**
     * The table name is mixed case. Positions run from 1 to 9 without gaps.
     */
    public static final String TABLE = "AccountNotes";

    /*
    * The index position of the column NOTESID in the table.
    */
    public static final int NOTESID_IDX = 1;

    /**
     * NOTESID is position 1 here, and the attachment and image tables also have a NOTESID column.
     */
    public static final  String NOTESID = "NOTESID" ;

    /*
    * The index position of the column USERID in the table.
    */
    public static final int USERID_IDX = 2;

    /**
     * USERID is position 2.
     */
    public static final  String USERID = "USERID" ;

    /*
    * The index position of the column RECORDEDDATE in the table.
    */
    public static final int RECORDEDDATE_IDX = 3;

    /**
              * <p> Date and time when the Notes recorded. </p> 
              */
    public static final  String RECORDEDDATE = "RECORDEDDATE" ;

    /*
    * The index position of the column DESCRIPTION in the table.
    */
    public static final int DESCRIPTION_IDX = 4;

    /**
              * <p> Description of the Notes. </p> 
              */
    public static final  String DESCRIPTION = "DESCRIPTION" ;

    /*
    * The index position of the column HASATTACHMENT in the table.
    */
    public static final int HASATTACHMENT_IDX = 5;

    /**
              * <p> Whether the Notes has attachments. </p> 
              */
    public static final  String HASATTACHMENT = "HASATTACHMENT" ;

    /*
    * The index position of the column UPDATEDBY in the table.
    */
    public static final int UPDATEDBY_IDX = 6;

    /**
     * UPDATEDBY and UPDATEDTIME are positions 6 and 7, after HASATTACHMENT at 5.
     */
    public static final  String UPDATEDBY = "UPDATEDBY" ;

    /*
    * The index position of the column UPDATEDTIME in the table.
    */
    public static final int UPDATEDTIME_IDX = 7;

    public static final  String UPDATEDTIME = "UPDATEDTIME" ;

    /*
    * The index position of the column ISPUBLIC in the table.
    */
    public static final int ISPUBLIC_IDX = 8;

    /**
              * <p> Whether the note is public. </p> 
              */
    public static final  String ISPUBLIC = "ISPUBLIC" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 9;

    /**
     * HELPDESKID is position 9, the last column.
     */
    public static final  String HELPDESKID = "HELPDESKID" ;

}
