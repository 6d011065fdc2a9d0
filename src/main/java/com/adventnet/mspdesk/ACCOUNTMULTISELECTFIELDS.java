package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountMultiSelectFields table. </p> 
*/

public final class ACCOUNTMULTISELECTFIELDS {

    /**
     * Private constructor, so the class holds only static constants.
     */
    private ACCOUNTMULTISELECTFIELDS(){
    }

    /**
     * The table name is mixed case.
     */
    public static final String TABLE = "AccountMultiSelectFields";

    /*
    * The index position of the column ID in the table.
    */
    public static final int ID_IDX = 1;

    /**
     * ID is position 1.
     */
    public static final  String ID = "ID" ;

    /*
    * The index position of the column INSTANCE_ID in the table.
    */
    public static final int INSTANCE_ID_IDX = 2;

    /**
     * INSTANCE_ID is position 2.
     */
    public static final  String INSTANCE_ID = "INSTANCE_ID" ;

}
