/*
 * Turns a published asset entry (a web content article, a calendar booking or another asset type)
 * into a JSON push payload, posts it to a configured notification endpoint once for each
 * configured key, and stores one notification record for each attempt. isConfigure checks the
 * portlet preferences first; createNotification then builds topic conditions from the entry's
 * categories, collects title, body, icon, detail URL and subtype data through the private helpers,
 * and passes the payload to sendNotification. The URL helpers resolve the display page from the
 * article's layout, from the site's structure display page setting, from a page showing the
 * article, or from the calendar settings of the site's public pages.
 */
package as.asac.asset.notifications.web.util;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;
import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.service.JournalContentSearchLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class NotificationUtil {

    /**
     * Shared static logger; most helpers log failures here and return a default value instead of
     * throwing.
     */
    private static Log _log = LogFactoryUtil.getLog(NotificationUtil.class);
    /**
     * HTTP status that sendNotification counts as success; any other code is logged as an error
     * but is still returned and recorded.
     */
    public static int SUCCESS = 200;

    /**
     * True only when notifications are enabled and both the endpoint URL and the keys preference
     * are non-empty.
     */
    public static boolean isConfigure(PortletPreferences portletPreferences){
        boolean notificationsEnabled = GetterUtil.getBoolean(portletPreferences.getValue("notificationsEnabled", "false"));
        String notificationsURL = portletPreferences.getValue("notificationsURL", "");
        String notificationsKeys = portletPreferences.getValue("notificationsKeys", "");

        return notificationsEnabled && Validator.isNotNull(notificationsURL) & Validator.isNotNull(notificationsKeys);
    }

    /**
     * Returns false only when no topic condition could be built, which happens when vocabularies
     * are configured but none of the entry's categories belong to them. In every other case it
     * returns true, even if every send failed, because failures are stored as records rather than
     * thrown. Exceptions from addTokenType or setAssetEntrySubTypeData propagate before any record
     * is written.
     */
    public static boolean createNotification(PortletPreferences preferences, AssetEntry model, ServiceContext serviceContext) throws PortalException, SystemException {
        Locale locale = LocaleUtil.getDefault();
        // Dates in the payload are written as "yyyy-MM-dd HH:mm" in the portal's default time
        // zone, not the user's.
        SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormatDate.setTimeZone(TimeZoneUtil.getDefault());
        String separator = "_";

        // An empty list is returned on lookup failure, so the category loop simply produces no
        // conditions.
        List<AssetCategory> assetCategories = getAssetCategories(model);

        if(_log.isDebugEnabled()){
            _log.debug("classPK: "+model.getClassPK());
            _log.debug("publishDate: "+model.getPublishDate());
            _log.debug("assetCategories: "+ListUtil.toString(assetCategories, "name"));
        }

        //Obtenemos las preferencias
        String notificationsHost = preferences.getValue("notificationsHost", "");
        // The protocol is used only for building detail URLs; the POST itself goes to
        // notificationsURL as configured.
        String notificationsProcol = preferences.getValue("notificationsProcol", "HTTP");
        String notificationsURL = preferences.getValue("notificationsURL", "");
        String notificationsKeys = preferences.getValue("notificationsKeys", "");
        // Comma-separated vocabulary ids; an empty preference yields an empty array and selects
        // the single, uncategorised condition branch below.
        String[] notificationsVocabulariesIds = StringUtil.split(preferences.getValue("notificationsVocabulariesIds", ""));

        // Stored alongside each record to show where the notification was sent; the key is added
        // per send inside the loop.
        JSONObject notificationConfig = JSONFactoryUtil.createJSONObject();
        notificationConfig.put("notificationsHost", notificationsHost);
        notificationConfig.put("notificationsURL", notificationsURL);

        String[] conditions = new String[0];

        // Text fields are resolved in the portal default locale, not the request locale.
        String title = getTitle(model, locale);
        String description = getDescription(model, locale);
        String image = getImage(model, notificationsHost);
        // An empty string from getURL, getImage or a blank description means the matching JSON
        // field is omitted below.
        String url = getURL(model, notificationsHost, notificationsProcol);
        String author = model.getUserName();
        Date createDate = model.getCreateDate();
        Date notificationDate = model.getPublishDate();
        // Only the simple class name is kept, e.g. "com.liferay.journal.model.JournalArticle"
        // becomes "JournalArticle".
        String friendlyClassName = getFriendlyClassName(model.getClassName());

        int max = 5; //Maximo de condiciones
        int count = 0;


        // One condition is built per category whose vocabulary is listed. Example: category 77 in
        // a listed vocabulary with structure token "_NEWS" gives "'JournalArticle_NEWS_77' in
        // topics".
        if(notificationsVocabulariesIds.length>0){
            for (AssetCategory assetCategory : assetCategories){
                if(ArrayUtil.contains(notificationsVocabulariesIds, String.valueOf(assetCategory.getVocabularyId()))){
                    // The counter is incremented before the check, so the fifth matching category
                    // triggers the break and at most four category conditions are kept.
                    if(++count>=max){
                        break;
                    }
                    String notificationsTopic =  "'"+friendlyClassName;
                    notificationsTopic += addTokenType(model, preferences, separator);

                    if(Validator.isNotNull(assetCategory)){
                        notificationsTopic += separator+assetCategory.getCategoryId()+"' in topics";
                    }
                    conditions = ArrayUtil.append(conditions, notificationsTopic);
                }
            }

        } else {
            // Without configured vocabularies a single condition covers the whole type, e.g.
            // "'CalendarBooking_301' in topics" when the calendar token is enabled.
            String notificationsTopic =  "'"+friendlyClassName;
            notificationsTopic += addTokenType(model, preferences, separator)+"' in topics";
            conditions = ArrayUtil.append(conditions, notificationsTopic);
        }

        if(!Validator.isNull(conditions) && !ArrayUtil.isEmpty(conditions)){

            JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
            // Conditions are OR-ed, so a device subscribed to any matching topic receives the
            // notification.
            jsonObject.put("condition", StringUtil.merge(conditions, " || "));
            JSONObject notification = JSONFactoryUtil.createJSONObject();
            notification.put("title", title);
            if (Validator.isNotNull(description)) {
                // HTML markup is stripped so the body is plain text.
                notification.put("body", HtmlUtil.extractText(description));
            }
            if (Validator.isNotNull(image)){
                notification.put("icon", image);
            }
            jsonObject.put("notification", notification);
            JSONObject data = JSONFactoryUtil.createJSONObject();
            data.put("detailTitle", title);
            // The entry id sits at the top level of the payload, next to "condition", not inside
            // "data".
            jsonObject.put("assetEntryId", model.getEntryId());
            data.put("type", model.getClassName());
            // Adds subTypeName, subTypeId and classPK plus an article or booking id; it throws if
            // the article or booking lookup fails.
            setAssetEntrySubTypeData(model, data);
            if (Validator.isNotNull(url)) {
                data.put("detailUrl", url);
            }
            if (Validator.isNotNull(author)) {
                data.put("author", author);
            }
            if (Validator.isNotNull(createDate)) {
                data.put("createDate", dateFormatDate.format(createDate));
            }
            jsonObject.put("data", data);

            if(_log.isDebugEnabled()){
                _log.debug("conditions: "+StringUtil.merge(conditions, "||"));
                _log.debug("data: "+data);
                _log.debug("onAfterCreate{title: "+title+", description: "+description+", image: "+image+", url: "+url+", notificationDate: "+notificationDate+"}");
                _log.debug("json"+jsonObject.toString(4));
            }


            try {
                // Se cargan lo notificationsKeys de la cadena
                JSONArray jsonArray = JSONFactoryUtil.createJSONArray(notificationsKeys);

                // The preference must hold a JSON array of objects, each with a "notificationsKey"
                // field; an empty array sends nothing and stores no record.
                if(Validator.isNotNull(jsonArray) && jsonArray.length()>0){
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObjectNotification = jsonArray.getJSONObject(i);
                        String notificationsKey = jsonObjectNotification.getString("notificationsKey");
                        // The shared config object is overwritten with the current key, so each
                        // stored record shows the key used for that send.
                        notificationConfig.put("notificationsKey", notificationsKey);
                        // Enviamos la notificación
                        Object[] status = sendNotification(jsonObject, notificationsURL, notificationsKey);
                        // The status pair is either the HTTP code and response body, or the
                        // default 400 with an empty body when the request threw an I/O error.
                        int statusCode = (int)status[0];
                        String statusMessage = (String)status[1];

                        if(_log.isDebugEnabled()){
                            _log.debug("sendNotification status: "+ ListUtil.toList(status));
                        }

                        // One record per key, holding the full payload and config as indented JSON
                        // plus the outcome.
                        NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // An exception ends the key loop: keys already sent keep their records, and one
                // extra record with code 500 and the exception type name is written for the
                // failure. Malformed keys JSON or a non-JSON success body lands in the
                // JSONException branch.
                _log.error(e);
                int statusCode = 500;
                String statusMessage = "UnsupportedEncodingException";
                NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
            } catch (ClientProtocolException e) {
                _log.error(e);
                int statusCode = 500;
                String statusMessage = "ClientProtocolException";
                NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
            } catch (IOException e) {
                _log.error(e);
                int statusCode = 500;
                String statusMessage = "IOException";
                NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
            } catch (JSONException e) {
                _log.error(e);
                int statusCode = 500;
                String statusMessage = "JSONException";
                NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
            } catch (Exception e) {
                _log.error(e);
                int statusCode = 500;
                String statusMessage = "Exception";
                NotificationLocalServiceUtil.addNotification(model.getPublishDate(), model.getClassName(), model.getClassPK(), title, jsonObject.toString(4), notificationConfig.toString(4), statusCode, statusMessage, serviceContext);
            }
        } else {
            _log.debug("condition is empty");
            return false;
        }
        return true;
    }

    /**
     * Returns the separator plus a sub-type id when the matching preference is on: the latest
     * article's structure id for articles, or the booking's calendar id for calendar bookings;
     * otherwise an empty string. Lookup failures are thrown to the caller.
     */
    private static String addTokenType(AssetEntry assetEntry, PortletPreferences preferences, String separator) throws PortalException, SystemException {
        String tokenType = "";
        boolean notificationsJournalArticleAddTokenType = GetterUtil.getBoolean(preferences.getValue("notificationsJournalArticleAddTokenType", "false"));
        boolean notificationsCalendarBookingAddTokenType = GetterUtil.getBoolean(preferences.getValue("notificationsCalendarBookingAddTokenType", "false"));

        if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName()) && notificationsJournalArticleAddTokenType){
            JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());
            tokenType = separator + journalArticle.getStructureId();
        }

        if(StringUtil.equals(assetEntry.getClassName(), CalendarBooking.class.getName()) && notificationsCalendarBookingAddTokenType){
            CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.getCalendarBooking(assetEntry.getClassPK());
            tokenType = separator + calendarBooking.getCalendarId();
        }

        return tokenType;
    }

    /**
     * Takes the text after the last dot; a name without dots is returned unchanged.
     */
    private static String getFriendlyClassName(String className) {
        return StringUtil.extractLast(className,".");
    }


    /**
     * Sends one POST with the payload as UTF-8 JSON and returns {statusCode, responseBody}. I/O
     * errors are caught and logged, and the default {400, ""} is returned; a success body that is
     * not JSON throws JSONException to the caller.
     */
    private static Object[] sendNotification(JSONObject jsonObject, String notificationsURL, String notificationsKey) throws ClientProtocolException, IOException, JSONException{
        Object[] status = {400 ,""};
        //Conexión
        int timeout = 10000;
        try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()){
            // The same timeout, in milliseconds, is applied to connecting, to waiting for a pooled
            // connection and to socket reads.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
                            .setConnectionRequestTimeout(timeout).build();

            HttpPost httpPost = new HttpPost(notificationsURL);
            httpPost.setConfig(requestConfig);
            // The key is sent in the Authorization header as "key=<value>".
            httpPost.setHeader("Authorization", "key=" + notificationsKey);
            httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
            StringEntity input = new StringEntity(jsonObject.toString(), "UTF-8");
            input.setContentType("application/json");
            httpPost.setEntity(input);
            HttpResponse response = httpClient.execute(httpPost);

            // The body is read before the status check so it can be stored in the record whatever
            // the outcome.
            String responseBody = EntityUtils.toString(response.getEntity());

            int statusCode = response.getStatusLine().getStatusCode();

            // A 200 response can still report per-recipient problems; a "failure" field in the
            // body is logged as an error but does not change the returned status.
            if(statusCode == SUCCESS){
                JSONObject jsonObjectResponse = JSONFactoryUtil.createJSONObject(responseBody);

                if(_log.isDebugEnabled()){
                    _log.debug("PeticiÃ³n enviada");
                    _log.debug("statusCode: "+statusCode);
                    _log.debug("jsonObjectResponse: "+jsonObjectResponse.toString());
                }
                // Contiene errores
                if(jsonObjectResponse.has("failure")){
                    _log.error("Errores en la notificaciÃ³n: "+jsonObjectResponse.toString(4));
                }
            } else {
                _log.error("Error en la notificaciÃ³n: {status: "+statusCode+"}");
            }

            // Overwrites the default pair only when the request completed.
            status[0] = statusCode;
            status[1] = responseBody;

            httpClient.getConnectionManager().shutdown();

        } catch (IOException e) {
            _log.error(e);
        }
        return status;
    }

    /**
     * Uses the asset entry's title unless the entry is a web content article whose latest version
     * can be fetched, in which case that version's localized title wins; errors are logged and the
     * entry title is kept.
     */
    private static String getTitle(AssetEntry assetEntry, Locale locale) {
        String title = assetEntry.getTitle(locale);

        try {
            if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
                JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());

                if (Validator.isNotNull(journalArticle)) {
                    title = journalArticle.getTitle(locale);
                }
            }
        } catch (Exception e) {
            _log.error(e);
        }
        return title;
    }

    /**
     * Same fallback rule as getTitle, applied to the description.
     */
    private static String getDescription(AssetEntry assetEntry, Locale locale) {
        String description = assetEntry.getDescription(locale);

        try {
            if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
                JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());

                if (Validator.isNotNull(journalArticle)) {
                    description = journalArticle.getDescription(locale);
                }
            }
        } catch (Exception e) {
            _log.error(e);
        }
        return description;
    }

    /**
     * Builds an absolute icon URL by prefixing the configured host; returns an empty string when
     * no image applies or any lookup fails.
     */
    private static String getImage(AssetEntry assetEntry, String host) {
        String image = "";

        try {
            if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
                JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());

                // Articles give an icon only when the small image flag is set.
                if(journalArticle.isSmallImage()) {
                    image =  host + journalArticle.getSmallImageURL();
                }
            }

            if(StringUtil.equals(assetEntry.getClassName(), CalendarBooking.class.getName())){
                // Calendar bookings take their image from a CalendarData record whose image UUID
                // points to a document in the entry's group.
                CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(assetEntry.getClassPK());

                if(Validator.isNotNull(calendarData)){
                    try {
                        if(Validator.isNotNull(calendarData.getImageUuid())){
                            FileEntry fileEntry = DLAppLocalServiceUtil.getFileEntryByUuidAndGroupId(calendarData.getImageUuid(), assetEntry.getGroupId());
                            // Document path has the form
                            // /documents/{groupId}/{folderId}/{normalized title}/{uuid}, e.g.
                            // "/documents/20/0/summer-fair/ab12" for a file titled "Summer Fair".
                            String imagePath = "/documents/"+fileEntry.getGroupId()+"/"+fileEntry.getFolderId()+"/"+FriendlyURLNormalizerUtil.normalize(fileEntry.getTitle())+"/"+fileEntry.getUuid();
                            image = host + imagePath;
                        }
                    } catch (PortalException e) {
                        _log.error(e);
                    } catch (SystemException e) {
                        _log.error(e);
                    }
                }
            }
        } catch (Exception e) {
            _log.error(e);
        }
        return image;
    }


    /**
     * Dispatches on the entry's class to the article or calendar URL builder; other types, and any
     * failure, yield an empty string.
     */
    private static String getURL(AssetEntry assetEntry, String host, String protocol) {
        _log.debug("getURL");
        String url = "";

        try {
            if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
                _log.debug("IS JournalArticle");
                JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());

                if (Validator.isNotNull(journalArticle)) {
                    url = getJournalArticleURL(journalArticle, host, protocol);
                    _log.debug("URL JournalArticle: "+url);
                }
            }

            if(StringUtil.equals(assetEntry.getClassName(), CalendarBooking.class.getName())){
                _log.debug("IS CalendarBooking");
                CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.getCalendarBooking(assetEntry.getClassPK());

                if (Validator.isNotNull(calendarBooking)) {
                    url = getCalendarUrl(calendarBooking.getGroupId(), calendarBooking.getCalendarId(), calendarBooking.getCalendarBookingId(), host, protocol);
                    _log.debug("URL CalendarBooking: "+url);
                }
            }
        } catch (Exception e) {
            _log.error(e);
        }
        return url;
    }

    /**
     * Tries three ways to find a detail page and returns the first that gives a URL, or an empty
     * string. Layouts are always looked up among public pages.
     */
    private static String getJournalArticleURL(JournalArticle journalArticle, String host, String protocol) throws PortalException {
        String detailURL = "";
        String layoutUuid = journalArticle.getLayoutUuid();
        long groupId = journalArticle.getGroupId();
        boolean privateLayout = false;

        // First choice: the display page set on the article itself, whose default asset publisher
        // renders the content.
        if(Validator.isNotNull(layoutUuid)){
            Layout layout = LayoutLocalServiceUtil.getLayoutByUuidAndGroupId(layoutUuid, journalArticle.getGroupId(), privateLayout);
            String defaultAssetPublisherId = getDefaultAssetPublisherId(layout.getPlid());
            // Stripping the portlet name prefix leaves the instance id used in the friendly URL;
            // with no default publisher configured the segment is empty.
            String defaultAssetPublisherInstanceId = defaultAssetPublisherId.replace("com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_","");

            // Se obtiene la URL del contenido a través del asset publisher por defecto del layout
            String viewFullContentURL = LayoutUtil.getLayoutURL(layout, host, protocol);
            viewFullContentURL = viewFullContentURL+"/-/asset_publisher/"+defaultAssetPublisherInstanceId+"/content/"+journalArticle.getUrlTitle();

            _log.debug("viewFullContentURL: " + viewFullContentURL);
            detailURL = viewFullContentURL;
        }

        // Second choice: the group setting "ddmStructure-{structureKey}-DisplayPage", which holds
        // a layout UUID for all articles of that structure.
        if(Validator.isNull(detailURL)){
            Group scopeGroup = GroupLocalServiceUtil.fetchGroup(groupId);

            String displaylayoutUuid = scopeGroup.getTypeSettingsProperty("ddmStructure-"+journalArticle.getDDMStructureKey()+"-DisplayPage");
            Layout journalStructureLayout = null;
            if(Validator.isNotNull(displaylayoutUuid)){
                journalStructureLayout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(displaylayoutUuid, groupId, false);

            }
            _log.debug("displaylayoutUuid es null, recuperando a partir de la estructura (" + journalArticle.getDDMStructureKey() + ") del contenido: " + displaylayoutUuid +" y layout: "+journalStructureLayout);

            if(Validator.isNotNull(journalStructureLayout)){
                String defaultAssetPublisherId = getDefaultAssetPublisherId(journalStructureLayout.getPlid());
                String defaultAssetPublisherInstanceId = defaultAssetPublisherId.replace("com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_","");

                detailURL = LayoutUtil.getLayoutURL(journalStructureLayout, host, protocol);
                detailURL = detailURL+"/-/asset_publisher/"+defaultAssetPublisherInstanceId+"/content/"+journalArticle.getUrlTitle();
                _log.debug(detailURL);
            } else {
                // Last choice: pages that display the article directly; the first existing one is
                // returned as a plain page URL without an asset publisher path.
                List<Long> hitLayoutIds = JournalContentSearchLocalServiceUtil.getLayoutIds(groupId, false, journalArticle.getArticleId());
                if(Validator.isNotNull(hitLayoutIds)){

                    for (Long hitLayoutId : hitLayoutIds){
                        Layout hitlayout = LayoutLocalServiceUtil.getLayout(groupId, false, hitLayoutId);

                        if(Validator.isNotNull(hitlayout)){
                            detailURL = LayoutUtil.getLayoutURL(hitlayout, host, protocol);
                            _log.debug(detailURL);
                            return detailURL;
                        }
                    }
                }
            }
        }

        return detailURL;
    }

    /**
     * Reads the "default-asset-publisher-portlet-id" type setting of the page; returns an empty
     * string if the setting is absent or the page cannot be loaded.
     */
    public static String getDefaultAssetPublisherId(long plid) {

        String instanceId = "";

        try {
            Layout layout = LayoutLocalServiceUtil.getLayout(plid);
            UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
            instanceId = typeSettingsProperties.getProperty("default-asset-publisher-portlet-id", "");

        } catch (Exception e) {
            _log.debug("plid no encontrado");

        }

        return  instanceId;
    }

    /**
     * Returns true for non-article entries and for articles when no structure filter is given; for
     * articles with a filter, true only if the latest article's structure id is listed. Any lookup
     * failure gives false.
     */
    private static boolean checkClassType(AssetEntry assetEntry, String[] notificationsClassTypeIds, long[] notificationsCalendarResourcesIds) {
        _log.debug("checkClassType");
        boolean hasClassType = true;

        try {


            if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
                if((notificationsClassTypeIds.length > 0)){
                    hasClassType = false;
                    JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());
                    _log.debug("structureId: "+journalArticle.getStructureId());

                    hasClassType = ArrayUtil.contains(notificationsClassTypeIds, journalArticle.getStructureId());
                }
            }
        } catch (NoSuchArticleException e){
            _log.debug(e);
            hasClassType = false;
        } catch (Exception e) {
            _log.error(e);
            hasClassType = false;
        }

        return hasClassType;
    }

    /**
     * Returns the entry's categories, or an empty list if loading them fails.
     */
    private static List<AssetCategory> getAssetCategories(AssetEntry assetEntry) {
        List<AssetCategory> assetCategories = new ArrayList<>();

        try {
            assetCategories = assetEntry.getCategories();
        } catch (SystemException e) {
            _log.error(e);
        }
        return assetCategories;
    }


    /**
     * Writes sub-type details into the given "data" object: structure name and key for articles,
     * calendar name and id for bookings. Nothing is written for other types or when the structure
     * or calendar is missing.
     */
    private static void setAssetEntrySubTypeData(AssetEntry assetEntry, JSONObject jsonObject) throws PortalException, SystemException{
        _log.debug("setAssetEntrySubTypeData: "+assetEntry);

        if(StringUtil.equals(assetEntry.getClassName(), JournalArticle.class.getName())){
            _log.debug("Es JournalArticle");
            JournalArticle journalArticle = JournalArticleLocalServiceUtil.getLatestArticle(assetEntry.getClassPK());
            long classNameId = ClassNameLocalServiceUtil.getClassNameId(assetEntry.getClassName());
            // Structure lookup by the article's structure id in its group, with the final flag
            // allowing a match from ancestor groups.
            DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchStructure(journalArticle.getGroupId(), classNameId, journalArticle.getStructureId(), true);

            if (Validator.isNotNull(ddmStructure)){
                _log.debug("ddmStructure: "+ddmStructure.getName(LocaleUtil.getDefault()));
                jsonObject.put("subTypeName", ddmStructure.getName(LocaleUtil.getDefault()));
                jsonObject.put("subTypeId", ddmStructure.getStructureKey());
                jsonObject.put("articleId", journalArticle.getArticleId());
                // For articles classPK is the resource primary key, which stays the same across
                // article versions, not the asset entry's classPK.
                jsonObject.put("classPK", journalArticle.getResourcePrimKey());

            }
        }

        if(StringUtil.equals(assetEntry.getClassName(), CalendarBooking.class.getName())){
            _log.debug("Es CalendarBooking");
            CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.getCalendarBooking(assetEntry.getClassPK());

            if (Validator.isNotNull(calendarBooking)){
                Calendar calendar = CalendarLocalServiceUtil.getCalendar(calendarBooking.getCalendarId());

                if (Validator.isNotNull(calendar)){
                    _log.debug("calendar: "+calendar);
                    jsonObject.put("subTypeName", calendar.getName(LocaleUtil.getDefault()));
                    jsonObject.put("subTypeId", calendar.getCalendarId());
                    jsonObject.put("calendarBookingId", calendarBooking.getCalendarBookingId());
                    jsonObject.put("classPK", calendarBooking.getCalendarBookingId());
                }
            }
        }
    }

    /**
     * Scans the settings of the group's public page set for an entry that maps this calendar to a
     * display page and portlet, and builds a pop-up detail URL; returns an empty string if none
     * matches.
     */
    private static String getCalendarUrl(long groupId, long calendarId, long calendarBookingId, String host, String protocol) throws PortalException, SystemException {
        _log.debug("getCalendarUrl");
        LayoutSet layoutSet = LayoutSetLocalServiceUtil.getLayoutSet(groupId, false);

        _log.debug("layoutSet: "+layoutSet);

        if(Validator.isNotNull(layoutSet)){
            // Formato 'calendar-{long:calendarId}' : '{layoutUuid}|{portletId}'
            UnicodeProperties layoutSetTypeSettings = layoutSet.getSettingsProperties();
            _log.debug("layoutSetTypeSettings: "+layoutSetTypeSettings);

            Set<Map.Entry<String, String>> setSettings = layoutSetTypeSettings.entrySet();
            _log.debug("setSettings: "+setSettings);

            for(Map.Entry<String, String> entry : setSettings){
                _log.debug("entry: "+entry);

                if(entry.getKey().startsWith("calendar-")){
                    String calendarIdStr = entry.getKey().replaceAll("calendar-", "");
                    // Non-numeric suffixes parse to 0, so such keys never match a real calendar
                    // id.
                    long configCalendarId = GetterUtil.getLong(calendarIdStr);
                    _log.debug("calendarIdStr: "+calendarIdStr);

                    if(configCalendarId == calendarId){
                        String[] valueArray = StringUtil.split(entry.getValue(), "|");
                        _log.debug("valueArray: "+ListUtil.toList(valueArray));

                        // Values that do not split into exactly a UUID and a portlet id are
                        // skipped.
                        if (valueArray.length == 2){
                            String uuid = valueArray[0];
                            String portletId = valueArray[1];

                            Layout displayLayout = LayoutLocalServiceUtil.getLayoutByUuidAndGroupId(uuid, groupId, layoutSet.isPrivateLayout());

                            if(Validator.isNotNull(displayLayout)){
                                String viewFullContentURL = LayoutUtil.getLayoutURL(displayLayout, host, protocol);
                                _log.debug("displayLayout: "+displayLayout);

                                // Example: portlet "calP" and booking 55 give "{page
                                // URL}?p_p_id=calP&_calP_calendarPath=/html/suite/displays/detail.jsp&_calP_calendarBookingId=55&p_p_state=pop_up".
                                String detailURL = viewFullContentURL+"?p_p_id="+portletId+"&_"+portletId+"_calendarPath=/html/suite/displays/detail.jsp&_"+portletId+"_calendarBookingId="+calendarBookingId+"&p_p_state=pop_up";
                                _log.debug("detailURL: "+detailURL);

                                return detailURL;
                            }
                        }

                    }

                }
            }
        }

        // Reached when the layout set has no matching calendar entry or the mapped page was not
        // found.
        return "";
    }
}
