/*
 * Number formatting for the console system calls and the windows. A width or digit count of 0
 * means no padding, and a value longer than asked is written whole.
 */
package risc;

public class StringHelper
{

	/**
	 * The signed decimal value, right-aligned with spaces in width columns.
	 */
	public static String toIntString(int num, int width)
	{
		return pad("", Integer.toString(num), width, ' ');
	}

	/**
	 * The 32-bit pattern as digits hex digits, zero-padded.
	 */
	public static String toHexString(int num, int digits)
	{
		return pad("", Integer.toHexString(num).toUpperCase(), digits, '0');
	}

	/**
	 * The 32-bit pattern as digits binary digits, zero-padded.
	 */
	public static String toBinString(int num, int digits)
	{
		return pad("", Integer.toBinaryString(num), digits, '0');
	}

	/**
	 * The signed decimal value, its digits zero-padded after any minus sign.
	 */
	public static String toDecString(int num, int digits)
	{
		return pad(num < 0 ? "-" : "", Long.toString(Math.abs((long) num)), digits, '0');
	}

	public static String toDecString(int num)
	{
		return Integer.toString(num);
	}

	private static String pad(String sign, String text, int width, char fill)
	{
		StringBuilder result = new StringBuilder(sign);
		for (int i = text.length(); i < width; i++)
		{
			result.append(fill);
		}
		return result.append(text).toString();
	}

}
