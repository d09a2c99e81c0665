/*
 * Picks the date a calendar booking counts as published: its start time, unless it is a draft that
 * already has a last publish date.
 */
package as.asac.asset.notifications.web.util;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.Date;

public class CalendarBookingUtil {

	private static final Log _log = LogFactoryUtil.getLog(CalendarBookingUtil.class);
	
	public static Date getPublishDate(CalendarBooking calendarBooking) {

		_log.debug("getPublishDate");
		
		Date publishDate = new Date(calendarBooking.getStartTime());
		
		int status = calendarBooking.getStatus();
		
		// For example, a draft starting tomorrow but last published a week ago returns that
		// week-old date, while any non-draft status uses the start time.
		if(status == WorkflowConstants.STATUS_DRAFT &&  Validator.isNotNull(calendarBooking.getLastPublishDate())) {
			_log.debug("Estableciendo publishDate a partir de lastpublishdate");			
			publishDate = calendarBooking.getLastPublishDate();
		}
		
		_log.debug("publishDate: " + publishDate);
		
		return publishDate;
	}
	
}
