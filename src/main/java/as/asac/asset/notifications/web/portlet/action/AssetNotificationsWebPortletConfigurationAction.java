/*
 * Saves the portlet's configuration form. Indexed notification key rows from the request are
 * gathered into a JSON array and stored as the notificationsKeys preference, and then the
 * inherited configuration handling runs. The OSGi component registration ties the action to the
 * asset notifications portlet by name.
 */
package as.asac.asset.notifications.web.portlet.action;

import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

@Component(
	  service = ConfigurationAction.class,
	  immediate = true,
	  property = "javax.portlet.name=" + AssetNotificationsWebPortletKeys.AssetNotificationsWeb 
	)
public class AssetNotificationsWebPortletConfigurationAction extends DefaultConfigurationAction{

    private static Log _log = LogFactoryUtil.getLog(AssetNotificationsWebPortletConfigurationAction.class);

    
    @Override
    public void processAction(
            PortletConfig portletConfig, ActionRequest actionRequest,
            ActionResponse actionResponse)
        throws Exception {
        
    	String portletResource = ParamUtil.getString(actionRequest, "portletResource");
        
        PortletPreferences preferences = actionRequest.getPreferences();
        
        ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
                WebKeys.THEME_DISPLAY);
                
        JSONArray notifications = JSONFactoryUtil.createJSONArray();

        // Row indexes name which notificationsKey_N fields to read; with no rowIndexes parameter
        // the default empty array skips the loop, and an empty array "[]" is stored.
        int[] rowIndexes = ParamUtil.getIntegerValues(actionRequest, "rowIndexes", new int[0]);

        for (int i : rowIndexes) {
            String notificationsKey = ParamUtil.getString(actionRequest, "notificationsKey_" + i);
            // Blank rows are dropped and duplicates are kept; for rowIndexes 0 and 2 with keys "a"
            // and "" the stored value is [{"notificationsKey":"a"}].
            if(Validator.isNotNull(notificationsKey)) {
                JSONObject notification = JSONFactoryUtil.createJSONObject();
                notification.put("notificationsKey",notificationsKey);
                notifications.put(notification);
            }
            _log.debug(notificationsKey);

        }
        // Set before the superclass call so the value is already on the preferences object when
        // the inherited handling works on it.
        preferences.setValue("notificationsKeys",notifications.toJSONString());
		
        super.processAction(portletConfig, actionRequest, actionResponse);
    }


}
