/*
 * Declares two CMDB hooks: whether a user may reach a CI, and recording a CI change's history from
 * the form and from the new and old DataObjects.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * The CMDB hooks that the MSP CMDB util class answers for accounts.
 */
public interface MSPCMDBUtilStub {

    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception;

    public void insertCIHistoryInfo(DataObject dObj, AddCIForm form, DataObject oldDO, Boolean isUserOrDept) throws Exception;
}
