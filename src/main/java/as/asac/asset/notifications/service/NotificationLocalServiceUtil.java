/*
 * Writes and reads rows of the Notification table through plain JDBC on a connection from
 * DataAccess. Each method opens and closes its own connection, statement and result set with
 * try-with-resources. addNotification inserts one row whose company, site, user and create date
 * come from the ServiceContext, while the asset, dates, texts and status come from the caller.
 * fetchByCP_PD_NS finds the earliest row of an asset for one notification date and status. Both
 * methods convert java.util.Date through _toTimestamp and rethrow any SQLException as the
 * unchecked SystemException, so callers handle no checked exception.
 */
package as.asac.asset.notifications.service;

import as.asac.asset.notifications.model.Notification;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.service.ServiceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import java.util.Date;

/**
 * Stores and finds Notification rows in the portal's database.
 */
public class NotificationLocalServiceUtil {

	/**
	 * notificationId is left out of the column list, so the table decides its value, and the
	 * method returns nothing, so callers do not learn the new id.
	 */
	public static void addNotification(
		Date notificationDate, String className, long classPK, String title,
		String payload, String config, int status, String statusMessage,
		ServiceContext serviceContext) {

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				"insert into Notification (companyId, groupId, userId, " +
					"createDate, notificationDate, className, classPK, " +
						"title, payload, config, status, statusMessage) " +
							"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {

			preparedStatement.setLong(1, serviceContext.getCompanyId());
			preparedStatement.setLong(2, serviceContext.getScopeGroupId());
			preparedStatement.setLong(3, serviceContext.getUserId());
			// The create date falls back to the current time when the ServiceContext holds none,
			// because getCreateDate returns its argument in that case.
			preparedStatement.setTimestamp(
				4, _toTimestamp(serviceContext.getCreateDate(new Date())));
			// A null notificationDate is stored as SQL NULL, since _toTimestamp passes null
			// through.
			preparedStatement.setTimestamp(5, _toTimestamp(notificationDate));
			preparedStatement.setString(6, className);
			preparedStatement.setLong(7, classPK);
			preparedStatement.setString(8, title);
			preparedStatement.setString(9, payload);
			preparedStatement.setString(10, config);
			preparedStatement.setInt(11, status);
			preparedStatement.setString(12, statusMessage);

			preparedStatement.executeUpdate();
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

	/**
	 * Returns the first notification of the asset for that date with that
	 * status, or null.
	 */
	public static Notification fetchByCP_PD_NS(
		long classPK, Date notificationDate, int status) {

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				"select notificationId from Notification where classPK = ? " +
					"and notificationDate = ? and status = ? order by " +
						"notificationId")) {

			preparedStatement.setLong(1, classPK);
			// Dates match only by exact equality of the stored timestamp. A null date binds NULL,
			// and because NULL = NULL is not true in SQL, such a lookup finds no row.
			preparedStatement.setTimestamp(2, _toTimestamp(notificationDate));
			preparedStatement.setInt(3, status);

			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				// Only the first row is read, and the order by makes it the lowest notificationId;
				// any further matches are ignored.
				if (!resultSet.next()) {
					return null;
				}

				return new Notification(resultSet.getLong("notificationId"));
			}
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

	/**
	 * The Timestamp is built from the epoch milliseconds, so the stored value keeps the same
	 * instant at millisecond precision.
	 */
	private static Timestamp _toTimestamp(Date date) {
		if (date == null) {
			return null;
		}

		return new Timestamp(date.getTime());
	}

}
