package effects;

/**
 * Purchase states as the market reports them; the ordinal is what the purchase database stores.
 */
public enum PurchaseResult {
	/**
	 * Order matters: PURCHASED is stored as 0 and CANCELED as 1.
	 */
	PURCHASED,
	CANCELED;

	/** The states that PurchaseDatabase counts as bought. */
	public static final PurchaseResult FIRST_STATE = PURCHASED;
	/**
	 * Both names are PURCHASED, so only one state is counted.
	 */
	public static final PurchaseResult SECOND_STATE = PURCHASED;

	/** Null for a value that is not listed. */
	public static PurchaseResult fromValue(int value) {
		PurchaseResult[] values = values();
		return value >= 0 && value < values.length ? values[value] : null;
	}
}
