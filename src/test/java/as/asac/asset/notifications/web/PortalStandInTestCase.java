/*
 * Base class of the tests that drive PortalStandIn. start reads stubs/portal.json, lets the test
 * edit the parsed JSON, builds a new PortalStandIn from it, runs the given commands and returns
 * the Notification rows. The instance stays in the portal field, so a test can keep calling it,
 * and tearDown stops it after each test.
 */
package as.asac.asset.notifications.web;

import as.asac.asset.notifications.standin.PortalStandIn;

import com.liferay.portal.kernel.util.DateFormatFactoryUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts the portal stand-in on the sample data file, changed by the test.
 */
public abstract class PortalStandInTestCase {

	@AfterEach
	public void tearDown() {
		if (portal != null) {
			portal.stop();
		}
	}

	/**
	 * Rounds the signed gap between a yyyyMMddHHmmss value and now to whole minutes. A value ten
	 * minutes ahead gives 10L, and a past value gives a negative number.
	 */
	protected static Object minutesFromNow(String date) throws Exception {
		return Math.round(
			(DateFormatFactoryUtil.getSimpleDateFormat(
				"yyyyMMddHHmmss"
			).parse(
				date
			).getTime() - System.currentTimeMillis()) / 60000.0);
	}

	protected static JSONObject preferences(JSONObject data) {
		return row(data, "PortletPreferences", 0).getJSONObject("preferences");
	}

	protected static JSONObject row(JSONObject data, String table, int index) {
		return data.getJSONArray(table).getJSONObject(index);
	}

	protected List<Map<String, Object>> start(
			Consumer<JSONObject> change, String... commands)
		throws Exception {

		JSONObject data = new JSONObject(
			Files.readString(Paths.get("stubs/portal.json")));

		change.accept(data);

		// Stopping any earlier instance here lets one test call start twice.
		tearDown();

		portal = new PortalStandIn(data.toString());

		portal.run(commands);

		return portal.notifications();
	}

	protected PortalStandIn portal;

}
