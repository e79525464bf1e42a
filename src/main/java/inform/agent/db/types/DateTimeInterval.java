package inform.agent.db.types;

/**
 * Value of a date-time parameter given as a period: the start and the end date, both in the
 * double date-time form. Where one date is wanted the start stands for the whole interval.
 */
public class DateTimeInterval {
	/**
	 * Both dates default to 0; the setters accept any pair without checking that the start
	 * precedes the end.
	 */
	public double getStartDate() {
		return startDate;
	}

	public void setStartDate(double startDate) {
		this.startDate = startDate;
	}

	public double getEndDate() {
		return endDate;
	}

	public void setEndDate(double endDate) {
		this.endDate = endDate;
	}

	private double startDate;
	private double endDate;
}
