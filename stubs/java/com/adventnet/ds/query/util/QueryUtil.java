// Stand-in for the vendor query framework: stores SelectQuery objects in the database and reads
// them back. A stored query is one row of the table SelectQuery (see schema.sql, section "stored
// queries"): QUERYID (generated), TABLENAME (base table) and QUERYDATA, the query object in Java
// serialized form, Base64-encoded. Reading it back accepts only the query classes, plain value
// types and collections/arrays of them.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public final class QueryUtil {

    public static final String TABLE = "SelectQuery";

    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=200;com.adventnet.ds.query.*;java.lang.*;java.math.*;java.util.*;!*");

    private QueryUtil() {
    }

    /** Adds the row describing the query to the DataObject and returns it; QUERYID is set when the DataObject is written. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        Row row = new Row(TABLE);
        row.set("TABLENAME", ((SelectQueryImpl) query).getBaseTable().getTableName());
        row.set("QUERYDATA", encode(query));
        dataObject.addRow(row);
        return row;
    }

    /** The stored query, or null when there is none with this id. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "QUERYID"), queryId, 0));
        Row row = dobj.getRow(TABLE);
        if (row == null) {
            return null;
        }
        return decode((String) row.get("QUERYDATA"));
    }

    static String encode(SelectQuery query) throws DataAccessException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(query);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new DataAccessException("Cannot store query: " + e.getMessage(), e);
        }
    }

    static SelectQuery decode(String data) throws DataAccessException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            in.setObjectInputFilter(FILTER);
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            throw new DataAccessException("Cannot read stored query: " + e.getMessage(), e);
        }
    }
}
