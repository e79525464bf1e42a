package inform.agent.db.sql.engine;

public enum Function
{
	NONE(0),		// не функция
	Add(1),		// +
	Div(2),		// /
	Mul(3),		// *
	Sub(4),		// -
	Day(5),
	Month(6),
	Year(7),
	RoundTo(8),	// округление до заданного количества
	NotNullValue(9), //`HOLD-val', должен возвратить val если это некий expr или NULL и что угодно если val - param
	Abs(10),
	Hour(11),
	Minute(12),
	Second(13),
	ExtractDate(14),
	FirstValue(15),
	BlobSize(16), // возвращает размер BLOB поля. в выражении использования {}
		// обязательно должно быть указано поле, а не сравнение поля с чем-то
	Mod(17),
	Inline(18), // []
	Quarter(19), // ORA QUARTER
	Trunc(20), // trunc(array_id, -5) returns round(array_id / 100000) * 100000
	MonthsBetween(21), // Months_Between(param1, param2)
	TruncDateYear(22), // date_trunc('year', DATE 'param')
	TruncDateMonth(23), // date_trunc('month', DATE 'param')
	TruncDateQuarter(24), // date_trunc('quarter', DATE 'param')
	TruncDateHour(25), // date_trunc('hour', DATE 'param')
	ToDate(26), // to_date(),
	ToNumber(27), // to_number(),
	AddMonths(28),
	RegexpSubstr(29), // Regexp_SUBSTR,
	AddSeparators(30),
	DaysBetween(31), // date_part('day', значение1 - значение2)
	NumberToString(32), // `ToString'
	TruncDateWeek(33), // date_trunc('week', DATE 'param')
	AddDays(34),
	DateValue(35),
	PramValues(36),
	Delimiter(37),
	MonthEndDate(38), // PostgreSQL. `MED'
	Unknown(-1);

	public final int toInt() {
		return typeId;
	}


	/**
	 * Mapping by ordinal relies on Unknown(-1) being declared last, so no valid code reaches it;
	 * new functions must be inserted before Unknown with the next code.
	 */
	public static Function fromInt(int typeId) {
		if (0 <= typeId && typeId < items.length) {
			return items[typeId];
		}

		return Unknown;
	}


	/**
	 * Only date-part functions have a code from 0 to 6; every other function returns -1.
	 */
	public int toCapsDatePart() {
		int code = -1;
		switch (this) {
		case Day:
			code = 0;
			break;
		case Month:
			code = 1;
			break;
		case Year:
			code = 2;
			break;
		case Hour:
			code = 3;
			break;
		case Minute:
			code = 4;
			break;
		case Second:
			code = 5;
			break;
		case ExtractDate:
			code = 6;
			break;
		}

		return code;
	}


	Function(int typeId) {
		this.typeId = typeId;
	}


	private final int typeId;
	static final Function[] items = Function.values();
}
