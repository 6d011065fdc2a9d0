/*
 * Restricts asset lookups to the requester's department: the requester id is read from the bean
 * being validated, its department is looked up, and a DEPTID equality criterion is returned for
 * the base query.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPV3AssetValidator extends MSPV3DataBaseModelValidator {
	private static Logger logger = Logger.getLogger(MSPV3AssetValidator.class.getName());

	@Override
	protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
		// The requester field value must be a decimal number; otherwise Long.parseLong throws
		// NumberFormatException, which propagates out of this method.
		Long userID = Long.parseLong(MSPV3ValidationFWUtil.getInstance().getFieldValueIfExists(currentBean, "requester"));
		Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
		// The caller's table alias is reused, so the criterion applies to the same table the base
		// column belongs to.
		Criteria accountCri = new Criteria(Column.getColumn(baseColumn.getTableAlias(), "DEPTID"), deptID, QueryConstants.EQUAL);
		return accountCri;
	}
}
