/*
 * Maps the convenience-operation name carried by an account API request to a fixed set of named
 * operations, and admits each one only for a particular request kind and licence or client
 * context. Every constant holds a URL string and overrides isSupportedEntityOperation with its own
 * check on the request's operation type, plus licence, web-client or MDH conditions. A static map
 * from URL string to constant is built once when the enum loads. getOperation looks up the
 * request's name in that map and returns the constant only if its own check also passes; otherwise
 * it returns null.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AccountConvenienceOperations {
    
    /**
     * Constants that test only for GET are open to any licence and client; later constants add
     * licence, web-client or setup conditions to the operation check.
     */
    GET_TECHNICIANS("get_technicians") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET;
        }
    },
    GET_ACCOUNT_CONTRACTS("accountcontracts") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET;
        }
    },
    GET_SITES("get_sites") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET;
        }
    },
    INFO("info") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET;
        }
    },                        
    
    GET_CONFFIELDS("get_conffields") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET;
        }
    },
    SOLD_PRODUCTS("sold_products") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            // Besides being a GET, this one is offered only when the SCP licence check returns
            // true.
            return apiRequest.operation == EntityOperation.GET && ServiceDeskUtil.isSCPLicense();
        }
    },
    
    MARK_AS_ACTIVE("mark_as_active") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.UPDATE && ServiceDeskUtil.isSCPLicense();
        }
    },
    MARK_AS_INACTIVE("mark_as_inactive") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.UPDATE && ServiceDeskUtil.isSCPLicense();
        }
    },    
    COPY_TO_PORTAL("copy_to_portal") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            // Three conditions, checked left to right with short-circuiting, so the MDH setup is
            // consulted only for an ADD under an SCP licence; any false result rejects the
            // request.
            return apiRequest.operation == EntityOperation.ADD && ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup();
        }
    },
    
    GET_ALL_ACCOUNTS("get_all_accounts") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET && apiRequest.isFromWebClient();
        }
    },
    UPDATE_LOGIN_WEB_URL("update_login_web_url") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            // This is the reverse of the SCP licence condition used by the mark-as-active and
            // inactive operations, so an SCP install never gets this operation.
            return apiRequest.operation == EntityOperation.UPDATE && !ServiceDeskUtil.isSCPLicense();
        }
    },
    GET_DC_UNMAPPED_ACCOUNTS("_get_dc_unmapped_accounts") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET && ServiceDeskUtil.isMSPLicense();
        }
    },
    GET_DC_UNMAPPED_CUSTOMERS("_get_dc_unmapped_customers") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET && ServiceDeskUtil.isMSPLicense();
        }
    },
    
    GET_ACCOUNT_CONFIG_FOR_UI("get_account_config_for_ui") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.GET && apiRequest.isFromWebClient() && !ServiceDeskUtil.isSCPLicense();
        }
    },
    
    ASSIGN_SOLUTIONS_TO_ACCOUNT("_assign_solutions_to_account") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.UPDATE && apiRequest.isFromWebClient();
        }
    },
    
    ASSIGN_NOTIFICATIONS_TO_ACCOUNT("_assign_notifications_to_account") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.UPDATE && apiRequest.isFromWebClient();
        }
    },
    
    ARCHIVE("_archive") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            // An archive needs all three: an UPDATE, a request from the web client, and the MSP
            // licence check returning true.
            return apiRequest.operation == EntityOperation.UPDATE &&  apiRequest.isFromWebClient() && ServiceDeskUtil.isMSPLicense();
        }
    },
    
    MERGE_ACCOUNTS("_merge") {
        @Override
        public boolean isSupportedEntityOperation(APIRequest apiRequest) {
            return apiRequest.operation == EntityOperation.UPDATE && !ServiceDeskUtil.isSCPLicense();
        }
    };

    /**
     * Besides being returned to callers, the URL string is the key under which the constant is
     * found in the lookup map, so it must be unique across constants.
     */
    private String urlString = null;

    AccountConvenienceOperations(String urlString) {
        this.urlString = urlString;
    }

    public String getURLString() {
        return this.urlString;
    }

    private String jsonKeyString = null;

    /**
     * Stores both strings. None of the constants shown uses this constructor.
     */
    AccountConvenienceOperations(String urlString, String jsonKeyString) {
        this.urlString = urlString;
        this.jsonKeyString = jsonKeyString;
    }

    /**
     * For every constant shown, which passes only a URL string, this returns null.
     */
    public String getJSONKeyString() {
        return this.jsonKeyString;
    }

    /**
     * Each constant must override this. It is called by getOperation only after the name lookup
     * has already matched.
     */
    public abstract boolean isSupportedEntityOperation(APIRequest apiRequest);

    /**
     * Read-only after the static block fills it, so lookups need no locking.
     */
    private static final Map<String, AccountConvenienceOperations> ACCOUNT_OPERATIONS;

    static {
        // An enum's static block runs after all constants are built, so values() is complete here.
        // Two constants sharing a URL string would clash, and the one declared later would replace
        // the earlier in the map.
        Map<String, AccountConvenienceOperations> urlStrToOperationMap = new HashMap<>();

        for (AccountConvenienceOperations op : AccountConvenienceOperations.values()) {
            urlStrToOperationMap.put(op.urlString, op);
        }

        ACCOUNT_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
    }

    public static AccountConvenienceOperations getOperation(APIRequest apiRequest) {

        // An unknown name, or a null one, finds no entry and ends in a null result.
        AccountConvenienceOperations accConvenienceOp = ACCOUNT_OPERATIONS.get(apiRequest.convenienceOperationName);

        // A name match alone is not enough. For example, "mark_as_active" sent with a GET
        // operation finds its constant, fails the UPDATE check and falls through to null.
        if (accConvenienceOp != null && accConvenienceOp.isSupportedEntityOperation(apiRequest)) {
            return accConvenienceOp;
        }

        // Null covers both an unknown name and one that is not allowed for this request, so
        // callers cannot tell these apart and must handle null.
        return null;
    }
}
