package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountNotesImages table. </p> 
*/

public final class ACCOUNTNOTESIMAGES {

    /**
     * Private constructor, so the class holds only static constants.
     */
    private ACCOUNTNOTESIMAGES(){
    }

    /**
     * The table name is mixed case.
     */
    public static final String TABLE = "AccountNotesImages";

    /*
    * The index position of the column NOTESID in the table.
    */
    public static final int NOTESID_IDX = 1;

    /**
              * <p> Stores the ID of the corresponding Notes. </p> 
              */
    public static final  String NOTESID = "NOTESID" ;

    /*
    * The index position of the column MEDIAID in the table.
    */
    public static final int MEDIAID_IDX = 2;

    /**
     * MEDIAID is position 2, after NOTESID at 1.
     */
    public static final  String MEDIAID = "MEDIAID" ;

}
