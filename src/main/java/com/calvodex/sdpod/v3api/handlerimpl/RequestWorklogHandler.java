package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Handler of the worklogs of a request: the plain operations under the request of the path, plus
 * the hooks for the values offered to a worklog's reference fields and for the request's history.
 */
public class RequestWorklogHandler extends DefaultEntityHandler {

    public RequestWorklogHandler(Entity entity) {
        super(entity);
    }

    /** Adds the worklog, then its contract rows (the MSP hook) and charges the contract for its time. */
    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        JSONObject added = super.addRecord(apiRequest);
        DataObject dob = DataAccess.constructDataObject();
        MSPBillingUtil.getInstance().handleConvertToDOForMSP(apiRequest, dob);
        if (!dob.isEmpty()) {
            DataAccess.add(dob);
            MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits((MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput(), true, apiRequest.navigationInfo.getParentId(), "request"); //No I18N
        }
        return added;
    }

    /** The criteria of the values offered to referringField of a worklog; the plain one leaves it as given. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }

    /** The changed columns between the worklog's stored rows and the new ones (table rows of the same name compared in order). */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        if (newdo == null) {
            return diffs;
        }
        for (String table : newdo.getTableNames()) {
            Iterator<Row> newRows = newdo.getRows(table);
            Iterator<Row> oldRows = olddo != null && olddo.containsTable(table) ? olddo.getRows(table) : null;
            while (newRows.hasNext()) {
                Row newRow = newRows.next();
                Row oldRow = oldRows != null && oldRows.hasNext() ? oldRows.next() : null;
                for (String column : newRow.getColumns()) {
                    Object newValue = newRow.get(column);
                    Object oldValue = oldRow != null ? oldRow.get(column) : null;
                    if (!Objects.equals(oldValue, newValue)) {
                        diffs.add(new FieldDiff(column, oldValue, newValue));
                    }
                }
            }
        }
        return diffs;
    }

    /** Records the worklog change in the parent's history; the plain handler keeps no history. */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }
}
