package as.asac.asset.notifications.web.portlet;

import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

/**
 * The portlet whose configuration holds a site's push notification settings.
 * Its preferences are the site's, so the configuration is where
 * NotificationAssetEntrySearch reads it.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=category.tools",
		"com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"com.liferay.portlet.preferences-unique-per-layout=false",
		"javax.portlet.display-name=Asset Notifications",
		"javax.portlet.init-param.config-template=/configuration.jsp",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + AssetNotificationsWebPortletKeys.AssetNotificationsWeb,
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class AssetNotificationsWebPortlet extends MVCPortlet {
}
