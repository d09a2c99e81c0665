/*
 * Sends push notifications for asset entries whose indexed notificationDate falls within OFFSET
 * minutes either side of the current time. checkAssets computes that window once, then visits
 * every active site of every company, reads site-scoped portlet preferences, and calls
 * searchAssets with the configured class names. searchAssets swaps in an administrator permission
 * checker so hits are not filtered by the caller's permissions, and restores the previous checker
 * afterwards. Each hit is mapped back to an AssetEntry, filtered by class type, and given the
 * notification date as its publish date. A notification is created only when no successful one is
 * recorded for that classPK and date.
 */
package as.asac.asset.notifications.web.search;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;
import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;
import as.asac.asset.notifications.web.util.NotificationUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ClassNameService;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.search.document.Document;
import com.liferay.portal.search.hits.SearchHit;
import com.liferay.portal.search.hits.SearchHits;
import com.liferay.portal.search.query.DateRangeTermQuery;
import com.liferay.portal.search.query.Queries;
import com.liferay.portal.search.query.QueryHelper;
import com.liferay.portal.search.searcher.SearchRequest;
import com.liferay.portal.search.searcher.SearchRequestBuilderFactory;
import com.liferay.portal.search.searcher.SearchResponse;
import com.liferay.portal.search.searcher.Searcher;
import com.liferay.portal.search.sort.SortBuilderFactory;
import com.liferay.portal.search.summary.SummaryBuilderFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(property = "service.ranking:Integer=100", immediate = true, service = NotificationAssetEntrySearch.class)
public class NotificationAssetEntrySearch {

    /**
     * Half-width of the search window in minutes. With 15, a run at 10:00:00 searches notification
     * dates from 09:45:00 through 10:15:00, both ends included.
     */
    public static int OFFSET = 15;

    @Reference
    private SummaryBuilderFactory _summaryBuilderFactory;
    /**
     * Builds the notificationDate range query in searchAssets.
     */
    @Reference
    protected Queries queries;
    /**
     * Runs the request built by _searchRequestBuilderFactory in searchAssets.
     */
    @Reference
    protected Searcher _searcher;
    @Reference
    protected SearchRequestBuilderFactory _searchRequestBuilderFactory;
    @Reference
    protected ClassNameService _classNameService;
    @Reference
    protected AssetEntryLocalService _assetEntryLocalService;
    @Reference
    protected JournalArticleLocalService _journalArticleLocalService;
    @Reference
    protected SortBuilderFactory _sortBuilderFactory;
    @Reference
    protected QueryHelper queryHelper;

    /**
     * Revisa los asset-entry cuya fecha de notificación cae dentro de OFFSET minutos antes o después de ahora
     * y envía las notificaciones que aún no se han enviado.
     */
    public void checkAssets() {
        // Identifies the preferences that hold the notification settings for each site.
        String portletId = AssetNotificationsWebPortletKeys.AssetNotificationsWeb;
        try {
            // Group owner type with the shared plid, plus ownerId set to groupId below, selects
            // preferences stored once per site rather than per page.
            int ownerType = PortletKeys.PREFS_OWNER_TYPE_GROUP;
            long plid = PortletKeys.PREFS_PLID_SHARED;
            List<Company> companies = CompanyLocalServiceUtil.getCompanies();
            // Bounds are written as yyyyMMddHHmmss strings for the range query, the same pattern
            // used to parse notificationDate from each hit.
            DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");
            // All three calendars start at the same moment. The unmodified one dates the service
            // contexts, and the other two are shifted to form the window bounds.
            Calendar displayCalendar = CalendarFactoryUtil.getCalendar();
            Calendar displayCalendarGT = CalendarFactoryUtil.getCalendar();
            Calendar displayCalendarLT = CalendarFactoryUtil.getCalendar();
            // GT is the upper bound (now plus OFFSET) and LT the lower bound (now minus OFFSET).
            // They are passed to searchAssets in the order LT, GT.
            displayCalendarGT.add(Calendar.MINUTE, OFFSET);
            displayCalendarLT.add(Calendar.MINUTE, -OFFSET);
            Date displayDateGT = displayCalendarGT.getTime();
            Date displayDateLT = displayCalendarLT.getTime();
            String displayDateFormatGT = dateFormat.format(displayDateGT);
            String displayDateFormatLT = dateFormat.format(displayDateLT);
            if (_log.isDebugEnabled()) {
                _log.debug("offset: " + OFFSET);
                _log.debug("displayDateLT: " + displayDateLT + ", displayTimeLT: " + displayDateLT.getTime() + ", displayDateFormatLT: " + displayDateFormatLT);
                _log.debug("displayDateGT: " + displayDateGT + ", displayTimeGT: " + displayDateGT.getTime() + ", displayDateFormatGT: " + displayDateFormatGT);
            }
            // The try inside this loop catches per company, so a failure in one company stops only
            // that company's remaining sites and hits.
            for (Company company : companies) {
                long companyId = company.getCompanyId();
                if (_log.isDebugEnabled()) {
                    _log.debug("------ COMPANY: " + company.getWebId() + " (" + companyId + ") ---------");
                }
                if (Validator.isNotNull(company)) {
                    try {
                        // The company's default user becomes the acting user in each site's
                        // service context.
                        User user = UserLocalServiceUtil.getDefaultUser(companyId);
                        // ALL_POS for both start and end returns every group of the company
                        // without paging.
                        List<Group> groups = GroupLocalServiceUtil.getCompanyGroups(companyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
                        for (Group group : groups) {
                            long groupId = group.getGroupId();
                            long ownerId = groupId;
                            // Only active sites are processed. Inactive groups and groups that are
                            // not sites are skipped.
                            if (group.isActive() && group.isSite()) {
                                _log.debug("------ GROUP: " + group.getDescriptiveName() + " (groupId: " + groupId + ") ---------");
                                ServiceContext serviceContext = new ServiceContext();
                                serviceContext.setCompanyId(companyId);
                                serviceContext.setScopeGroupId(groupId);
                                serviceContext.setCreateDate(displayCalendar.getTime());
                                serviceContext.setModifiedDate(displayCalendar.getTime());
                                serviceContext.setUserId(user.getUserId());
                                // fetchPreferences returns null when a site never saved these
                                // settings, and the null check below skips such sites.
                                PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);
                                if (Validator.isNotNull(portletPreferences)) {
                                    // Apart from the class type and class name ids, these values
                                    // only feed debug output. Whether to continue is decided by
                                    // NotificationUtil.isConfigure.
                                    boolean notificationsEnabled = GetterUtil.getBoolean(portletPreferences.getValue("notificationsEnabled", "false"));
                                    String notificationsHost = portletPreferences.getValue("notificationsHost", "");
                                    String notificationsURL = portletPreferences.getValue("notificationsURL", "");
                                    String notificationsKey = portletPreferences.getValue("notificationsKeys", "");
                                    // Comma-separated ids become a long array. An empty preference
                                    // yields an empty array.
                                    long[] notificationsClassTypeIds = GetterUtil.getLongValues(StringUtil.split(portletPreferences.getValue("notificationsClassTypeIds", "")));
                                    long[] notificationsClassNameIds = GetterUtil.getLongValues(StringUtil.split(portletPreferences.getValue("notificationsClassNameIds", "")));
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("notificationsEnabled: " + notificationsEnabled);
                                        _log.debug("notificationsHost: " + notificationsHost);
                                        _log.debug("notificationsURL: " + notificationsURL);
                                        // The key itself is never logged, only whether one is set.
                                        _log.debug("notificationsKey: " + (Validator.isNull(notificationsKey) ? "" : "****"));
                                    }
                                    // continue moves to the next site without searching this one.
                                    if (!NotificationUtil.isConfigure(portletPreferences)) {
                                        _log.debug("Configuraci\u00c3\u00b3n de Notificaciones PUSH NO establecida");
                                        continue;
                                    }
                                    // Ids that do not resolve to a ClassName are dropped, so
                                    // entryClassNames can be shorter than
                                    // notificationsClassNameIds.
                                    String[] entryClassNames = new String[0];
                                    for (long notificationsClassNameId : notificationsClassNameIds) {
                                        ClassName className = ClassNameLocalServiceUtil.fetchClassName(notificationsClassNameId);
                                        if (Validator.isNotNull(className)) {
                                            entryClassNames = ArrayUtil.append(entryClassNames, className.getClassName());
                                        }
                                    }
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("companyId: " + companyId);
                                        _log.debug("groupId: " + groupId);
                                        _log.debug("entryClassNames: " + StringUtil.merge(entryClassNames));
                                        _log.debug("notificationsClassTypeIds: " + StringUtil.merge(notificationsClassTypeIds));
                                        _log.debug("displayDateFormatLT: " + displayDateFormatLT);
                                        _log.debug("displayDateFormatGT: " + displayDateFormatGT);
                                    }
                                    SearchHits searchHits = searchAssets(companyId, groupId, entryClassNames, notificationsClassTypeIds, displayDateFormatLT, displayDateFormatGT);
                                    List<SearchHit> searchHitsList = searchHits.getSearchHits();
                                    // Exceptions not caught inside this lambda escape to the
                                    // per-company catch and abort the remaining hits and sites of
                                    // that company. An example is the NumberFormatException from
                                    // Long.parseLong on a malformed entryClassPK.
                                    searchHitsList.forEach(searchHit -> {
                                        searchHit.getHighlightFieldsMap();
                                        searchHit.getScore();
                                        Document doc = searchHit.getDocument();
                                        _log.debug("doc: " + doc);
                                        _log.debug(doc);
                                        // entryClassName and entryClassPK are the index fields
                                        // that identify the asset behind the hit.
                                        String entryClassName = doc.getString("entryClassName");
                                        long classPK = Long.parseLong(doc.getString("entryClassPK"));
                                        {
                                            // fetchEntry returns null when no asset entry exists
                                            // for the pair, and such hits are skipped silently.
                                            AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(entryClassName, classPK);
                                            if (_log.isDebugEnabled()) {
                                                _log.debug("assetEntry: " + assetEntry);
                                            }
                                            if (Validator.isNotNull(assetEntry)) {
                                                // Comprobar que la definición de contenido concuerda: notificationsClassTypeIds
                                                if (ArrayUtil.isEmpty(notificationsClassTypeIds) || !StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName()) || ArrayUtil.contains(notificationsClassTypeIds, assetEntry.getClassTypeId())) {
                                                    // The indexed notificationDate comes back as a
                                                    // yyyyMMddHHmmss string, so it is parsed with the
                                                    // same pattern.
                                                    String notificationDateStr = doc.getDate("notificationDate");
                                                    DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss", LocaleUtil.getDefault(), TimeZoneUtil.getDefault());
                                                    try {
                                                        Date notificationDate = df.parse(notificationDateStr);
                                                        // Replacing the publish date makes the duplicate
                                                        // check and createNotification key on the
                                                        // notification date. If parsing fails, the entry
                                                        // keeps its existing publish date.
                                                        assetEntry.setPublishDate(notificationDate);
                                                    } catch (ParseException e1) {
                                                        _log.error(e1);
                                                    }
                                                    // The window reaches OFFSET minutes into the past,
                                                    // so the same asset can be found by successive runs.
                                                    // Looking up a SUCCESS record for this classPK and
                                                    // date prevents a second send.
                                                    if (Validator.isNull(NotificationLocalServiceUtil.fetchByCP_PD_NS(assetEntry.getClassPK(), assetEntry.getPublishDate(), NotificationUtil.SUCCESS))) {
                                                        boolean created = false;
                                                        try {
                                                            // created stays false when createNotification
                                                            // throws, so a failed send logs as not sent.
                                                            created = NotificationUtil.createNotification(portletPreferences, assetEntry, serviceContext);
                                                        } catch (SystemException e1) {
                                                            _log.error(e1);
                                                        } catch (PortalException e1) {
                                                            _log.error(e1);
                                                        }
                                                        if (created) {
                                                            _log.debug("NotificaciÃ³n enviada");
                                                        } else {
                                                            _log.debug("NotificaciÃ³n NO enviada");
                                                        }
                                                    } else {
                                                        _log.debug("NotificaciÃ³n ya enviada : " + "assetEntry{classPK: " + assetEntry.getClassPK() + ", publishDate: " + assetEntry.getPublishDate() + "}");
                                                    }
                                                } else {
                                                    _log.debug("No se crea la notifiacion");
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        _log.error(e);
                    }
                }
            }
        }
        catch (Exception e) {
            _log.error(e);
        }
    }

    /**
     * Returns the index hits for one site whose notificationDate lies within the given inclusive
     * string bounds, restricted to entryClassNames and to approved, latest versions.
     */
    public SearchHits searchAssets(long companyId, long groupId, String[] entryClassNames, long[] notificationsClassTypeIds, String displayDateFormatLT, String displayDateFormatGT) throws Exception {
        // The current thread's checker is saved so the finally block can put it back after the
        // search.
        PermissionChecker permissionCheckerBackup = PermissionThreadLocal.getPermissionChecker();
        // Sets a permission checker with the administrator role to avoid the automatic filtering of search results
        PermissionThreadLocal.setPermissionChecker(getAdministratorPermissionChecker(companyId));
        // The swap happens before this try. If getAdministratorPermissionChecker throws, the
        // original checker was never replaced and nothing needs restoring.
        try {
            // Both bounds are inclusive and must use the same yyyyMMddHHmmss form as the indexed
            // field for the range to match.
            DateRangeTermQuery dateRangeTermQuery = queries.dateRangeTerm("notificationDate", true, true, displayDateFormatLT, displayDateFormatGT);
            SearchRequest searchRequest = _searchRequestBuilderFactory.builder()
                    .companyId(companyId)
                    .groupIds(new long[] {groupId})
                    .entryClassNames(entryClassNames)
                    .emptySearchEnabled(true)
                    .withSearchContext(searchContext -> {
                        _log.debug("Search status STATUS_APPROVED");
                        // The status and latest attributes limit hits to approved documents that
                        // are the latest version, so superseded article versions do not trigger
                        // notifications.
                        searchContext.setAttribute("status", WorkflowConstants.STATUS_APPROVED);
                        searchContext.setAttribute("latest", "true");
                    }).query(dateRangeTermQuery).build();
            SearchResponse searchResponse = _searcher.search(searchRequest);
            // Request and response strings are fetched only when debug logging is on.
            if (_log.isDebugEnabled()) {
                _log.debug("getRequestString: " + searchResponse.getRequestString());
                _log.debug("getResponseString: " + searchResponse.getResponseString());
            }
            SearchHits searchHits = searchResponse.getSearchHits();
            // This block only logs the hit count and documents. The returned hits are the same
            // either way.
            if (_log.isDebugEnabled()) {
                List<SearchHit> searchHitsList = searchHits.getSearchHits();
                _log.debug("searchHitsList: " + searchHitsList.size());

                searchHitsList.forEach(searchHit -> {
                    searchHit.getHighlightFieldsMap();
                    searchHit.getScore();
                    Document doc = searchHit.getDocument();
                    _log.debug("doc: " + doc);
                });
            }
            return searchHits;
        } finally {
            // Restore permission checker in search context after the search
            PermissionThreadLocal.setPermissionChecker(permissionCheckerBackup);
        }
    }

    /**
     * Looks up the company's role named Administrator and builds a checker for the first user
     * holding it. getRole fails when the role is missing, and an empty user list or any error from
     * the factory is raised as SystemException, which stops searchAssets before the checker is
     * swapped.
     */
    private static PermissionChecker getAdministratorPermissionChecker(long companyId) throws PortalException, SystemException {
        Role administratorRole = RoleLocalServiceUtil.getRole(companyId, "Administrator");
        List<User> administratorUsers = UserLocalServiceUtil.getRoleUsers(administratorRole.getRoleId());
        if (administratorUsers != null && administratorUsers.size() > 0) {
            User administratorUser = administratorUsers.get(0);
            try {
                return PermissionCheckerFactoryUtil.getPermissionCheckerFactory().create(administratorUser);
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        } else {
            throw new SystemException("Unable to find a user with the Administrator role! Impossible!");
        }
    }

    /**
     * Most output here is debug level, and the costlier messages are built only inside
     * isDebugEnabled checks.
     */
    private static final Log _log = LogFactoryUtil.getLog(NotificationAssetEntrySearch.class);
}
