package UnsignedNumberPkg;

/**
 * Hex digits of numbers read as unsigned, lower case and without "0x".
 */
public class UnsignedNumber {

	/**
	 * Set by ZeroFill; while it is on, the digits are padded to the type's full width.
	 */
	static boolean ZeroFilled = false;

/*-------------------------------------------------------------------*/
/*                              ZeroFill                              |*/
/*---------------------------------------------------------------------*/
	public static void ZeroFill(boolean fill) {
		ZeroFilled = fill;
	}

/*-------------------------------------------------------------------*/
/*                           LongToHexString                          |*/
/*---------------------------------------------------------------------*/
	public static String LongToHexString(long value) {
		return Filled(Long.toHexString(value), 16);
	}

/*-------------------------------------------------------------------*/
/*                           ByteToHexString                          |*/
/*---------------------------------------------------------------------*/
	public static String ByteToHexString(byte value) {
		return Filled(Integer.toHexString(value & 0xff), 2);
	}

	static String Filled(String digits, int width) {
		while (ZeroFilled && digits.length() < width) {
			digits = "0" + digits;
		}
		return digits;
	}
}
