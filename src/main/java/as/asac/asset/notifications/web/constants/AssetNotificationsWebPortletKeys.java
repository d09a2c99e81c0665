/*
 * String constants; AssetNotificationsWeb is the portlet name the configuration action registers
 * against through its component property.
 */
package as.asac.asset.notifications.web.constants;

public class AssetNotificationsWebPortletKeys {
	public static final String AssetNotificationsWeb = "assetnotificationsweb";
	public static final String ASSET_NOTIFICATION_ID = "as.asac.asset.notifications.web.portlet.action.AssetNotificationsWebPortletConfigurationAction";
}
