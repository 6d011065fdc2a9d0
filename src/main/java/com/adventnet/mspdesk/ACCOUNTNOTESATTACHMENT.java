package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountNotesAttachment table. </p> 
*/

public final class ACCOUNTNOTESATTACHMENT {

    /**
     * Private constructor, so the class holds only static constants.
     */
    private ACCOUNTNOTESATTACHMENT(){
    }

    /**
     * The table name is mixed case.
     */
    public static final String TABLE = "AccountNotesAttachment";

    /*
    * The index position of the column ATTACHMENTID in the table.
    */
    public static final int ATTACHMENTID_IDX = 1;

    /**
     * ATTACHMENTID is position 1. NOTESID follows at 2.
     */
    public static final  String ATTACHMENTID = "ATTACHMENTID" ;

    /*
    * The index position of the column NOTESID in the table.
    */
    public static final int NOTESID_IDX = 2;

    /**
              * <p> Stores the ID of the corresponding Notes. </p> 
              */
    public static final  String NOTESID = "NOTESID" ;

}
