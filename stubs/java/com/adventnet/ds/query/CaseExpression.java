// Stand-in for the vendor query framework: CASE WHEN crit THEN col ... END (no ELSE), usable as a column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    final List<Criteria> whenCriteria = new ArrayList<>();
    final List<Object> thenValues = new ArrayList<>();

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
        this.kind = CASE;
    }

    public void addWhen(Criteria criteria, Object value) {
        whenCriteria.add(criteria);
        thenValues.add(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (int i = 0; i < whenCriteria.size(); i++) {
            sb.append(" WHEN ").append(whenCriteria.get(i)).append(" THEN ").append(thenValues.get(i));
        }
        return sb.append(" END").toString();
    }
}
