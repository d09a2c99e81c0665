package as.asac.asset.notifications.model;

/**
 * A push notification sent, or tried, for an asset: one row of the
 * Notification table.
 */
public class Notification {

	public Notification(long notificationId) {
		_notificationId = notificationId;
	}

	public long getNotificationId() {
		return _notificationId;
	}

	private final long _notificationId;

}
