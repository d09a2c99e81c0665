<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<portlet:defineObjects />

<p>
	Push notifications of this site's new web content and calendar events are <%= Boolean.parseBoolean(portletPreferences.getValue("notificationsEnabled", "false")) ? "enabled" : "disabled" %>. Configure them in this portlet's configuration.
</p>
