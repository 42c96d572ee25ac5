/*
 * Encrypts and decrypts strings with AES, using the UTF-8 bytes of a string as the key and
 * carrying the ciphertext as lowercase hex. Decrypt turns any failure into null, so a caller can
 * treat a value it cannot read as absent.
 */
package session;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES 
{
	//密文用十六进制，放进cookie的值里不用转义
	public static String Encrypt(String sSrc,String sKey)
		throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must be 16, 24 or 32 long for AES, or init throws and Encrypt
		// passes the exception on.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "AES"));
		return HexFormat.of().formatHex(cipher.doFinal(sSrc.getBytes(StandardCharsets.UTF_8)));
	}
	
	//不是这个key加密的值返回null
	public static String Decrypt(String sSrc,String sKey)
		throws Exception
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(HexFormat.of().parseHex(sSrc)), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			// Bad hex, a wrong key that fails the padding check and a bad key length all end here
			// as null.
			return null;
		}
	}
}
