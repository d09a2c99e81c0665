/*
 * Each test edits the sample data, runs index and tick on PortalStandIn, and checks the
 * Notification rows and the messages that portal.push received. Rows come back in notificationId
 * order, so list positions follow the order of writing. The tests cover message fields for
 * articles and bookings, the detail URL from an article's layout, and the class type and
 * vocabulary filters. They also cover failure statuses and messages, an incomplete configuration,
 * and sending again after failed sends.
 */
package as.asac.asset.notifications.web.search;

import as.asac.asset.notifications.web.PortalStandInTestCase;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The scheduled check sends the due notifications, through the listener's
 * firing.
 */
public class NotificationAssetEntrySearchTest extends PortalStandInTestCase {

	@Test
	public void testArticleLayoutGivesDetailURL() throws Exception {
		start(
			data -> {
				// Even without the group's typeSettings, an article with a layoutUuid must get the
				// asset publisher detail URL on the news page.
				row(
					data, "Group", 0
				).remove(
					"typeSettings"
				);
				row(
					data, "JournalArticle", 0
				).put(
					"layoutUuid", "layout-news"
				);
			},
			"index", "tick");

		Assertions.assertEquals(
			"http://localhost:8080/web/guest/news/-/asset_publisher/abc123" +
				"/content/opening-day",
			portal.push.messages.get(
				0
			).getJSONObject(
				"data"
			).getString(
				"detailUrl"
			));
	}

	@Test
	public void testClassTypeFilterAppliesToArticlesOnly() throws Exception {
		// With class type id 999 configured, only booking 310 still produces rows, so the filter
		// drops articles but not bookings.
		List<Map<String, Object>> notifications = start(
			data -> preferences(
				data
			).put(
				"notificationsClassTypeIds", "999"
			),
			"index", "tick");

		Assertions.assertEquals(
			List.of(310L, 310L), _values(notifications, "classpk"));
	}

	@Test
	public void testFailureRows() throws Exception {
		// Two kinds of failure are covered. With the URL at port 1, each of the four rows gets
		// status 400 and an empty message. A notificationsKeys value that is not a JSON array
		// gives two rows of 500 named JSONException, and no message reaches portal.push.
		List<Map<String, Object>> notifications = start(
			data -> preferences(
				data
			).put(
				"notificationsURL", "http://127.0.0.1:1/send"
			),
			"index", "tick");

		Assertions.assertEquals(
			List.of(400, 400, 400, 400), _values(notifications, "status"));
		Assertions.assertEquals(
			List.of("", "", "", ""), _values(notifications, "statusmessage"));

		notifications = start(
			data -> preferences(
				data
			).put(
				"notificationsKeys", "k1"
			),
			"index", "tick");

		Assertions.assertEquals(
			List.of(500, 500), _values(notifications, "status"));
		Assertions.assertEquals(
			List.of("JSONException", "JSONException"),
			_values(notifications, "statusmessage"));
		Assertions.assertTrue(portal.push.messages.isEmpty());
	}

	@Test
	public void testIncompleteConfigurationSendsNothing() throws Exception {
		// Removing notificationsURL alone is enough for the check to write no row at all.
		Assertions.assertEquals(
			List.of(),
			start(
				data -> preferences(
					data
				).remove(
					"notificationsURL"
				),
				"index", "tick"));
	}

	@Test
	public void testTickSendsDueNotificationsOnce() throws Exception {
		List<Map<String, Object>> notifications = start(
			data -> {
			},
			"index", "tick");

		// Each due asset gets two rows, 200 and 401, but only the 200 send shows up among
		// portal.push's two messages.
		Assertions.assertEquals(
			List.of(71L, 71L, 310L, 310L), _values(notifications, "classpk"));
		Assertions.assertEquals(
			List.of(200, 401, 200, 401), _values(notifications, "status"));
		Assertions.assertEquals(2, portal.push.messages.size());

		JSONObject article = portal.push.messages.get(0);

		// The condition joins the class name, a middle part and a category id. testTopicConditions
		// shows how several categories are joined with ||.
		Assertions.assertEquals(
			"'JournalArticle_NEWS_90' in topics",
			article.getString("condition"));
		Assertions.assertEquals(
			"Opening day",
			article.getJSONObject(
				"notification"
			).getString(
				"title"
			));
		Assertions.assertEquals(
			"The pool opens today",
			article.getJSONObject(
				"notification"
			).getString(
				"body"
			));
		Assertions.assertEquals(
			"http://localhost:8080/web/guest/news/-/asset_publisher/abc123" +
				"/content/opening-day",
			article.getJSONObject(
				"data"
			).getString(
				"detailUrl"
			));

		JSONObject booking = portal.push.messages.get(1);

		Assertions.assertEquals(
			"'CalendarBooking_300_92' in topics",
			booking.getString("condition"));
		Assertions.assertEquals(
			"http://localhost:8080/documents/20/0/concert-poster/poster",
			booking.getJSONObject(
				"notification"
			).getString(
				"icon"
			));
		// The calendar portlet id is replaced with P before the comparison, so the assertion
		// checks the shape of the pop-up detail URL rather than the full id.
		Assertions.assertEquals(
			"http://localhost:8080/web/guest/events?p_p_id=P&_P_calendarPath=" +
				"/html/suite/displays/detail.jsp&_P_calendarBookingId=310&" +
					"p_p_state=pop_up",
			booking.getJSONObject(
				"data"
			).getString(
				"detailUrl"
			).replace(
				"com_liferay_calendar_web_portlet_CalendarPortlet", "P"
			));

		// A second tick must send nothing and write no row, so an asset that already has a 200 row
		// counts as sent.
		portal.tick();

		Assertions.assertEquals(2, portal.push.messages.size());
		Assertions.assertEquals(4, portal.notifications().size());
	}

	@Test
	public void testTickSendsAgainUntilASendSucceeds() throws Exception {
		// With only an unknown key, every send fails with 401, and the second tick sends both
		// assets again: 2 assets times 2 ticks gives 4 rows.
		List<Map<String, Object>> notifications = start(
			data -> preferences(
				data
			).put(
				"notificationsKeys", "[{\"notificationsKey\": \"unknown\"}]"
			),
			"index", "tick", "tick");

		Assertions.assertEquals(
			List.of(401, 401, 401, 401), _values(notifications, "status"));
	}

	@Test
	public void testTopicConditions() throws Exception {
		start(
			data -> {
				// Adds categories 100, 110, 120 and 130 in vocabulary 91. The expected condition
				// lists 90 through 120 but not 130, and row 3's category 92 in vocabulary 99 adds
				// nothing.
				for (int i = 1; i <= 4; i++) {
					row(
						data, "AssetEntry", 0
					).getJSONArray(
						"categories"
					).put(
						new JSONObject(
						).put(
							"categoryId", 90 + i * 10
						).put(
							"vocabularyId", 91
						)
					);
				}

				row(
					data, "AssetEntry", 3
				).put(
					"categories",
					List.of(Map.of("categoryId", 92, "vocabularyId", 99))
				);
			},
			"index", "tick");

		Assertions.assertEquals(1, portal.push.messages.size());
		Assertions.assertEquals(
			"'JournalArticle_NEWS_90' in topics || " +
				"'JournalArticle_NEWS_100' in topics || " +
					"'JournalArticle_NEWS_110' in topics || " +
						"'JournalArticle_NEWS_120' in topics",
			portal.push.messages.get(
				0
			).getString(
				"condition"
			));

		// An empty vocabulary list together with notificationsJournalArticleAddTokenType set to
		// false reduces the condition to the class name alone.
		start(
			data -> preferences(
				data
			).put(
				"notificationsVocabulariesIds", ""
			).put(
				"notificationsJournalArticleAddTokenType", "false"
			),
			"index", "tick");

		Assertions.assertEquals(
			"'JournalArticle' in topics",
			portal.push.messages.get(
				0
			).getString(
				"condition"
			));
	}

	/**
	 * Column names are lower case here because PortalStandIn.notifications lowercases the column
	 * labels.
	 */
	private List<Object> _values(
		List<Map<String, Object>> notifications, String name) {

		return notifications.stream(
		).map(
			notification -> notification.get(name)
		).toList();
	}

}
