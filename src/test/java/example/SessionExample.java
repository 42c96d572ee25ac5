/*
 * Runs one servlet in an embedded Jetty server and maps the request path to one TTSSession call,
 * taking key, value, domain, maxAge and httpOnly from query parameters. /set stores a value, /get
 * writes the stored value back as the body, /del removes it, and any other path gets 404.
 * Exceptions from the session are wrapped as ServletException.
 */
package example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import session.TTSSession;

/**
 * 例子：嵌入的Jetty做容器，/set、/get、/del 各调用一次TTSSession
 * 启动：mvn -q test-compile exec:java [-Dexec.args=端口]，默认8080
 */
public class SessionExample extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response)
		throws ServletException, IOException
	{
		TTSSession session = new TTSSession(request, response);
		String key = request.getParameter("key");
		String domain = request.getParameter("domain");
		String maxAge = request.getParameter("maxAge");
		String httpOnly = request.getParameter("httpOnly");
		String path = request.getPathInfo();
		//没给的domain和maxAge不传，用TTSSession的默认值
		String[] domains = domain == null ? new String[0] : new String[] {domain};
		// A maxAge that is not a number throws NumberFormatException here, before the try, so it
		// is not wrapped.
		int[] times = maxAge == null ? new int[0] : new int[] {Integer.parseInt(maxAge)};
		String body = "ok";
		try
		{
			// Any httpOnly parameter picks the HttpOnly variant, and parseBoolean makes every text
			// but "true" (any case) false.
			if("/set".equals(path) && httpOnly != null)
			{
				session.setAttributeByHttpOnly(key, request.getParameter("value"), domain, Boolean.parseBoolean(httpOnly), times);
			}
			else if("/set".equals(path))
			{
				session.setAttribute(key, request.getParameter("value"), domain, times);
			}
			else if("/get".equals(path))
			{
				// With nothing stored this is null, and println then writes "null".
				body = session.getAttribute(key, domains);
			}
			else if("/del".equals(path))
			{
				session.delAttribute(key, domains);
			}
			else
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println(body);
	}
	
	public static void main(String[] args)
		throws Exception
	{
		// The first program argument, such as "9090", is the port; without one the port is 8080.
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SessionExample.class, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
