/*
 * Searches run over the documents map, filled by indexArticle and indexBooking, and return every
 * match in insertion order with no paging, sorting or scoring.
 */
package as.asac.asset.notifications.standin;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.search.document.Document;
import com.liferay.portal.search.hits.SearchHit;
import com.liferay.portal.search.hits.SearchHits;
import com.liferay.portal.search.query.DateRangeTermQuery;
import com.liferay.portal.search.query.Queries;
import com.liferay.portal.search.searcher.SearchRequest;
import com.liferay.portal.search.searcher.SearchRequestBuilder;
import com.liferay.portal.search.searcher.SearchRequestBuilderFactory;
import com.liferay.portal.search.searcher.SearchResponse;
import com.liferay.portal.search.searcher.Searcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Stand-in of the portal's search: an in-memory index of kernel documents
 * built the way the portal's indexers do, each passed through the registered
 * post-processors, and the Queries, SearchRequestBuilderFactory and Searcher
 * calls that the module makes.
 */
public class Search {

	public Search(Store store) {
		_store = store;
	}

	public com.liferay.portal.kernel.search.Document indexArticle(
			JournalArticle article)
		throws Exception {

		Map<String, Object> row = Store.row(article);

		DocumentImpl document = _document(
			JournalArticle.class.getName(), article.getResourcePrimKey(),
			article.getCompanyId(), article.getGroupId(), article.getStatus());

		// Article documents carry only these fields and the five from _document, far fewer than
		// the portal's journal indexer adds.
		document.addKeyword(
			"latest",
			article.getVersion() >= Services.latestArticle(
				_store, article.getResourcePrimKey()
			).getVersion());
		document.addKeyword("version", article.getVersion());
		document.addKeyword("displayDate", _format(article.getDisplayDate()));
		document.addKeyword(
			"publishDate",
			_format(
				(Date)row.getOrDefault(
					"publishDate", article.getDisplayDate())));

		return _postProcess(
			"JournalArticle_" + article.getId(), document, article);
	}

	public com.liferay.portal.kernel.search.Document indexBooking(
			CalendarBooking booking)
		throws Exception {

		DocumentImpl document = _document(
			CalendarBooking.class.getName(), booking.getCalendarBookingId(),
			booking.getCompanyId(), booking.getGroupId(), booking.getStatus());

		return _postProcess(
			"CalendarBooking_" + booking.getCalendarBookingId(), document,
			booking);
	}

	public Queries queries() {
		return Services.proxy(
			Queries.class,
			(method, arguments) -> switch (method) {
				// Every Queries method but dateRangeTerm throws UnsupportedOperationException
				// here, while the portal's Queries builds many query types.
				case "dateRangeTerm" -> _store.model(
					DateRangeTermQuery.class,
					new HashMap<>(
						Map.of(
							"field", arguments[0], "includesLower",
							arguments[1], "includesUpper", arguments[2],
							"lowerBound", arguments[3], "upperBound",
							arguments[4])));
				default -> Services.unsupported(method);
			});
	}

	public SearchRequestBuilderFactory searchRequestBuilderFactory() {
		return Services.proxy(
			SearchRequestBuilderFactory.class,
			(method, arguments) -> switch (method) {
				case "builder" -> _builder();
				default -> Services.unsupported(method);
			});
	}

	public Searcher searcher() {
		return Services.proxy(
			Searcher.class,
			(method, arguments) -> switch (method) {
				case "search" -> _search((SearchRequest)arguments[0]);
				default -> Services.unsupported(method);
			});
	}

	public final Map<String, com.liferay.portal.kernel.search.Document>
		documents = new LinkedHashMap<>();
	public final Map<String, List<IndexerPostProcessor>> postProcessors =
		new HashMap<>();

	private SearchRequestBuilder _builder() {
		Map<String, Object> request = new HashMap<>();
		SearchContext searchContext = new SearchContext();

		request.put("searchContext", searchContext);

		SearchRequestBuilder[] builder = new SearchRequestBuilder[1];

		builder[0] = Services.proxy(
			SearchRequestBuilder.class,
			(method, arguments) -> {
				// Each builder call other than build and withSearchContext only records its first
				// argument under the method name, so a repeated call replaces the earlier value.
				if (method.equals("build")) {
					return _store.model(SearchRequest.class, request);
				}
				else if (method.equals("withSearchContext")) {
					((Consumer<SearchContext>)arguments[0]).accept(
						searchContext);
				}
				else {
					request.put(method, arguments[0]);
				}

				return builder[0];
			});

		return builder[0];
	}

	private DocumentImpl _document(
		String className, long classPK, long companyId, long groupId,
		int status) {

		DocumentImpl document = new DocumentImpl();

		document.addKeyword("entryClassName", className);
		document.addKeyword("entryClassPK", classPK);
		document.addKeyword("companyId", companyId);
		document.addKeyword("groupId", groupId);
		document.addKeyword("status", status);

		return document;
	}

	private String _format(Date date) {
		return (date == null) ? null :
			DateFormatFactoryUtil.getSimpleDateFormat(
				"yyyyMMddHHmmss"
			).format(
				date
			);
	}

	private com.liferay.portal.kernel.search.Document _postProcess(
			String uid, DocumentImpl document, Object model)
		throws Exception {

		for (IndexerPostProcessor indexerPostProcessor :
				postProcessors.getOrDefault(
					document.get("entryClassName"), new ArrayList<>())) {

			indexerPostProcessor.postProcessDocument(document, model);
		}

		documents.put(uid, document);

		return document;
	}

	private SearchResponse _search(SearchRequest searchRequest) {
		Map<String, Object> request = Store.row(searchRequest);

		SearchContext searchContext = (SearchContext)request.get(
			"searchContext");
		DateRangeTermQuery query = (DateRangeTermQuery)request.get("query");

		List<SearchHit> searchHits = new ArrayList<>();

		for (com.liferay.portal.kernel.search.Document document :
				documents.values()) {

			// The query must be a DateRangeTermQuery with String bounds, matched by comparing the
			// stored field text, and a missing field never matches; the portal passes any query to
			// its engine.
			String value = document.get(query.getField());
			int lower = (value == null) ? -1 :
				value.compareTo((String)query.getLowerBound());
			int upper = (value == null) ? 1 :
				value.compareTo((String)query.getUpperBound());

			if (!Objects.equals(
					document.get("companyId"),
					String.valueOf(request.get("companyId"))) ||
				!ArrayUtil.contains(
					(long[])request.get("groupIds"),
					GetterUtil.getLong(document.get("groupId"))) ||
				(!ArrayUtil.isEmpty((String[])request.get("entryClassNames")) &&
				 !ArrayUtil.contains(
					 (String[])request.get("entryClassNames"),
					 document.get("entryClassName"))) ||
				!Objects.equals(
					document.get("status"),
					String.valueOf(searchContext.getAttribute("status"))) ||
				(document.hasField("latest") &&
				 !Objects.equals(
					 document.get("latest"),
					 String.valueOf(searchContext.getAttribute("latest")))) ||
				(lower < 0) || ((lower == 0) && !query.isIncludesLower()) ||
				(upper > 0) || ((upper == 0) && !query.isIncludesUpper())) {

				continue;
			}

			Document searchDocument = Services.proxy(
				Document.class,
				(method, arguments) -> switch (method) {
					case "getDate", "getString" -> document.get(
						(String)arguments[0]);
					default -> Services.unsupported(method);
				});

			searchHits.add(
				_store.model(
					SearchHit.class,
					new HashMap<>(Map.of("document", searchDocument))));
		}

		return _store.model(
			SearchResponse.class,
			new HashMap<>(
				Map.of(
					"requestString", String.valueOf(request),
					"responseString", searchHits.size() + " hits",
					"searchHits",
					_store.model(
						SearchHits.class,
						new HashMap<>(Map.of("searchHits", searchHits))))));
	}

	private final Store _store;

}
