package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountToNotes table. </p> 
*/

public final class ACCOUNTTONOTES {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private ACCOUNTTONOTES(){
    }

    /**
     * The table name is mixed case. NOTESID is position 2 here but position 1 in AccountNotes.
     */
    public static final String TABLE = "AccountToNotes";

    /*
    * The index position of the column ACCOUNTID in the table.
    */
    public static final int ACCOUNTID_IDX = 1;

    /**
              * <p> Unique identifier of a Account. </p> 
              */
    public static final  String ACCOUNTID = "ACCOUNTID" ;

    /*
    * The index position of the column NOTESID in the table.
    */
    public static final int NOTESID_IDX = 2;

    /**
              * <p> Stores the ID of the corresponding Notes. </p> 
              */
    public static final  String NOTESID = "NOTESID" ;

}
