package com.adventnet.asset;

/**
 * <p> Column names and index positions of the CI table. </p>
*/

public final class CI {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * static constants.
     */
    private CI(){
    }

    /**
     * Every constant here is a compile-time constant, so callers copy its value when they are
     * compiled. After changing one, recompile every class that uses it.
     */
    public static final String TABLE = "CI";

    /*
    * The index position of the column CIID in the table.
    */
    public static final int CIID_IDX = 1;

    /**
              * <p> Unique identifier of the CI. </p> 
              */
    public static final  String CIID = "CIID" ;

    /*
    * The index position of the column ENTITY_ID in the table.
    */
    public static final int ENTITY_ID_IDX = 2;

    /**
     * Positions start at 1 and run without gaps up to 14. Inserting a column shifts every later
     * _IDX value.
     */
    public static final  String ENTITY_ID = "ENTITY_ID" ;

    /*
    * The index position of the column CINAME in the table.
    */
    public static final int CINAME_IDX = 3;

    /**
              * <p> Name of the CI. </p> 
              */
    public static final  String CINAME = "CINAME" ;

    /*
    * The index position of the column DESCRIPTION in the table.
    */
    public static final int DESCRIPTION_IDX = 4;

    /**
              * <p> Description of CI </p> 
              */
    public static final  String DESCRIPTION = "DESCRIPTION" ;

    /*
    * The index position of the column CREATEDDATE in the table.
    */
    public static final int CREATEDDATE_IDX = 5;

    /**
              * <p> Created date of the CI </p> 
              */
    public static final  String CREATEDDATE = "CREATEDDATE" ;

    /*
    * The index position of the column LASTMODIFIED in the table.
    */
    public static final int LASTMODIFIED_IDX = 6;

    /**
              * <p> Last Modified time of the CI. </p> 
              */
    public static final  String LASTMODIFIED = "LASTMODIFIED" ;

    /*
    * The index position of the column CREATED_BY in the table.
    */
    public static final int CREATED_BY_IDX = 7;

    /**
     * This name has an underscore, while the Resources table spells its creator column CREATEDBY.
     * The two strings are not interchangeable.
     */
    public static final  String CREATED_BY = "CREATED_BY" ;

    /*
    * The index position of the column LAST_UPDATED_BY in the table.
    */
    public static final int LAST_UPDATED_BY_IDX = 8;

    public static final  String LAST_UPDATED_BY = "LAST_UPDATED_BY" ;

    /*
    * The index position of the column SITEID in the table.
    */
    public static final int SITEID_IDX = 9;

    public static final  String SITEID = "SITEID" ;

    /*
    * The index position of the column STATUSID in the table.
    */
    public static final int STATUSID_IDX = 10;

    public static final  String STATUSID = "STATUSID" ;

    /*
    * The index position of the column INACTIVE in the table.
    */
    public static final int INACTIVE_IDX = 11;

    public static final  String INACTIVE = "INACTIVE" ;

    /*
    * The index position of the column HASATTACHMENT in the table.
    */
    public static final int HASATTACHMENT_IDX = 12;

    /**
              * <p> Whether the CI has attachments. </p> 
              */
    public static final  String HASATTACHMENT = "HASATTACHMENT" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 13;

    /**
     * HELPDESKID is position 13 in this table but sits elsewhere in other tables, so positional
     * reads must use CI.HELPDESKID_IDX.
     */
    public static final  String HELPDESKID = "HELPDESKID" ;

    /*
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 14;

    /**
              * <p> Corresponding account of the instance will be <br> Active (true)/Inactive (false). </p> 
              */
    public static final  String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE" ;

}
