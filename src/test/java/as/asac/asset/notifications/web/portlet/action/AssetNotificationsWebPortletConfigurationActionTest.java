/*
 * Drives the portlet's configuration action through PortalStandIn.configure for site 20, after all
 * stored preferences have been removed. The tests check what the action stored and, through index
 * and tick, that the scheduled check uses the stored settings.
 */
package as.asac.asset.notifications.web.portlet.action;

import as.asac.asset.notifications.web.PortalStandInTestCase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The configuration form stores the site's settings where the scheduled check
 * reads them.
 */
public class AssetNotificationsWebPortletConfigurationActionTest
	extends PortalStandInTestCase {

	@Test
	public void testConfigure() throws Exception {
		start(data -> data.remove("PortletPreferences"));

		Map<String, String[]> preferences = portal.configure(
			20,
			Map.of(
				"cmd", new String[] {"update"},
				"preferences--notificationsEnabled--", new String[] {"true"},
				"preferences--notificationsURL--",
				new String[] {"http://127.0.0.1:18080/send"},
				"rowIndexes", new String[] {"0,1"},
				"notificationsKey_0", new String[] {"k1"},
				"notificationsKey_1", new String[] {""}));

		// The key in row 1 is empty and is dropped. The kept key is stored as a JSON array of
		// objects, so rowIndexes "0,1" yields a single entry.
		Assertions.assertEquals(
			"[{\"notificationsKey\":\"k1\"}]",
			preferences.get("notificationsKeys")[0]);
		Assertions.assertEquals(
			"http://127.0.0.1:18080/send",
			preferences.get("notificationsURL")[0]);

		portal.run("index", "tick");

		List<Map<String, Object>> notifications = portal.notifications();

		// Two notification rows, each with status 200, show that the scheduled check read the new
		// URL and key.
		Assertions.assertEquals(2, notifications.size());

		for (Map<String, Object> notification : notifications) {
			Assertions.assertEquals(200, notification.get("status"));
		}
	}

	@Test
	public void testConfigureWithoutUpdateStoresNothing() throws Exception {
		start(data -> data.remove("PortletPreferences"));

		// Without cmd=update the action stores nothing, so configure returns an empty map.
		Assertions.assertEquals(
			Map.of(),
			portal.configure(
				20,
				Map.of(
					"preferences--notificationsEnabled--",
					new String[] {"true"}, "rowIndexes", new String[] {"0"},
					"notificationsKey_0", new String[] {"k1"})));
	}

}
