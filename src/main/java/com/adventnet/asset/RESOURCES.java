package com.adventnet.asset;

/**
 * <p> Column names and index positions of the Resources table. </p><br> 
*/

public final class RESOURCES {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private RESOURCES(){
    }

    /**
     * The table name is mixed case. Positions in this class run from 1 to 43 without gaps.
     */
    public static final String TABLE = "Resources";

    /*
    * The index position of the column RESOURCEID in the table.
    */
    public static final int RESOURCEID_IDX = 1;

    /**
              * <p> Unique Id of the resource. </p> 
              */
    public static final  String RESOURCEID = "RESOURCEID" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 2;

    /**
     * HELPDESKID is position 2 here, right after RESOURCEID, while other tables place it later.
     * Positional reads must use RESOURCES.HELPDESKID_IDX.
     */
    public static final  String HELPDESKID = "HELPDESKID" ;

    /*
    * The index position of the column RESOURCENAME in the table.
    */
    public static final int RESOURCENAME_IDX = 3;

    /**
              * <p> The resource name. </p> 
              */
    public static final  String RESOURCENAME = "RESOURCENAME" ;

    /*
    * The index position of the column ACQUISITIONDATE in the table.
    */
    public static final int ACQUISITIONDATE_IDX = 4;

    /**
     * ACQUISITIONDATE, WARRANTYEXPIRY and EXPIRYDATE are three separate columns at positions 4, 5
     * and 6.
     */
    public static final  String ACQUISITIONDATE = "ACQUISITIONDATE" ;

    /*
    * The index position of the column WARRANTYEXPIRY in the table.
    */
    public static final int WARRANTYEXPIRY_IDX = 5;

    public static final  String WARRANTYEXPIRY = "WARRANTYEXPIRY" ;

    /*
    * The index position of the column EXPIRYDATE in the table.
    */
    public static final int EXPIRYDATE_IDX = 6;

    public static final  String EXPIRYDATE = "EXPIRYDATE" ;

    /*
    * The index position of the column COMPONENTID in the table.
    */
    public static final int COMPONENTID_IDX = 7;

    /**
     * COMPONENTID is position 7.
     */
    public static final  String COMPONENTID = "COMPONENTID" ;

    /*
    * The index position of the column ASSETTAG in the table.
    */
    public static final int ASSETTAG_IDX = 8;

    /**
     * ASSETTAG, SERIALNO and BARCODEID are separate columns at positions 8, 9 and 10.
     */
    public static final  String ASSETTAG = "ASSETTAG" ;

    /*
    * The index position of the column SERIALNO in the table.
    */
    public static final int SERIALNO_IDX = 9;

    public static final  String SERIALNO = "SERIALNO" ;

    /*
    * The index position of the column BARCODEID in the table.
    */
    public static final int BARCODEID_IDX = 10;

    public static final  String BARCODEID = "BARCODEID" ;

    /*
    * The index position of the column PURCHASELOTID in the table.
    */
    public static final int PURCHASELOTID_IDX = 11;

    /**
     * PURCHASELOTID, PURCHASEORDERID and VENDORID are positions 11, 12 and 13.
     */
    public static final  String PURCHASELOTID = "PURCHASELOTID" ;

    /*
    * The index position of the column PURCHASEORDERID in the table.
    */
    public static final int PURCHASEORDERID_IDX = 12;

    public static final  String PURCHASEORDERID = "PURCHASEORDERID" ;

    /*
    * The index position of the column VENDORID in the table.
    */
    public static final int VENDORID_IDX = 13;

    public static final  String VENDORID = "VENDORID" ;

    /*
    * The index position of the column RESOURCESTATEID in the table.
    */
    public static final int RESOURCESTATEID_IDX = 14;

    /**
              * <p> Indicates the current state of the resource. </p> 
              */
    public static final  String RESOURCESTATEID = "RESOURCESTATEID" ;

    /*
    * The index position of the column SITEID in the table.
    */
    public static final int SITEID_IDX = 15;

    /**
     * SITEID is position 15 here, but 9 in CI and 4 in QueueDefinition. The same name does not
     * mean the same position.
     */
    public static final  String SITEID = "SITEID" ;

    /*
    * The index position of the column DEPRECIATIONID in the table.
    */
    public static final int DEPRECIATIONID_IDX = 16;

    public static final  String DEPRECIATIONID = "DEPRECIATIONID" ;

    /*
    * The index position of the column IS_ASSET_DEPRECIATION in the table.
    */
    public static final int IS_ASSET_DEPRECIATION_IDX = 17;

    /**
     * IS_ASSET_DEPRECIATION at 17 is a different column from ISDEPRECIATIONCONFIGURED at 18 and
     * ISDEPRECIATIONCALCULATED at 19. The underscore style differs, so one name cannot be derived
     * from another.
     */
    public static final  String IS_ASSET_DEPRECIATION = "IS_ASSET_DEPRECIATION" ;

    /*
    * The index position of the column ISDEPRECIATIONCONFIGURED in the table.
    */
    public static final int ISDEPRECIATIONCONFIGURED_IDX = 18;

    /**
              * <p> Whether depreciation is configured. </p> 
              */
    public static final  String ISDEPRECIATIONCONFIGURED = "ISDEPRECIATIONCONFIGURED" ;

    /*
    * The index position of the column ISDEPRECIATIONCALCULATED in the table.
    */
    public static final int ISDEPRECIATIONCALCULATED_IDX = 19;

    /**
              * <p> Whether depreciation is calculated. </p> 
              */
    public static final  String ISDEPRECIATIONCALCULATED = "ISDEPRECIATIONCALCULATED" ;

    /*
    * The index position of the column ISPERSONAL in the table.
    */
    public static final int ISPERSONAL_IDX = 20;

    /**
     * ISPERSONAL is position 20, just before DESCRIPTION at 21.
     */
    public static final  String ISPERSONAL = "ISPERSONAL" ;

    /*
    * The index position of the column DESCRIPTION in the table.
    */
    public static final int DESCRIPTION_IDX = 21;

    /**
              * <p> The resource description. </p> 
              */
    public static final  String DESCRIPTION = "DESCRIPTION" ;

    /*
    * The index position of the column LOCATION in the table.
    */
    public static final int LOCATION_IDX = 22;

    /**
              * <p> The location where the resource is present. </p> 
              */
    public static final  String LOCATION = "LOCATION" ;

    /*
    * The index position of the column UPTIME in the table.
    */
    public static final int UPTIME_IDX = 23;

    /**
     * UPTIME and SYSNAME are positions 23 and 24.
     */
    public static final  String UPTIME = "UPTIME" ;

    /*
    * The index position of the column SYSNAME in the table.
    */
    public static final int SYSNAME_IDX = 24;

    public static final  String SYSNAME = "SYSNAME" ;

    /*
    * The index position of the column SCANSERIALNUMBER in the table.
    */
    public static final int SCANSERIALNUMBER_IDX = 25;

    /**
     * SCANSERIALNUMBER at 25 is a separate column from SERIALNO at 9.
     */
    public static final  String SCANSERIALNUMBER = "SCANSERIALNUMBER" ;

    /*
    * The index position of the column ISLOANABLE in the table.
    */
    public static final int ISLOANABLE_IDX = 26;

    /**
              * <p> Whether the resource can be loaned. </p> 
              */
    public static final  String ISLOANABLE = "ISLOANABLE" ;

    /*
    * The index position of the column RETAINUSERSITE in the table.
    */
    public static final int RETAINUSERSITE_IDX = 27;

    /**
     * RETAINUSERSITE is position 27, between ISLOANABLE and IPADDRESSES.
     */
    public static final  String RETAINUSERSITE = "RETAINUSERSITE" ;

    /*
    * The index position of the column IPADDRESSES in the table.
    */
    public static final int IPADDRESSES_IDX = 28;

    /**
              * <p> IP addresses of the resource. </p> 
              */
    public static final  String IPADDRESSES = "IPADDRESSES" ;

    /*
    * The index position of the column PRIMARYIPADDRESS in the table.
    */
    public static final int PRIMARYIPADDRESS_IDX = 29;

    /**
              * <p> Primary IP address of the resource. </p> 
              */
    public static final  String PRIMARYIPADDRESS = "PRIMARYIPADDRESS" ;

    /*
    * The index position of the column MACADDRESSES in the table.
    */
    public static final int MACADDRESSES_IDX = 30;

    /**
              * <p> MAC addresses of the resource. </p> 
              */
    public static final  String MACADDRESSES = "MACADDRESSES" ;

    /*
    * The index position of the column CREATEDTIME in the table.
    */
    public static final int CREATEDTIME_IDX = 31;

    /**
              * <p> The time when the resource is created. </p> 
              */
    public static final  String CREATEDTIME = "CREATEDTIME" ;

    /*
    * The index position of the column CREATEDBY in the table.
    */
    public static final int CREATEDBY_IDX = 32;

    /**
              * <p> Who created the resource. </p> 
              */
    public static final  String CREATEDBY = "CREATEDBY" ;

    /*
    * The index position of the column CHASSISTYPEID in the table.
    */
    public static final int CHASSISTYPEID_IDX = 33;

    /**
              * <p> Id of the chassis type </p> 
              */
    public static final  String CHASSISTYPEID = "CHASSISTYPEID" ;

    /*
    * The index position of the column ENTITY_ID in the table.
    */
    public static final int ENTITY_ID_IDX = 34;

    /**
     * ENTITY_ID is position 34 here but 2 in CI, so use the owning class's _IDX.
     */
    public static final  String ENTITY_ID = "ENTITY_ID" ;

    /*
    * The index position of the column RESOURCECATEGORYID in the table.
    */
    public static final int RESOURCECATEGORYID_IDX = 35;

    /**
     * RESOURCECATEGORYID is position 35, after CHASSISTYPEID at 33.
     */
    public static final  String RESOURCECATEGORYID = "RESOURCECATEGORYID" ;

    /*
    * The index position of the column RESOURCETYPEID in the table.
    */
    public static final int RESOURCETYPEID_IDX = 36;

    /**
     * RESOURCETYPEID is position 36, directly after RESOURCECATEGORYID.
     */
    public static final  String RESOURCETYPEID = "RESOURCETYPEID" ;

    /*
    * The index position of the column ASSET_DESCRIPTION in the table.
    */
    public static final int ASSET_DESCRIPTION_IDX = 37;

    /**
     * ASSET_DESCRIPTION at 37 is a separate column from DESCRIPTION at 21.
     */
    public static final  String ASSET_DESCRIPTION = "ASSET_DESCRIPTION" ;

    /*
    * The index position of the column CREATION_SOURCE in the table.
    */
    public static final int CREATION_SOURCE_IDX = 38;

    /**
     * CREATION_SOURCE is position 38, the first of three source columns at 38 to 40.
     */
    public static final  String CREATION_SOURCE = "CREATION_SOURCE" ;

    /*
    * The index position of the column PRODUCT_TYPE_LAST_MODIFIED_SOURCE in the table.
    */
    public static final int PRODUCT_TYPE_LAST_MODIFIED_SOURCE_IDX = 39;

    /**
     * PRODUCT_TYPE_LAST_MODIFIED_SOURCE at 39 and PRODUCT_LAST_MODIFIED_SOURCE at 40 are distinct
     * columns whose names differ only by TYPE_.
     */
    public static final  String PRODUCT_TYPE_LAST_MODIFIED_SOURCE = "PRODUCT_TYPE_LAST_MODIFIED_SOURCE" ;

    /*
    * The index position of the column PRODUCT_LAST_MODIFIED_SOURCE in the table.
    */
    public static final int PRODUCT_LAST_MODIFIED_SOURCE_IDX = 40;

    public static final  String PRODUCT_LAST_MODIFIED_SOURCE = "PRODUCT_LAST_MODIFIED_SOURCE" ;

    /*
    * The index position of the column ASSET_LOCATION in the table.
    */
    public static final int ASSET_LOCATION_IDX = 41;

    /**
     * ASSET_LOCATION at 41 is a separate column from LOCATION at 22.
     */
    public static final  String ASSET_LOCATION = "ASSET_LOCATION" ;

    /*
    * The index position of the column STATE_HISTORY_COMMENTS in the table.
    */
    public static final int STATE_HISTORY_COMMENTS_IDX = 42;

    /**
     * STATE_HISTORY_COMMENTS is position 42. Only IS_ACCOUNT_ACTIVE follows, at 43, closing the
     * 1-to-43 range.
     */
    public static final  String STATE_HISTORY_COMMENTS = "STATE_HISTORY_COMMENTS" ;

    /*
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 43;

    /**
              * <p> Corresponding account of the instance will be <br> Active (true)/Inactive (false). </p> 
              */
    public static final  String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE" ;

}
