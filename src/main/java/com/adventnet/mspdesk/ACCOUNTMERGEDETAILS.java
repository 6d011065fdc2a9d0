package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountMergeDetails table. </p> 
*/

public final class ACCOUNTMERGEDETAILS {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private ACCOUNTMERGEDETAILS(){
    }

    /**
     * The table name is mixed case. CHILD_ACCOUNT_IDS is a single column at position 4, whatever
     * number of ids it stores. Positions run from 1 to 7 in column order.
     */
    public static final String TABLE = "AccountMergeDetails";

    /*
    * The index position of the column MERGEID in the table.
    */
    public static final int MERGEID_IDX = 1;

    /**
              * <p> MERGEID represents unique identifier. </p> 
              */
    public static final  String MERGEID = "MERGEID" ;

    /*
    * The index position of the column STATUS in the table.
    */
    public static final int STATUS_IDX = 2;

    /**
              * <p> STATUS represents current status of the merge operation. </p> 
              */
    public static final  String STATUS = "STATUS" ;

    /*
    * The index position of the column PARENT_ACCOUNT_ID in the table.
    */
    public static final int PARENT_ACCOUNT_ID_IDX = 3;

    /**
              * <p> PARENT_ACCOUNT_ID represents the id of the parent account into which the child accounts are merged. </p> 
              */
    public static final  String PARENT_ACCOUNT_ID = "PARENT_ACCOUNT_ID" ;

    /*
    * The index position of the column CHILD_ACCOUNT_IDS in the table.
    */
    public static final int CHILD_ACCOUNT_IDS_IDX = 4;

    /**
              * <p> CHILD_ACCOUNT_IDS represents the ids of the accounts merged to the parent account. </p> 
              */
    public static final  String CHILD_ACCOUNT_IDS = "CHILD_ACCOUNT_IDS" ;

    /*
    * The index position of the column INITIATOR in the table.
    */
    public static final int INITIATOR_IDX = 5;

    /**
              * <p> Account merge request initiator </p> 
              */
    public static final  String INITIATOR = "INITIATOR" ;

    /*
    * The index position of the column INITIATION_TIME in the table.
    */
    public static final int INITIATION_TIME_IDX = 6;

    /**
              * <p> Account merge request initiation time </p> 
              */
    public static final  String INITIATION_TIME = "INITIATION_TIME" ;

    /*
    * The index position of the column ERRORLOGID in the table.
    */
    public static final int ERRORLOGID_IDX = 7;

    /**
              * <p> ERRORLOGID represents the id of the error log generated while merging. </p> 
              */
    public static final  String ERRORLOGID = "ERRORLOGID" ;

}
