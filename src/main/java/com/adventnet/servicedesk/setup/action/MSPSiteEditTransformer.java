/*
 * Renders site list cells: after the parent's rendering, when the msp flag is set, NAME and Edit
 * cells become edit links. The msp, fromAccTab and ciId values are read from the request, fall
 * back to the view's state and are written back, so they persist across later renders of the same
 * view. From the account tab the links call the page's account script, and otherwise they point to
 * the MSPSiteDef edit URL.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

public class MSPSiteEditTransformer extends SiteEditTransformer{
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		// The request's msp value is kept in view state under the name "param".
		String param = tableContext.getViewContext().getRequest().getParameter("msp");
		if(param == null){
			param = (String)tableContext.getViewContext().getStateParameter("param");
		}
		if(param != null){
			tableContext.getViewContext().setStateParameter("param", param);
		}
		// A substring test, so any value containing "true" enables the links.
		if(param != null && param.contains("true")){
			String fromAccTab = tableContext.getViewContext().getRequest().getParameter("fromAccTab");
			if(fromAccTab == null){
				fromAccTab = (String) tableContext.getViewContext().getStateParameter("fromAccTab");
			}
			if(fromAccTab != null){
				tableContext.getViewContext().setStateParameter("fromAccTab", fromAccTab);
			}
			String ciId = tableContext.getViewContext().getRequest().getParameter("ciId");
			if(ciId == null){
				ciId = (String)tableContext.getViewContext().getStateParameter("ciId");
			}
			if(ciId != null){
				tableContext.getViewContext().setStateParameter("ciId", ciId);
			}
			String propName = tableContext.getPropertyName();
			// When the context has no property name, the column alias from the column
			// configuration identifies the cell.
			if(propName == null){
				propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object id = tableContext.getAssociatedPropertyValue("SITEID");
			SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
			if("NAME".equals(propName)){
				 String isDeletedClass = "";
	                // The ISDELETED value is unboxed directly, so a null value would throw;
	                // deleted sites get a muted style.
	                if((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")){
	                	isDeletedClass = "class='text-muted'";
	                }
				 String siteName = (String) tableContext.getRenderedAttributes().get("VALUE");
				// Blank or missing names keep the parent's rendering.
				if(siteName != null && (!siteName.trim().equals(""))){
					if(fromAccTab != null && fromAccTab.equals("true") ){
						columnProperties.put("VALUE","<a "+isDeletedClass+" href='javascript:void(0)' onclick='javascript:$accDetails.$sites.siteEdit("+id+")' >" +siteName+" </a>");
					}else{
						columnProperties.put("VALUE", "<a "+isDeletedClass+" href='/MSPSiteDef.do?mode=edit&id="+id+"' >"+siteName+" </a>");
					}
				}
			}else if("Edit".equals(propName)){
				String titleString = bnd.getString("sdp.change.list.edit");
					if(fromAccTab != null && fromAccTab.equals("true") ){
						// Only an opening anchor tag is written as the Edit cell's value.
						columnProperties.put("VALUE","<a href='javascript:void(0)' onclick='javascript:$accDetails.$sites.siteEdit("+id+")' rel='uitip noopener' title='"+titleString +"'>");
					}else{
						columnProperties.put("VALUE", "<a href='/MSPSiteDef.do?mode=edit&id="+id+"' rel='uitip noopener' title='"+titleString +"'>");
					}
			}
		}
	}

	/**
	 * Forces the Edit column to render for MSP licenses when the user has the SDAdmin or
	 * SDAccountAdmin role, and defers to the parent for everything else.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if(ServiceDeskUtil.getInstance().isMSPLicense() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))){	
			if("Edit".equals(propName))
				return Boolean.TRUE;
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
