/*
 * Guards the contract resources view. The user must hold the ViewContract role and be authorized
 * for the account that owns the contract before the parent action runs; failing either check
 * forwards to "AuthError". getMSPCriteria builds an account and technician-site filter from
 * MSPThreadLocal resources, and setMSPCriteria ANDs that filter onto a query's existing criteria.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPContractResourcesAction extends ContractResourcesAction
{
        
    protected Logger logger = Logger.getLogger(MSPContractResourcesAction.class.getName());
        
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        ContractResourcesForm mrf = (ContractResourcesForm)form;
        String searchString = mrf.getSearchString();
        // A null search string is replaced with an empty one before the parent action reads the
        // form.
        if(searchString == null)
        {
                mrf.setSearchString("");
        }
        String contractID = request.getParameter("contractID");
        // The request parameter takes precedence, and the form's contract id is used when the
        // parameter is missing or empty.
        if(contractID == null || contractID.equals("")){
            contractID = mrf.getContractID();
        }
        
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
            if(contractID != null && !contractID.isEmpty()){            
                // A contract with no ContractAccountMapping row gives a null account id and skips
                // the account check.
                Long accID = (Long)DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping","CONTRACTID"),contractID,QueryConstants.EQUAL), "ACCOUNTID");
                if(accID != null && !AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(accID)))
                {
                     return mapping.findForward("AuthError");
                }
            }
            return super.execute(mapping, form, request, response);
        }
        else
        {
                return mapping.findForward("AuthError");
        }
    }

    /**
     * Resource key "14" is read as the view-all flag and key "1" as the account id. Null or empty
     * resources leave viewAll true and return null, which means no filtering.
     */
    private Criteria getMSPCriteria() throws Exception
    {
        HashMap resources = MSPThreadLocal.get();
        boolean viewAll = true;
        String accountId = null;
        Criteria accountCriteria = null;
        if(resources != null && !resources.isEmpty())
        {
            try
            {
                viewAll = (Boolean)resources.get("14");
                accountId = (String) resources.get("1");    //AccountId
                accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL);
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL));
            }
            catch(Exception ex)
            {
                String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData","ViewAssociatedSiteData"};
                for(int i=0; i<viewScope.length; i++){
                    // Holding any one of the four scope roles turns viewAll false; for example, a
                    // user with only ViewAssociatedSiteData is limited to their sites.
                    viewAll  &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
                }
            }
        }
        if(!viewAll)
        {
            ArrayList techSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(ServiceDeskUtil.getInstance().getUserId());
            techSites.add(null); //null site id is part of the IN list
            Criteria techSitesCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), techSites.toArray(), QueryConstants.IN);
            // When both filters apply, the site restriction is ANDed onto the account match.
            if(accountCriteria != null)
            {
                accountCriteria = accountCriteria.and(techSitesCriteria);
            }
            else {
                accountCriteria = techSitesCriteria;
            }
        }
        logger.log(Level.FINE,"getMSPCriteria() mspCriteria or accountCriteria:::{0}",accountCriteria);
        return accountCriteria;
    }

    /**
     * The query's criteria are left untouched when getMSPCriteria returns null; otherwise the
     * account filter is combined with the existing criteria by AND.
     */
    private void setMSPCriteria(SelectQuery sq) throws Exception
    {
        Criteria oldCriteria = sq.getCriteria();
        Criteria mspCriteria = getMSPCriteria();
        if(mspCriteria != null) 
        {
            if(oldCriteria != null)
            {
                mspCriteria = mspCriteria.and(oldCriteria);
            }
            sq.setCriteria(mspCriteria);
        }		
    }	   
}
