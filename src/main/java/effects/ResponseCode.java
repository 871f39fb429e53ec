package effects;

/**
 * Market response codes; the ordinal is the code the market sends.
 */
public enum ResponseCode {
	/**
	 * OK is code 0 and CANCELLED code 1, so the order must not change.
	 */
	OK,
	CANCELLED;

	/** Null for a code that is not listed. */
	public static ResponseCode fromCode(int code) {
		ResponseCode[] values = values();
		return code >= 0 && code < values.length ? values[code] : null;
	}
}
