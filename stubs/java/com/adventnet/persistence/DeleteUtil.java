// Stand-in for the vendor persistence framework: runs a DeleteQueryImpl.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQueryImpl;

public final class DeleteUtil {

    private DeleteUtil() {
    }

    /** Deletes the query table's rows (all of them unless the query has a Criteria). */
    public static int executeDelete(DeleteQueryImpl query) throws DataAccessException {
        return DataAccess.executeDelete(query);
    }
}
