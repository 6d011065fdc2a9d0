/*
 * Serves the domain record with two extra unit lists, and lets an update replace the units a
 * shared account imports. Reads go through toBean, which queries the domain's live directory units
 * and, through getSharedUnits, the units stored under the domain's SharedDomainAccMapping row. An
 * update checks every given unit before the parent write, then swaps the stored
 * SharedDomainOUMapping rows under that mapping id and returns the list read back. getMappingId
 * links both paths: without a mapping row there is nothing to store units under, so such an update
 * needs a sharedaccount.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the domain entity: the plain operations (authorization and search hooks of
 * DefaultEntityHandler); a record also shows "organizational_units", [{"id", "name"}]: the units
 * of the domain read from its directory (ADOrganizationalUnits, not deleted), and
 * "shared_organizational_units": those of a domain shared with an account ("sharedaccount") whose
 * users that account imports (SharedDomainOUMapping). An update that gives
 * shared_organizational_units ([{"id": OUID}, ...], units of the domain) replaces the stored ones;
 * a new domain has no units yet.
 */
public class DomainHandler extends DefaultEntityHandler {

    /**
     * Both the input and output key of the imported units, and the field named in the 4001 errors
     * below.
     */
    private static final String SHARED_UNITS = "shared_organizational_units";

    public DomainHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        // Refused before the parent add, so a request naming shared units writes nothing at all.
        if (apiRequest.inputData.getBeanObjectInInput().has(SHARED_UNITS)) {
            // a new domain has no units read from its directory yet
            throw new SDPAPIException(4001, SHARED_UNITS);
        }
        return super.addRecord(apiRequest);
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
        // Null when the key is absent, and then every unit step below is skipped.
        JSONArray units = input.optJSONArray(SHARED_UNITS);
        Long domainId = apiRequest.entityId;
        // Rows are gathered here without a mapping id, which is only read after the parent write;
        // nothing is stored before then.
        DataObject dob = DataAccess.constructDataObject();
        for (int i = 0; units != null && i < units.length(); i++) {
            Object ouId = units.getJSONObject(i).opt("id");
            Criteria unitCrit = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL);
            // The digit check keeps Long.valueOf away from text, so an id such as "-1" or "abc"
            // fails with 4001 while 42 passes as "42". Only units of this domain pass, and one bad
            // unit stops the update before the parent write.
            if (ouId == null || !ouId.toString().matches("\\d+")
                    || DataAccess.get("ADOrganizationalUnits", unitCrit.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), Long.valueOf(ouId.toString()), QueryConstants.EQUAL))).isEmpty()) {
                throw new SDPAPIException(4001, SHARED_UNITS);
            }
            Row row = new Row("SharedDomainOUMapping");
            row.set("OUID", Long.valueOf(ouId.toString()));
            row.set("ISUSERIMPORTED", Boolean.TRUE);
            dob.addRow(row);
        }
        // Units need a mapping to sit under: if none is stored yet, the same request must carry a
        // non-null sharedaccount, checked before any write.
        if (units != null && getMappingId(domainId) == null && (!input.has("sharedaccount") || input.isNull("sharedaccount"))) {
            throw new SDPAPIException(4012, "sharedaccount");
        }
        JSONObject data = super.updateRecord(apiRequest);
        if (units != null) {
            // Read again after the parent write, which has applied any sharedaccount the request
            // carried.
            Object mappingId = getMappingId(domainId);
            for (Iterator<Row> rows = dob.getRows("SharedDomainOUMapping"); rows.hasNext();) {
                rows.next().set("OUMAPPINGID", mappingId);
            }
            // Deleting and then adding replaces the set whole: units left out of the array are
            // dropped, and an empty array leaves none.
            DataAccess.delete(new Criteria(Column.getColumn("SharedDomainOUMapping", "OUMAPPINGID"), mappingId, QueryConstants.EQUAL));
            DataAccess.add(dob);
            // Rebuilt from the stored rows, so the response also carries each unit's name, which
            // the input did not give.
            data.getJSONObject(entity.getName()).put(SHARED_UNITS, getSharedUnits(domainId));
        }
        return data;
    }

    private static Object getMappingId(Object domainId) throws Exception {
        // Callers treat a null result as a domain with no shared account.
        return DataAccess.get("SharedDomainAccMapping", new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, QueryConstants.EQUAL)).getFirstValue("SharedDomainAccMapping", "MAPPINGID");
    }

    @Override
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        EntityBeanObject bean = super.toBean(dob, row);
        Object domainId = row.get(entity.getPKColumn());
        Criteria unitCrit = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL);
        // Deleted units are left out; each id is sent as a string, e.g. OUID 42 gives {"id": "42",
        // "name": ...}.
        unitCrit = unitCrit.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        JSONArray units = new JSONArray();
        for (Iterator<Row> rows = DataAccess.get("ADOrganizationalUnits", unitCrit).getRows("ADOrganizationalUnits"); rows.hasNext();) {
            Row unit = rows.next();
            units.put(new JSONObject().put("id", String.valueOf(unit.get("OUID"))).put("name", unit.get("OUNAME")));
        }
        bean.put("organizational_units", units);
        // Computed for each record, so every listed domain costs its own unit and mapping queries.
        bean.put(SHARED_UNITS, getSharedUnits(domainId));
        return bean;
    }

    /** The shared units of the domain as [{"id", "name"}]. */
    private JSONArray getSharedUnits(Object domainId) throws Exception {
        JSONArray units = new JSONArray();
        Object mappingId = getMappingId(domainId);
        // A domain with no shared account gives an empty array, not null.
        if (mappingId == null) {
            return units;
        }
        DataObject mapped = DataAccess.get("SharedDomainOUMapping", new Criteria(Column.getColumn("SharedDomainOUMapping", "OUMAPPINGID"), mappingId, QueryConstants.EQUAL));
        for (Iterator<Row> rows = mapped.getRows("SharedDomainOUMapping"); rows.hasNext();) {
            Object ouId = rows.next().get("OUID");
            // One lookup per unit; a unit missing from ADOrganizationalUnits still appears, with a
            // null name.
            Object name = DataAccess.get("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ouId, QueryConstants.EQUAL)).getFirstValue("ADOrganizationalUnits", "OUNAME");
            units.put(new JSONObject().put("id", String.valueOf(ouId)).put("name", name == null ? JSONObject.NULL : name));
        }
        return units;
    }
}
