package PrileZo;

//=======================================================================
//	The DATEPART enum for the supported date parts.
//-----------------------------------------------------------------------
public enum DatePart {
	/**
	 * Declared from the largest unit down to the smallest; ordinal() follows this order.
	 */
	YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND, MICROSECOND;
}
