/*
 * Gives the latest approved version of each web content article a numeric notificationDate in its
 * search document, the same field the calendar booking post-processor fills. The date comes from
 * the article's last publish date when one is set, which the journal service wrapper records when
 * a scheduled article becomes approved outside a request. Otherwise it falls back to now for a
 * first version or to the indexed publishDate. The remaining hooks only log.
 */
package as.asac.asset.notifications.web.search;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Summary;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.osgi.service.component.annotations.Component;

@Component(
	    immediate = true,
	    property = {
            "indexer.class.name=com.liferay.journal.model.JournalArticle"
	    },
	    service = IndexerPostProcessor.class
	)
public class JournalArticleIndexerPostProcesor implements IndexerPostProcessor {

	@Override
	public void postProcessContextBooleanFilter(BooleanFilter booleanFilter, SearchContext searchContext) throws Exception {
		_log.debug("postProcessContextBooleanFilter");

	}

	@Override
	public void postProcessDocument(Document document, Object obj) throws Exception {
		_log.debug("postProcessDocument: ");

		JournalArticle journalArticle = (JournalArticle) obj;

		String notificationDateKey = "notificationDate";

		DateFormat dformat = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");

		Date now = new Date();

		// These values are read back from fields the indexer has already placed in the document;
		// GetterUtil turns missing or unparsable values into false or zero.
		boolean latest = GetterUtil.getBoolean(document.get("latest"));
		String publishDate = document.get("publishDate");
		String displayDate = document.get("displayDate");
		double version = GetterUtil.getDouble(document.get("version"));
		int status = GetterUtil.getInteger(document.get("status"));

		// The guard keeps the formatting and string building out of normal runs.
		if (_log.isDebugEnabled()) {
			_log.debug(document);

			_log.debug("now: " + now);
			_log.debug("latest: " + latest);
			_log.debug("publishDate: " + publishDate);
			_log.debug("displayDate: " + displayDate);
			_log.debug("statusDate: " + dformat.format(journalArticle.getStatusDate()));
			_log.debug("statusUserName: " + journalArticle.getStatusByUserName());
			_log.debug("statusUserId: " + journalArticle.getStatusByUserId());
			_log.debug("version: " + version);
			_log.debug("status: " + status);

		}

		/**
		 * ONLY THE LATEST APPROVED ARTICLES GET A NOTIFICATION DATE
		 **/
		if (latest && status == WorkflowConstants.STATUS_APPROVED) {

			if (Validator.isNotNull(journalArticle.getLastPublishDate())) {
				document.addNumber(notificationDateKey, dformat.format(journalArticle.getLastPublishDate()));
			} else {

				// A missing or non-numeric publishDate becomes 0, which is always earlier than
				// now.
				long publishDateNumber = GetterUtil.getLong(publishDate);

				// Now in the same 14-digit form, so both sides can be compared as plain longs.
				long nowNumber = GetterUtil.getLong(dformat.format(now));

				/**
				 * WE WANT TO SHOW IN NOTIFICATIONS IF THE ARTICLE IS A NEW ARTICLE IE.VERSION
				 * 1 THE IN THAT CASE NOW CAN BE ITS' NOTIFICATION DATE
				 **/
				if (journalArticle.getVersion() == 1.0 && publishDateNumber < nowNumber) {
					// For example, a version 1.0 article whose indexed publishDate is absent (0)
					// or earlier than now is stamped with the indexing time; a version 1.0 article
					// with a future publishDate, or any later version, keeps the indexed
					// publishDate string.
					document.addNumber(notificationDateKey, dformat.format(now));

				} else {
					document.addNumber(notificationDateKey, publishDate);
				}

			}

		}

	}

	@Override
	public void postProcessFullQuery(BooleanQuery fullQuery, SearchContext searchContext) throws Exception {
		_log.debug("postProcessFullQuery");

	}

	@Override
	public void postProcessSearchQuery(BooleanQuery searchQuery, BooleanFilter booleanFilter, SearchContext searchContext) throws Exception {
		_log.debug("postProcessSearchQuery");

	}


	@Override
	public void postProcessSummary(Summary summary, Document document, Locale locale, String snippet) {
		_log.debug("postProcessSummary");

	}

	private static final Log _log = LogFactoryUtil.getLog(JournalArticleIndexerPostProcesor.class);

}
