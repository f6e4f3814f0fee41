/*
 * Checks the unsigned hex digits UnsignedNumber gives for bytes and longs, with zero fill off and
 * on.
 */
package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

/*-------------------------------------------------------------------*/
/*                     DigitsAreReadAsUnsigned                        |*/
/*---------------------------------------------------------------------*/
	@Test
	public void DigitsAreReadAsUnsigned() {
		// The cast gives -34, and masking with 0xff in ByteToHexString makes it 222, so "de" comes
		// out rather than a sign-extended "ffffffde".
		assertEquals("de", UnsignedNumber.ByteToHexString((byte) 0xde));
		assertEquals("deadbeef", UnsignedNumber.LongToHexString(0xdeadbeefL));
		assertEquals("ffffffffffffffff", UnsignedNumber.LongToHexString(-1L));
	}

/*-------------------------------------------------------------------*/
/*                     ZeroFillPadsToFullWidth                        |*/
/*---------------------------------------------------------------------*/
	@Test
	public void ZeroFillPadsToFullWidth() {
		UnsignedNumber.ZeroFill(true);
		assertEquals("05", UnsignedNumber.ByteToHexString((byte) 5));
		assertEquals("0000000020000040", UnsignedNumber.LongToHexString(0x20000040L));

		// ZeroFilled is a static flag shared by every caller, so turning it off here also leaves
		// later tests unpadded.
		UnsignedNumber.ZeroFill(false);
		assertEquals("5", UnsignedNumber.ByteToHexString((byte) 5));
		assertEquals("20000040", UnsignedNumber.LongToHexString(0x20000040L));
	}
}
