/*
 * Runs PortalStandIn on edited sample data and reads the notificationDate that the indexer post
 * processors put on each search document. Documents are keyed by class name and id, as in
 * JournalArticle_70. The tests cover added article and booking rows, and the publish command that
 * approves a due scheduled article. They also cover direct updateStatus calls on the article
 * service, which check which status changes set lastPublishDate.
 */
package as.asac.asset.notifications.web.search;

import as.asac.asset.notifications.standin.Services;
import as.asac.asset.notifications.web.PortalStandInTestCase;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The notification dates of indexed articles and bookings, and the publish
 * date of a scheduled article.
 */
public class IndexerPostProcessorsTest extends PortalStandInTestCase {

	@Test
	public void testIndexArticles() throws Exception {
		// Adds article 76, a copy of row 1 with its own resourcePrimKey and a lastPublishDate.
		// Also adds article 78, a copy of row 0 whose version is lowered to 0.9.
		start(
			data -> data.getJSONArray(
				"JournalArticle"
			).put(
				new JSONObject(
					row(data, "JournalArticle", 1).toMap()
				).put(
					"id", 76
				).put(
					"resourcePrimKey", 77
				).put(
					"lastPublishDate", "20260101100000"
				)
			).put(
				new JSONObject(
					row(data, "JournalArticle", 0).toMap()
				).put(
					"id", 78
				).put(
					"version", 0.9
				)
			),
			"index");

		Map<String, String> notificationDates = _notificationDates(
			"JournalArticle_70", "JournalArticle_72", "JournalArticle_74",
			"JournalArticle_76", "JournalArticle_78");

		// Article 70 must get a date of about now, article 72 a fixed date and article 76 its
		// lastPublishDate. Articles 74 and 78 must get an empty value, meaning no date.
		Assertions.assertEquals(
			0L, minutesFromNow(notificationDates.get("JournalArticle_70")));
		Assertions.assertEquals(
			"20250101100000", notificationDates.get("JournalArticle_72"));
		Assertions.assertEquals("", notificationDates.get("JournalArticle_74"));
		Assertions.assertEquals(
			"20260101100000", notificationDates.get("JournalArticle_76"));
		Assertions.assertEquals("", notificationDates.get("JournalArticle_78"));
	}

	@Test
	public void testIndexBookings() throws Exception {
		// Adds booking 311 as a draft copy of booking row 0 with a lastPublishDate, which the test
		// expects as that booking's notification date.
		start(
			data -> data.getJSONArray(
				"CalendarBooking"
			).put(
				new JSONObject(
					row(data, "CalendarBooking", 0).toMap()
				).put(
					"calendarBookingId", 311
				).put(
					"status", WorkflowConstants.STATUS_DRAFT
				).put(
					"lastPublishDate", "20260101100000"
				)
			),
			"index");

		Map<String, String> notificationDates = _notificationDates(
			"CalendarBooking_310", "CalendarBooking_311");

		// 10L holds when the date lies between 9.5 and 10.5 minutes after now, because
		// minutesFromNow rounds to whole minutes.
		Assertions.assertEquals(
			10L, minutesFromNow(notificationDates.get("CalendarBooking_310")));
		Assertions.assertEquals(
			"20260101100000", notificationDates.get("CalendarBooking_311"));
	}

	@Test
	public void testPublishScheduledArticle() throws Exception {
		// publish runs before index, so the due scheduled article is already approved when
		// documents are built, and tick then sends.
		start(data -> {
		}, "publish", "index", "tick");

		Map<String, Object> article = portal.store.rows(
			"JournalArticle", "id", 74
		).get(
			0
		);

		// Article 74 must end up approved, with a lastPublishDate, and indexed with a notification
		// date of about now.
		Assertions.assertEquals(
			WorkflowConstants.STATUS_APPROVED, article.get("status"));
		Assertions.assertNotNull(article.get("lastPublishDate"));
		Assertions.assertEquals(
			0L,
			minutesFromNow(
				_notificationDates(
					"JournalArticle_74"
				).get(
					"JournalArticle_74"
				)));
		Assertions.assertEquals(
			75L, portal.notifications().get(0).get("classpk"));
	}

	@Test
	public void testWrapperLeavesOtherStatusChanges() throws Exception {
		// No commands run. The test calls the article service directly, and PortalStandIn has
		// pointed JournalArticleLocalServiceUtil at any ServiceWrapper component it bound.
		start(data -> {
		});

		ServiceContext serviceContext = new ServiceContext();

		// Every method of this request returns an empty ThemeDisplay, so the approval below
		// happens with a request, unlike publish, whose ServiceContext carries none.
		serviceContext.setRequest(
			Services.proxy(
				HttpServletRequest.class,
				(method, arguments) -> new ThemeDisplay()));

		JournalArticle scheduledArticle = portal.store.find(
			JournalArticle.class, "JournalArticle", "id", 74);

		JournalArticleLocalServiceUtil.getService().updateStatus(
			11, scheduledArticle, WorkflowConstants.STATUS_APPROVED, null,
			serviceContext, new HashMap<>());

		JournalArticle approvedArticle = portal.store.find(
			JournalArticle.class, "JournalArticle", "id", 70);

		JournalArticleLocalServiceUtil.getService().updateStatus(
			11, approvedArticle, WorkflowConstants.STATUS_EXPIRED, null,
			new ServiceContext(), new HashMap<>());

		// The status change itself must take effect, yet both calls must leave lastPublishDate
		// null: approval with a request, and a move from approved to expired.
		Assertions.assertEquals(
			WorkflowConstants.STATUS_APPROVED,
			scheduledArticle.getStatus());
		Assertions.assertNull(scheduledArticle.getLastPublishDate());
		Assertions.assertNull(approvedArticle.getLastPublishDate());
	}

	/**
	 * Collects the notificationDate of the search document with each given uid, keyed by that uid.
	 */
	private Map<String, String> _notificationDates(String... uids) {
		Map<String, String> notificationDates = new HashMap<>();

		for (String uid : uids) {
			notificationDates.put(
				uid,
				portal.search.documents.get(
					uid
				).get(
					"notificationDate"
				));
		}

		return notificationDates;
	}

}
