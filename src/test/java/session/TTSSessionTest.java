/*
 * Tests TTSSession against mocked servlet requests and responses, and tests ConfusionUtil and AES
 * directly. Each call to request builds a new request whose cookies carry only a name and a value,
 * and clears sent, which then collects the cookies the session adds to the response. A test stores
 * a value, takes the sent cookie and passes it to the next request. The expected plaintext in a
 * cookie is value, server name and max age joined by "?|?".
 */
package session;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class TTSSessionTest 
{
	private static final String KEY = "CHANGE_ME_KEY_16";
	private final List<Cookie> sent = new ArrayList<>();
	
	//一次请求：浏览器只带回cookie的名字和值
	private TTSSession request(String serverName,Cookie... back)
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(request.getServerName()).thenReturn(serverName);
		List<Cookie> cookies = new ArrayList<>();
		for(Cookie c : back)
		{
			// The copy drops domain, path, max age and HttpOnly, so the session sees only what a
			// browser returns.
			cookies.add(new Cookie(c.getName(), c.getValue()));
		}
		// A request without cookies gives null here, not an empty array.
		when(request.getCookies()).thenReturn(cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]));
		sent.clear();
		// Since sent is cleared for each request, after chained calls it holds only the last
		// response's cookies.
		doAnswer(i -> sent.add(i.getArgument(0))).when(response).addCookie(any());
		return new TTSSession(request, response);
	}
	
	private Cookie store(String serverName,String value,String domain,int... times)
		throws Exception
	{
		// Empty times means the session's defaults; the first cookie sent is returned.
		request(serverName).setAttribute("user", value, domain, times);
		return sent.get(0);
	}
	
	@Test
	void storeSendsEncryptedCookie()
		throws Exception
	{
		request("localhost").setAttribute("user", "tom", null);
		assertEquals(1, sent.size());
		Cookie c = sent.get(0);
		assertEquals(ConfusionUtil.getStr("user"), c.getName());
		assertEquals("/", c.getPath());
		// With no times given the max age is 1200 seconds, and that number also appears in the
		// encrypted value.
		assertEquals(1200, c.getMaxAge());
		assertNull(c.getDomain());
		assertEquals("tom?|?localhost?|?1200", AES.Decrypt(c.getValue(), KEY));
		
		c = store("localhost", "tom", "example.com", 60);
		assertEquals("example.com", c.getDomain());
		assertEquals(60, c.getMaxAge());
	}
	
	@Test
	void storeAgainUpdatesCookie()
		throws Exception
	{
		Cookie first = store("localhost", "tom", null);
		request("localhost", first).setAttribute("user", "jerry", null, 60);
		assertEquals(1, sent.size());
		assertEquals(60, sent.get(0).getMaxAge());
		assertEquals("jerry", request("localhost", sent.get(0)).getAttribute("user"));
	}
	
	@Test
	void storeWithoutDomainUpdatesCookieOfAnotherDomain()
		throws Exception
	{
		Cookie other = store("localhost", "tom", "example.com");
		request("localhost", other).setAttribute("user", "jerry", null);
		assertEquals(1, sent.size());
		// The cookie first stored for example.com is rewritten with the current server name and
		// the default age.
		assertEquals("jerry?|?localhost?|?1200", AES.Decrypt(sent.get(0).getValue(), KEY));
	}
	
	@Test
	void storeOverCookieOfAnotherKey()
		throws Exception
	{
		// A cookie under the same name but encrypted with another key must be overwritten, not
		// cause a failure.
		Cookie stale = new Cookie(ConfusionUtil.getStr("user"), AES.Encrypt("tom?|?localhost?|?1200", "ANOTHER_KEY_0016"));
		request("localhost", stale).setAttribute("user", "jerry", null);
		assertEquals("jerry", request("localhost", sent.get(0)).getAttribute("user"));
	}
	
	@Test
	void storeHttpOnly()
		throws Exception
	{
		request("localhost").setAttributeByHttpOnly("user", "tom", null, true);
		assertTrue(sent.get(0).isHttpOnly());
		assertEquals("tom", request("localhost", sent.get(0)).getAttribute("user"));
		// Reading sends the cookie again and keeps the HttpOnly flag.
		assertTrue(sent.get(0).isHttpOnly());
	}
	
	@Test
	void readReturnsValueAndRenewsCookie()
		throws Exception
	{
		// The value itself contains the "?|?" separator, and reading must still return it whole.
		Cookie c = store("localhost", "汤姆?|?tom", null, 60);
		assertEquals("汤姆?|?tom", request("localhost", c).getAttribute("user"));
		assertEquals(1, sent.size());
		assertEquals(60, sent.get(0).getMaxAge());
		
		assertNull(request("localhost").getAttribute("user"));
		// Reading a missing value sends no cookie.
		assertTrue(sent.isEmpty());
	}
	
	@Test
	void readFallsBackToAnotherDomain()
		throws Exception
	{
		Cookie c = store("localhost", "tom", "example.com");
		assertEquals("tom", request("localhost", c).getAttribute("user"));
		assertEquals("example.com", sent.get(0).getDomain());
		assertEquals("tom", request("www.example.com", c).getAttribute("user", "example.com"));
	}
	
	@Test
	void deleteExpiresCookie()
		throws Exception
	{
		Cookie c = store("localhost", "tom", null);
		request("localhost", c).delAttribute("user");
		assertEquals(1, sent.size());
		// Deleting sends the cookie back with max age 0.
		assertEquals(0, sent.get(0).getMaxAge());
		
		c = store("localhost", "tom", "example.com");
		request("localhost", c).delAttribute("user");
		assertEquals(0, sent.get(0).getMaxAge());
		assertEquals("example.com", sent.get(0).getDomain());
		
		request("localhost").delAttribute("user");
		assertTrue(sent.isEmpty());
	}
	
	@Test
	void confusionSwapsLetters()
	{
		// Letters a, b, c and p, o, r swap, as do z and m, with case kept, while digits,
		// underscore and dash stay; applying getStr twice gives back the input.
		assertEquals("porPOR_1-m", ConfusionUtil.getStr("abcABC_1-z"));
		assertEquals("abcABC_1-z", ConfusionUtil.getStr("porPOR_1-m"));
	}
	
	@Test
	void aesRoundTripAndForeignValues()
		throws Exception
	{
		String str = AES.Encrypt("汤姆?|?localhost?|?1200", KEY);
		assertTrue(str.matches("[0-9a-f]+"));
		assertEquals("汤姆?|?localhost?|?1200", AES.Decrypt(str, KEY));
		// Non-hex input and a wrong key both give null rather than an exception.
		assertNull(AES.Decrypt("not hex", KEY));
		assertNull(AES.Decrypt(str, "ANOTHER_KEY_0016"));
	}
}
