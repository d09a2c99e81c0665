package as.asac.calendar.data.model;

/**
 * Extra data of a calendar booking: one row of the CalendarData table.
 */
public class CalendarData {

	public CalendarData(String imageUuid) {
		_imageUuid = imageUuid;
	}

	public String getImageUuid() {
		return _imageUuid;
	}

	private final String _imageUuid;

}
