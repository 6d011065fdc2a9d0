/*
 * Answers one permission question for the desktop-management pages through the shared instance
 * from getInstance(). The answer comes from ServiceDeskUtil's role checks on the current user.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Technician permissions for the desktop-management (DC) pages. */
public class MSPDCTechnicianUtil {

    /** The role that opens the DC dashboard to a technician who is not an administrator. */
    private static final String DC_ROLE = "DCTechnician"; //No I18N

    private static final MSPDCTechnicianUtil INSTANCE = new MSPDCTechnicianUtil();

    private MSPDCTechnicianUtil() {
    }

    public static MSPDCTechnicianUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the logged-in user may use the DC pages: SDAdmin or the DC technician role. */
    public boolean isDCRoleAvailable() throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        // The SDAdmin check runs first, so an administrator passes without the second role lookup.
        return sd.isUserContainsRole("SDAdmin") || sd.isUserContainsRole(DC_ROLE); //No I18N
    }
}
