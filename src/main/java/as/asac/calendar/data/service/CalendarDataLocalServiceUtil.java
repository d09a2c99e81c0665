/*
 * Looks up the image UUID stored for a calendar booking in the CalendarData table over a
 * DataAccess JDBC connection. It closes the connection, statement and result set with
 * try-with-resources and rethrows SQLException as the unchecked SystemException.
 */
package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads CalendarData rows from the portal's database.
 */
public class CalendarDataLocalServiceUtil {

	/**
	 * Returns the calendar data of the booking, or null.
	 */
	public static CalendarData getByCalendarBookingId(long calendarBookingId) {
		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				"select imageUuid from CalendarData where " +
					"calendarBookingId = ?")) {

			preparedStatement.setLong(1, calendarBookingId);

			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				// With no row for the booking the method returns null. With several rows,
				// whichever row the database returns first is used, because the query has no order
				// by.
				if (!resultSet.next()) {
					return null;
				}

				return new CalendarData(resultSet.getString("imageUuid"));
			}
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

}
