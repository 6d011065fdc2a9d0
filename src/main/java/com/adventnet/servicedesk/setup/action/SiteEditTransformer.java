/*
 * Adjusts the list view's cells: string values are HTML-escaped in place in the rendered
 * attributes, and the column aliased Edit renders only for users holding SDAdmin.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/**
 * Cell renderer of the site list view. The site name is shown as text (HTML-escaped); the Edit
 * column is shown only to SDAdmin users.
 */
public class SiteEditTransformer {

	public void renderCell(TransformerContext tableContext) throws Exception {
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object value = columnProperties.get("VALUE");
		// Non-string values, including null, are left as they are.
		if (value instanceof String) {
			columnProperties.put("VALUE", ServiceDeskUtil.escapeHtml((String) value));
		}
	}

	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		// With no column config row the alias is null, so the column is always rendered.
		String propName = tableContext.getColumnConfigRow() == null ? null : (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if ("Edit".equals(propName)) {
			return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		}
		return true;
	}
}
