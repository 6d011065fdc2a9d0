/*
 * Unlike CustomDataHandler, the handler also gets the row configuration, the source table and the
 * operation, so one implementation can serve several configured rows.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A handler named in a Handler element of DataHandler.xml for rows with a ForEach attribute
 * (DataObjectHandler): it adds one row of dataRow's table per value of the ForEach column of the
 * source table's rows. operation is "insert" or "update".
 */
public interface MultiValueCustomHandler {

	void handleDataObject(DataObject dataObject, DataRow dataRow, String sourceTableName, String operation) throws Exception;
}
