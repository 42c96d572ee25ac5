/*
 * Stores, reads and removes string values by name for one request and response, either in the
 * HttpSession or, with the current ConfusionUtil.sessionModel, in cookies. Each key first goes
 * through ConfusionUtil.getStr. Each cookie value is passed through AES.Encrypt with cKey and
 * holds a payload of the form value?|?domain?|?seconds, optionally followed by ?|?HttpOnly. The
 * setters update a cookie whose payload domain matches, reuse one with another domain, or create
 * one, and then add it to the response. getAttribute re-sends the cookie it reads with its stored
 * lifetime, and delAttribute re-sends it with Max-Age 0.
 */
package session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TTSSession 
{
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Every AES.Encrypt and AES.Decrypt call in this class uses this key, so writes and reads must
	 * agree on it.
	 */
	private final String cKey = "CHANGE_ME_KEY_16";
	
	public TTSSession(HttpServletRequest request,HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
	}
	
	/**
	 * Only times[0] is read, as the lifetime in seconds; without it the lifetime is 1200. A null
	 * domain means the request's server name, and only a null domain lets the second branch below
	 * reuse a cookie written for another domain. Example: key "id", value "42" and domain null on
	 * host a.com give a cookie named "wn" with payload 42?|?a.com?|?1200, Max-Age 1200 and path /.
	 */
	public void setAttribute(String key,String value,String domain,int... times)
		throws Exception
	{
			key = ConfusionUtil.getStr(key);
			if("Session".equals(ConfusionUtil.sessionModel))
			{
				HttpSession session = this.request.getSession();
				session.setAttribute(key, value);
				if(times.length > 0)
				{
					// In session mode the lifetime applies to the whole HttpSession, not just this
					// attribute.
					session.setMaxInactiveInterval(times[0]);
				}
			}
			else
			{
				//是否用传过来的domain，=非null的话，就是有特殊domain
				String domainTem = domain;
				if(domain == null)
				{
					domain = this.request.getServerName();
				}
				//如果由于cookie是存放的，那么就是用户名和domain都相等的情况下才修改cookie
				Cookie[] cookies = this.request.getCookies();
				Cookie c = null;
				//如果当有新domain(domainTem=domain)时，存在有效期内的用户名相同，不论domain旧或新，则暂时只会与有效期内的更新,重新组装
				Cookie tempC = null;
				boolean foundFlag = false;
				if(cookies!=null)
				{
					for (int i =0 ;i<cookies.length;i++) 
					{
						c = cookies[i];
						// Several cookies can share a name when they were set for different
						// domains; each one is decrypted, and a null result is skipped.
						if(key.equals(c.getName()))
						{
							String tempValue = c.getValue();
							tempValue = AES.Decrypt(tempValue, this.cKey);
							if(tempValue != null)
							{
								String[] tempValueArr = splitValue(tempValue);
								int len = tempValueArr.length;
								// A payload needs at least value, domain and seconds, and its
								// second-to-last field is the domain. The break leaves c pointing
								// at the match, which the first branch below relies on. Other
								// well-formed payloads go to tempC, and the last one wins.
								if(len > 2 && tempValueArr[len-2].equals(domain))
								{
									foundFlag = true;
									break;
								}
								else if(len > 2)
								{
									tempC = c;
								}
							}
						}
					}
				}
				if(foundFlag)
				{
					String str = "";
					int effTime = 1200;
					if(times.length > 0)
					{
						effTime = times[0];
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0], this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200", this.cKey);
					}
					c.setValue(str);
					// The Domain attribute is set only when it differs from the server name;
					// otherwise the cookie stays host-only.
					if(!domain.equals(this.request.getServerName()))
					{
						c.setDomain(domain);
					}
					if(times.length > 0)
					{
						c.setMaxAge(effTime);
					}
					else
					{
						c.setMaxAge(effTime);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				else if(tempC != null && domainTem == null)
				{
					// Reached only when no cookie matches and the caller gave no domain. The
					// other-domain cookie is rewritten with the server name as its payload domain,
					// and no Domain attribute is set.
					String str = "";
					int effTime = 1200;
					if(times.length > 0)
					{
						effTime = times[0];
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0], this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200", this.cKey);
					}
					tempC.setValue(str);
					c = tempC;
					if(times.length > 0)
					{
						c.setMaxAge(effTime);
					}
					else
					{
						c.setMaxAge(effTime);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				else
				{
					// A new cookie is made when nothing matched, or when a domain was passed and
					// only cookies for other domains exist.
					String str = "";
					if(times.length > 0)
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0], this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200", this.cKey);
					}
					c = new Cookie(key,str);
					if(!domain.equals(this.request.getServerName()))
					{
						c.setDomain(domain);
					}
					if(times.length > 0)
					{
						c.setMaxAge(times[0]);
					}
					else
					{
						c.setMaxAge(1200);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				this.response.addCookie(c);
			}
	}
	/**
	 * 与setAttribute有所不同的是增加了允许调用者设置 是否只让服务器可以获取cookie
	 * ****只允许服务器端获取
	 */
	public void setAttributeByHttpOnly(String key,String value,String domain,boolean httpOnlyFlag,int... times)
	throws Exception
	{
			// Uses the same search and three branches as setAttribute. It differs only in the
			// ?|?HttpOnly marker in the payload and the flag set on the cookie below.
			key = ConfusionUtil.getStr(key);
			if("Session".equals(ConfusionUtil.sessionModel))
			{
				HttpSession session = this.request.getSession();
				session.setAttribute(key, value);
				if(times.length > 0)
				{
					session.setMaxInactiveInterval(times[0]);
				}
			}
			else
			{
				//是否用传过来的domain，=非null的话，就是有特殊domain
				String domainTem = domain;
				if(domain == null)
				{
					domain = this.request.getServerName();
				}
				//如果由于cookie是存放的，那么就是用户名和domain都相等的情况下才修改cookie
				Cookie[] cookies = this.request.getCookies();
				Cookie c = null;
				//如果当有新domain(domainTem=domain)时，存在有效期内的用户名相同，不论domain旧或新，则暂时只会与有效期内的更新,重新组装
				Cookie tempC = null;
				boolean foundFlag = false;
				if(cookies!=null)
				{
					for (int i =0 ;i<cookies.length;i++) 
					{
						c = cookies[i];
						if(key.equals(c.getName()))
						{
							String tempValue = c.getValue();
							tempValue = AES.Decrypt(tempValue, this.cKey);
							if(tempValue != null)
							{
								String[] tempValueArr = splitValue(tempValue);
								int len = tempValueArr.length;
								if(len > 2 && tempValueArr[len-2].equals(domain))
								{
									foundFlag = true;
									break;
								}
								else if(len > 2)
								{
									tempC = c;
								}
							}
						}
					}
				}
				if(foundFlag)
				{
					String str = "";
					int effTime = 1200;
					if(times.length > 0)
					{
						effTime = times[0];
						// The marker stays inside the encrypted payload so getAttribute can
						// restore HttpOnly when it re-sends the cookie. splitValue strips the
						// marker, so field counts match plain payloads.
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0]+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200"+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					c.setValue(str);
					if(!domain.equals(this.request.getServerName()))
					{
						c.setDomain(domain);
					}
					if(times.length > 0)
					{
						c.setMaxAge(effTime);
					}
					else
					{
						c.setMaxAge(effTime);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				else if(tempC != null && domainTem == null)
				{
					String str = "";
					int effTime = 1200;
					if(times.length > 0)
					{
						effTime = times[0];
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0]+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200"+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					tempC.setValue(str);
					c = tempC;
					if(times.length > 0)
					{
						c.setMaxAge(effTime);
					}
					else
					{
						c.setMaxAge(effTime);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				else
				{
					String str = "";
					if(times.length > 0)
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?"+times[0]+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					else
					{
						str = AES.Encrypt(value+"?|?"+domain+"?|?1200"+(httpOnlyFlag ? "?|?HttpOnly" : ""), this.cKey);
					}
					c = new Cookie(key,str);
					if(!domain.equals(this.request.getServerName()))
					{
						c.setDomain(domain);
					}
					if(times.length > 0)
					{
						c.setMaxAge(times[0]);
					}
					else
					{
						c.setMaxAge(1200);//秒，3600则一小时，-1浏览器退出失效，0则立即失效，session没有失效时间，时间参数知识客户端用，服务器端session依然在
					}
					c.setPath("/");
				}
				// This runs after all three branches, so a false flag also clears HttpOnly on a
				// reused cookie.
				c.setHttpOnly(httpOnlyFlag);
				this.response.addCookie(c);
			}
	}
	
	/**
	 * Returns the stored value, or null if no well-formed cookie has this name. When domain[0] is
	 * given, it replaces the server name for matching. A domain match wins; otherwise the last
	 * cookie with another domain is used. The cookie whose value is returned is re-sent with
	 * Max-Age taken from its payload, so each read restarts its lifetime: a payload ending ?|?600
	 * yields Max-Age 600 again.
	 */
	public String getAttribute(String key,String... domain)
		throws Exception
	{
			key = ConfusionUtil.getStr(key);
			String value = null;
			if("Session".equals(ConfusionUtil.sessionModel))
			{
				HttpSession session = this.request.getSession();
				value = (String)session.getAttribute(key);
			}
			else
			{
				String tempHaveValue = null;
				String upValue = null;
				String upTempHaveValue = null;
				String serverDomain = this.request.getServerName();
				if(domain != null && domain.length > 0)
				{
					serverDomain = domain[0];
				}
				Cookie[] cookies = this.request.getCookies();
				Cookie c = null;
				Cookie sureC = null;
				//如果当有新domain向被查询cookie设置其domain时，被查询值得可能存在中可能有多个非null的值，不论domain旧或新，
				//查询结果只会与有效期内的值，所以匹配有效期内的，其他的清空
				Cookie upC = null;
				
				if(cookies!=null)
				{
					for (int i =0 ;i<cookies.length;i++) 
					{
						c = cookies[i];
						if(c.getName().equals(key))
						{
							String tempValue = c.getValue();
							tempValue = AES.Decrypt(tempValue, this.cKey);
							// This is overwritten on every name match, but the break below keeps
							// it equal to the matched payload whenever value is set.
							tempHaveValue = tempValue;
							if(tempValue != null)
							{
								String[] tempValueArr = splitValue(tempValue);
								int len = tempValueArr.length;
								if(len > 2 && tempValueArr[len-2].equals(serverDomain))
								{
									// Fields before domain and seconds are rejoined with ?|?, so a
									// value that itself contained ?|? comes back whole:
									// a?|?b?|?x.com?|?1200 gives a?|?b.
									for(int j=0;j<len-2;j++)
									{
										if(j==0)
										{
											value = tempValueArr[j];
										}
										else
										{
											value += "?|?"+tempValueArr[j];
										}
									}
									sureC = c;
									break;
								}
								else if(len > 2)
								{
									//暂时没有有效期内的可能，记录该值作为备用
									upTempHaveValue = tempValue;
									for(int j=0;j<len-2;j++)
									{
										if(j==0)
										{
											upValue = tempValueArr[j];
										}
										else
										{
											upValue += "?|?"+tempValueArr[j];
										}
									}
									upC = c;
								}
							}
						}
					}
				}
				//重新组装
				if(value == null)
				{
					if(upValue != null)
					{
						value = upValue;
						String[] arr = splitValue(upTempHaveValue);
						String str = "";
						// Throws NumberFormatException if the last field is not an integer, and
						// the caller receives it through throws Exception.
						int effTime = Integer.parseInt(arr[arr.length-1]);
						String tempDomain = arr[arr.length-2];
						// The decrypted payload is encrypted again unchanged, so it keeps its
						// domain, seconds and HttpOnly marker.
						str = AES.Encrypt(upTempHaveValue, this.cKey);
						if(!tempDomain.equals(this.request.getServerName()))
						{
							upC.setDomain(tempDomain);
						}
						upC.setValue(str);
						upC.setMaxAge(effTime);
						upC.setPath("/");
						// HttpOnly is only turned on here, from the marker; otherwise it is left
						// unset.
						if(upTempHaveValue.endsWith("?|?HttpOnly"))
						{
							upC.setHttpOnly(true);
						}
						this.response.addCookie(upC);
					}
				}
				else
				{
					String[] arr = splitValue(tempHaveValue);
					String str = "";
					int effTime = Integer.parseInt(arr[arr.length-1]);
					String tempDomain = arr[arr.length-2];
					str = AES.Encrypt(tempHaveValue, this.cKey);
					if(!tempDomain.equals(this.request.getServerName()))
					{
						sureC.setDomain(tempDomain);
					}
					sureC.setValue(str);
					sureC.setMaxAge(effTime);
					sureC.setPath("/");
					if(tempHaveValue.endsWith("?|?HttpOnly"))
					{
						sureC.setHttpOnly(true);
					}
					this.response.addCookie(sureC);
				}
			}
			return value;
	}
	
	/**
	 * Removes at most one cookie per call. It picks the cookie whose payload domain equals
	 * domain[0] or the server name, or else the last one with another domain. That cookie is
	 * re-sent with the payload's domain, path / and Max-Age 0. Nothing is written when no
	 * well-formed cookie has the key.
	 */
	public void delAttribute(String key,String... domain)
		throws Exception
	{
			key = ConfusionUtil.getStr(key);
			if("Session".equals(ConfusionUtil.sessionModel))
			{
				HttpSession session = this.request.getSession();
				session.removeAttribute(key);
			}
			else
			{
				String tempHaveValue = null;
				String upTempHaveValue = null;
				Cookie[] cookies = this.request.getCookies();
				Cookie c = null;
				Cookie tempC = null;
				boolean foundFlag = false;
				String domainNew = this.request.getServerName();
				if(domain != null && domain.length > 0)
				{
					domainNew = domain[0];
				}
				if(cookies!=null)
				{
					for (int i =0 ;i<cookies.length;i++) 
					{
						c = cookies[i];
						if(key.equals(c.getName()))
						{
							String tempValue = c.getValue();
							tempValue = AES.Decrypt(tempValue, this.cKey);
							tempHaveValue = tempValue;
							if(tempValue != null)
							{
								String[] tempValueArr = splitValue(tempValue);
								int len = tempValueArr.length;
								if(len > 2 && tempValueArr[len-2].equals(domainNew+""))
								{
									foundFlag = true;
									break;
								}
								else if(len > 2)
								{
									//暂时没有有效期内的可能，记录，后续清空
									upTempHaveValue = tempValue;
									tempC = c;
								}
							}
						}
					}
				}
				//清空可能的其余domain值
				if(!foundFlag)
				{
					// With this fallback, a call with no domain still clears a value that was
					// written for another domain.
					if(tempC != null)
					{
						foundFlag = true;
						c = tempC;
						tempHaveValue = upTempHaveValue;
					}
				}
				if(foundFlag)
				{
					String[] arr = splitValue(tempHaveValue);
					String tempDomain = arr[arr.length-2];
					if(!tempDomain.equals(this.request.getServerName()))
					{
						c.setDomain(tempDomain);
					}
					// Max-Age 0 tells the browser to discard the cookie; the encrypted value is
					// sent back as it came.
					c.setMaxAge(0);
					c.setPath("/");
					
					this.response.addCookie(c);
				}
			}
	}
	
	//存放的值按?|?拆开，末尾的HttpOnly标记不算在内
	private static String[] splitValue(String value)
	{
		// The $ anchor removes the marker only at the very end, and split drops trailing empty
		// strings. Example: tom?|?a.com?|?600?|?HttpOnly gives [tom, a.com, 600].
		return value.replaceFirst("\\?\\|\\?HttpOnly$", "").split("\\?\\|\\?");
	}
}
