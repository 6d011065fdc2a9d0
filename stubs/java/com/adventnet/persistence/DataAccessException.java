// Stand-in for the vendor persistence framework: a failed read or write. Constraint errors carry
// the error-code names the code hands on: ER_DUP_ENTRY, ER_NO_REFERENCED_ROW, ER_BAD_NULL_ERROR,
// ER_ROW_IS_REFERENCED, ER_NO_DATA_EXISTS.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public static final String ER_DUP_ENTRY = "ER_DUP_ENTRY";
    public static final String ER_NO_REFERENCED_ROW = "ER_NO_REFERENCED_ROW";
    public static final String ER_BAD_NULL_ERROR = "ER_BAD_NULL_ERROR";
    public static final String ER_ROW_IS_REFERENCED = "ER_ROW_IS_REFERENCED";
    public static final String ER_NO_DATA_EXISTS = "ER_NO_DATA_EXISTS";

    private String errorCode;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The ER_* name of a constraint error, else null. */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** Wraps a JDBC error, naming the constraint errors H2 reports. */
    public static DataAccessException fromSQLException(String message, java.sql.SQLException e) {
        String code = null;
        for (Throwable t = e; t != null && code == null; t = t.getCause()) {
            if (t instanceof java.sql.SQLException) {
                switch (((java.sql.SQLException) t).getErrorCode()) {
                    case 23505: code = ER_DUP_ENTRY; break;
                    case 23506: code = ER_NO_REFERENCED_ROW; break;
                    case 23503: code = ER_ROW_IS_REFERENCED; break;
                    case 23502: code = ER_BAD_NULL_ERROR; break;
                    default: break;
                }
            }
        }
        return new DataAccessException(message + ": " + e.getMessage(), code, e);
    }
}
