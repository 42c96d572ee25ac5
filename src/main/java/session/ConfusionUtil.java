/*
 * Disguises keys by swapping letters in fixed pairs, and holds the flag that picks where
 * TTSSession stores its values. Each letter is paired with another, such as a with p, and the swap
 * keeps case, so applying getStr twice returns the input. TTSSession passes every key through
 * getStr before using it as a session attribute or cookie name, so one key always maps to one
 * stored name.
 */
package session;

public class ConfusionUtil 
{
	/**
	 * TTSSession compares this with "Session" to pick HttpSession storage; any other value,
	 * including the current "Cookie", makes it use encrypted cookies instead.
	 */
	public static final String sessionModel = "Cookie";
	
	/**
	 * Builds the result one character at a time. A null str throws NullPointerException at
	 * str.length(), and an empty string gives an empty string. Each step appends exactly one
	 * character, so the output has the input's length. For example, "User" becomes "Gfqc": U to G,
	 * s to f, e to q, r to c.
	 */
	public static String getStr(String str)
	{
		String returnStr = "";
		String tempStr = "";
		for(int i=0;i<str.length();i++)
		{
			// substring takes one UTF-16 unit, so each half of a surrogate pair reaches the final
			// else on its own and is copied unchanged.
			tempStr = str.substring(i, i+1);
			if("a".equals(tempStr))
			{
				returnStr += "p";
			}
			else if("A".equals(tempStr))
			{
				returnStr += "P";
			}
			else if("b".equals(tempStr))
			{
				returnStr += "o";
			}
			else if("B".equals(tempStr))
			{
				returnStr += "O";
			}
			else if("c".equals(tempStr))
			{
				returnStr += "r";
			}
			else if("C".equals(tempStr))
			{
				returnStr += "R";
			}
			else if("d".equals(tempStr))
			{
				returnStr += "n";
			}
			else if("D".equals(tempStr))
			{
				returnStr += "N";
			}
			else if("e".equals(tempStr))
			{
				returnStr += "q";
			}
			else if("E".equals(tempStr))
			{
				returnStr += "Q";
			}
			else if("f".equals(tempStr))
			{
				returnStr += "s";
			}
			else if("F".equals(tempStr))
			{
				returnStr += "S";
			}
			else if("g".equals(tempStr))
			{
				returnStr += "u";
			}
			else if("G".equals(tempStr))
			{
				returnStr += "U";
			}
			else if("h".equals(tempStr))
			{
				returnStr += "t";
			}
			else if("H".equals(tempStr))
			{
				returnStr += "T";
			}
			else if("i".equals(tempStr))
			{
				returnStr += "w";
			}
			else if("I".equals(tempStr))
			{
				returnStr += "W";
			}
			else if("j".equals(tempStr))
			{
				returnStr += "v";
			}
			else if("J".equals(tempStr))
			{
				returnStr += "V";
			}
			else if("k".equals(tempStr))
			{
				returnStr += "x";
			}
			else if("K".equals(tempStr))
			{
				returnStr += "X";
			}
			else if("l".equals(tempStr))
			{
				returnStr += "y";
			}
			else if("L".equals(tempStr))
			{
				returnStr += "Y";
			}
			else if("m".equals(tempStr))
			{
				returnStr += "z";
			}
			else if("M".equals(tempStr))
			{
				returnStr += "Z";
			}
			else if("n".equals(tempStr))
			{
				returnStr += "d";
			}
			else if("N".equals(tempStr))
			{
				returnStr += "D";
			}
			else if("o".equals(tempStr))
			{
				returnStr += "b";
			}
			else if("O".equals(tempStr))
			{
				returnStr += "B";
			}
			else if("p".equals(tempStr))
			{
				returnStr += "a";
			}
			else if("P".equals(tempStr))
			{
				returnStr += "A";
			}
			else if("q".equals(tempStr))
			{
				returnStr += "e";
			}
			else if("Q".equals(tempStr))
			{
				returnStr += "E";
			}
			else if("r".equals(tempStr))
			{
				returnStr += "c";
			}
			else if("R".equals(tempStr))
			{
				returnStr += "C";
			}
			else if("s".equals(tempStr))
			{
				returnStr += "f";
			}
			else if("S".equals(tempStr))
			{
				returnStr += "F";
			}
			else if("t".equals(tempStr))
			{
				returnStr += "h";
			}
			else if("T".equals(tempStr))
			{
				returnStr += "H";
			}
			else if("u".equals(tempStr))
			{
				returnStr += "g";
			}
			else if("U".equals(tempStr))
			{
				returnStr += "G";
			}
			else if("v".equals(tempStr))
			{
				returnStr += "j";
			}
			else if("V".equals(tempStr))
			{
				returnStr += "J";
			}
			else if("w".equals(tempStr))
			{
				returnStr += "i";
			}
			else if("W".equals(tempStr))
			{
				returnStr += "I";
			}
			else if("x".equals(tempStr))
			{
				returnStr += "k";
			}
			else if("X".equals(tempStr))
			{
				returnStr += "K";
			}
			else if("y".equals(tempStr))
			{
				returnStr += "l";
			}
			else if("Y".equals(tempStr))
			{
				returnStr += "L";
			}
			else if("z".equals(tempStr))
			{
				returnStr += "m";
			}
			else if("Z".equals(tempStr))
			{
				returnStr += "M";
			}
			else
			{
				// Digits, punctuation, spaces and non-ASCII letters are copied as they are, so
				// keys that differ only in such characters still differ after mapping.
				returnStr += tempStr;
			}
		}
		return returnStr;
	}

}
