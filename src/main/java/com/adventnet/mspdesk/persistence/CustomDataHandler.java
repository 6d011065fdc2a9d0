/*
 * One-method hook: the implementation edits the given DataObject in place, and any exception it
 * throws reaches its caller.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A handler named in a Handler element of DataHandler.xml (DataObjectHandler): it changes or adds
 * rows of the DataObject being created for its table.
 */
public interface CustomDataHandler {

	void handleDataObject(DataObject dataObject) throws Exception;
}
