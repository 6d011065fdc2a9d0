// Stand-in for the vendor persistence framework: the persistence service interface the product
// reaches through MSPDeskUtil.getMSPPersistenceRemote(); DataAccess.getPersistence() implements it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface Persistence {

    DataObject get(SelectQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;
}
