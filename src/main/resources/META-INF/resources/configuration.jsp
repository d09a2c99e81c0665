<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/aui" prefix="aui" %>
<%@ taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %>

<%@ page import="com.liferay.portal.kernel.json.JSONArray" %>
<%@ page import="com.liferay.portal.kernel.json.JSONFactoryUtil" %>
<%@ page import="com.liferay.portal.kernel.util.Constants" %>
<%@ page import="com.liferay.portal.kernel.util.GetterUtil" %>
<%@ page import="com.liferay.portal.kernel.util.StringUtil" %>

<portlet:defineObjects />

<%
JSONArray notificationsKeys = JSONFactoryUtil.createJSONArray(portletPreferences.getValue("notificationsKeys", "[]"));

String[] rowIndexes = new String[notificationsKeys.length() + 1];

for (int i = 0; i < rowIndexes.length; i++) {
	rowIndexes[i] = String.valueOf(i);
}
%>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />

	<aui:input label="Enabled" name="preferences--notificationsEnabled--" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("notificationsEnabled", "false")) %>' />

	<aui:input label="Host" name="preferences--notificationsHost--" type="text" value='<%= portletPreferences.getValue("notificationsHost", "") %>' />

	<aui:select label="Protocol" name="preferences--notificationsProcol--" value='<%= portletPreferences.getValue("notificationsProcol", "HTTP") %>'>
		<aui:option value="HTTP">HTTP</aui:option>
		<aui:option value="HTTPS">HTTPS</aui:option>
	</aui:select>

	<aui:input label="Push service URL" name="preferences--notificationsURL--" type="text" value='<%= portletPreferences.getValue("notificationsURL", "") %>' />

	<aui:input helpMessage="Comma separated" label="Vocabulary IDs" name="preferences--notificationsVocabulariesIds--" type="text" value='<%= portletPreferences.getValue("notificationsVocabulariesIds", "") %>' />

	<aui:input helpMessage="Comma separated" label="Class name IDs" name="preferences--notificationsClassNameIds--" type="text" value='<%= portletPreferences.getValue("notificationsClassNameIds", "") %>' />

	<aui:input helpMessage="Comma separated" label="Class type IDs" name="preferences--notificationsClassTypeIds--" type="text" value='<%= portletPreferences.getValue("notificationsClassTypeIds", "") %>' />

	<aui:input label="Add the structure to web content topics" name="preferences--notificationsJournalArticleAddTokenType--" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("notificationsJournalArticleAddTokenType", "false")) %>' />

	<aui:input label="Add the calendar to calendar event topics" name="preferences--notificationsCalendarBookingAddTokenType--" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("notificationsCalendarBookingAddTokenType", "false")) %>' />

	<div id="<portlet:namespace />notificationsKeys">

		<%
		for (int i = 0; i < rowIndexes.length; i++) {
			String notificationsKey = (i < notificationsKeys.length()) ? notificationsKeys.getJSONObject(i).getString("notificationsKey") : "";
		%>

			<div class="lfr-form-row lfr-form-row-inline">
				<aui:input label="Key" name='<%= "notificationsKey_" + i %>' type="text" value="<%= notificationsKey %>" />
			</div>

		<%
		}
		%>

	</div>

	<aui:input name="rowIndexes" type="hidden" value="<%= StringUtil.merge(rowIndexes) %>" />

	<aui:button type="submit" />
</aui:form>

<aui:script use="liferay-auto-fields">
	new Liferay.AutoFields(
		{
			contentBox: '#<portlet:namespace />notificationsKeys',
			fieldIndexes: '<portlet:namespace />rowIndexes',
			namespace: '<portlet:namespace />'
		}
	).render();
</aui:script>
