/*
 * Hands out one random access key per image owner. getImageToken looks for the owner's
 * InlineImageToken row by module and entity id and returns its key. Otherwise it makes a new key
 * from the shared SecureRandom, stores it and returns it. The key is not changed here once stored,
 * so a URL carrying it keeps working while the row exists.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.security.SecureRandom;
import java.util.HexFormat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Access keys for images shown to visitors who are not signed in (an account's login-page logo).
 * One random key per image owner, kept in InlineImageToken (MODULE, ENTITYID, TOKEN, CREATEDTIME);
 * the image URL carries it as ?key=.
 */
public class InlineImageUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    private InlineImageUtil() {
    }

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /** The key of the owner's images (module and id), made and stored on first use. */
    public synchronized String getImageToken(String module, Long entityId, Object options) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("InlineImageToken", "MODULE"), module, QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("InlineImageToken", "ENTITYID"), entityId, QueryConstants.EQUAL)); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("InlineImageToken", crit); //No I18N
        Row row = dob.getRow("InlineImageToken"); //No I18N
        if (row != null) {
            return (String) row.get("TOKEN"); //No I18N
        }
        // 24 random bytes give a 48-character lowercase hex key.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        row = new Row("InlineImageToken"); //No I18N
        row.set("MODULE", module); //No I18N
        row.set("ENTITYID", entityId); //No I18N
        row.set("TOKEN", token); //No I18N
        row.set("CREATEDTIME", System.currentTimeMillis()); //No I18N
        // The fetched DataObject, which held no row for this owner, carries the new row to the add
        // call.
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        return token;
    }
}
