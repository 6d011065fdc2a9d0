package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Common base of the admin set-up forms whose bill rules and costs are saved into
 * ServicePlanToBillRule (service plans and account contracts).
 */
public class SetUpCommonForm extends ActionForm {
}
