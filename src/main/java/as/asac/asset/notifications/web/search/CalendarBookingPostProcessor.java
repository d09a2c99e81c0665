/*
 * Adds a sortable notificationDate to each calendar booking's search document, using the same
 * field name and 14-digit form as the journal article post-processor so both asset types can be
 * ordered together. Only postProcessDocument changes anything; the other indexer hooks just log.
 */
package as.asac.asset.notifications.web.search;

import as.asac.asset.notifications.web.util.CalendarBookingUtil;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Summary;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, property = {
		"indexer.class.name=com.liferay.calendar.model.CalendarBooking" }, service = IndexerPostProcessor.class)
public class CalendarBookingPostProcessor implements IndexerPostProcessor {

	@Override
	public void postProcessDocument(Document document, Object obj) throws Exception {
		_log.debug("postProcessDocument: ");

		// The component property registers this class for CalendarBooking documents, so the cast
		// matches the object the indexer passes in.
		CalendarBooking calendarBooking = (CalendarBooking) obj;

		Date publishDate = CalendarBookingUtil.getPublishDate(calendarBooking);

		// Year, month, day, 24-hour hour, minute and second, all zero-padded, so the digits read
		// as a number grow as time moves forward.
		DateFormat dformat = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");

		// Stored as a number rather than text so range queries and sorting compare it numerically.
		document.addNumber("notificationDate", dformat.format(publishDate));

	}

	@Override
	public void postProcessContextBooleanFilter(BooleanFilter booleanFilter, SearchContext searchContext) throws Exception {
		_log.debug("postProcessContextBooleanFilter: ");

	}

	@Override
	public void postProcessFullQuery(BooleanQuery fullQuery, SearchContext searchContext) throws Exception {
		_log.debug("postProcessFullQuery: ");

	}

	@Override
	public void postProcessSearchQuery(BooleanQuery searchQuery, BooleanFilter booleanFilter, SearchContext searchContext) throws Exception {
		_log.debug("postProcessSearchQuery: ");

	}

	@Override
	public void postProcessSummary(Summary summary, Document document, Locale locale, String snippet) {
		_log.debug("postProcessSummary: ");

	}

	private static final Log _log = LogFactoryUtil.getLog(CalendarBookingPostProcessor.class);

}
