package as.asac.asset.notifications.model;

import java.util.Date;

/**
 * A push notification sent, or tried, for an asset: one row of the Notification table.
 */
public class Notification {

	public Notification(
		long notificationId, Date notificationDate, String className,
		long classPK, String title, String payload, String config, int status,
		String statusMessage) {

		_notificationId = notificationId;
		_notificationDate = notificationDate;
		_className = className;
		_classPK = classPK;
		_title = title;
		_payload = payload;
		_config = config;
		_status = status;
		_statusMessage = statusMessage;
	}

	public String getClassName() {
		return _className;
	}

	public long getClassPK() {
		return _classPK;
	}

	public String getConfig() {
		return _config;
	}

	public Date getNotificationDate() {
		return _notificationDate;
	}

	public long getNotificationId() {
		return _notificationId;
	}

	public String getPayload() {
		return _payload;
	}

	public int getStatus() {
		return _status;
	}

	public String getStatusMessage() {
		return _statusMessage;
	}

	public String getTitle() {
		return _title;
	}

	private final String _className;
	private final long _classPK;
	private final String _config;
	private final Date _notificationDate;
	private final long _notificationId;
	private final String _payload;
	private final int _status;
	private final String _statusMessage;
	private final String _title;

}
