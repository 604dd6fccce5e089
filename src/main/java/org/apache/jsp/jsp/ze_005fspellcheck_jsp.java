/*
 * Builds an HTML page that hands spell-checker settings, taken from request parameters, to script
 * variables and then loads the spell-checker script from the parent's ZE_Init.jsPath. First the
 * parameters are read and logged to standard output inside their own try block. Then the page
 * writes the values into quoted script literals, sets document.domain unless useSameDomain is
 * "true", and appends the script element last. Setup, error handling and page-context release
 * follow the same pattern as the other generated pages.
 */
package org.apache.jsp.jsp;

import com.adventnet.iam.xss.IAMEncoder;

import java.io.IOException;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.Constants;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.tomcat.InstanceManager;

/**
 * Instances of this class handle the requests for spell checker configuration.
 */
public final class ze_005fspellcheck_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static Map<String,Long> _jspx_dependants;

  private ExpressionFactory _el_expressionfactory;
  private InstanceManager _jsp_instancemanager;

  public Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      response.setContentType("text/html");

      // The true argument joins or creates an HTTP session for this request.
      PageContext pageContext = _jspxFactory.getPageContext(this, request, response,null, true, Constants.DEFAULT_BUFFER_SIZE, true);
      _jspx_page_context = pageContext;
      out = pageContext.getOut();
      _jspx_out = out;
      // Absent parameters make getParameter return null, so these empty defaults are replaced by
      // null rather than kept.
      String spellcheckURL = "";
		String domainName = "";
		String spellchecklang = "";
		String needLocalSpellCheck = "";
		String useProxy = "";
		String useSameDomain = "";

		try
		{
			domainName = request.getParameter("domainname");
			spellcheckURL = request.getParameter("spellcheckurl");
			spellchecklang = request.getParameter("spellchecklang");
			needLocalSpellCheck = request.getParameter("needLocalSpellCheck");
			useProxy = request.getParameter("useProxy");
			useSameDomain = request.getParameter("useSameDomain");
			// Null values print as "null"; no separator precedes "useProxy", so it runs into the
			// language value.
			System.out.println("ze_spellcheck.jsp :: domainName :: "+domainName+" : "+spellcheckURL+" : "+spellchecklang+"useProxy :: "+useProxy);
		}
		catch(Exception exp)
		{
			// If a read throws, the variables not yet assigned keep their empty defaults and the
			// page is still written.
			System.out.println("Error in getting the server property :: ");
		}

      out.write("<html><head><script>domainName = \"");
      // Each value passes through IAMEncoder.encodeJavaScript before it is placed between the
      // double quotes of a script literal.
      out.print( IAMEncoder.encodeJavaScript(domainName) );
      out.write("\";\n");
 // The test is exact and case-sensitive: null, "false" or "TRUE" all set the domain, and only
 // "true" skips it; here the domain is set only for Safari.
 if( useSameDomain == null || !useSameDomain.equals("true")){ 
      out.write("\n");
      out.write("if(navigator.userAgent.indexOf(\"Safari\")!=-1){document.domain = domainName;}\n");
 } 
      out.write("</script></head><body><script>spellcheckURL = \"");
      out.print( IAMEncoder.encodeJavaScript(spellcheckURL) );
      out.write("\";\n");
      out.write("spellchecklang = \"");
      out.print( IAMEncoder.encodeJavaScript(spellchecklang) );
      out.write("\";\n");
      out.write("needLocalSpellCheck = \"");
      out.print( IAMEncoder.encodeJavaScript(needLocalSpellCheck) );
      out.write("\";\n");
      out.write("useProxy = \"");
      out.print( IAMEncoder.encodeJavaScript(useProxy) );
      out.write("\";\n");
      out.write("useSameDomain = \"");
      out.print( IAMEncoder.encodeJavaScript(useSameDomain) );
      out.write("\";\n");
 // Repeats the same test in the body, this time setting document.domain for every browser.
 if( useSameDomain == null || !useSameDomain.equals("true")){ 
      out.write("\n");
      out.write("document.domain = domainName;\n");
 } 
      out.write("\n");
      // The script element is added after the domain is set, and its path comes from the parent
      // frame, so a parent without ZE_Init makes this line fail.
      out.write("var _script = document.createElement(\"script\");\n");
      out.write("_script.src = parent.ZE_Init.jsPath+\"/js/spellchecker.min.js\";\n");
      out.write("document.getElementsByTagName(\"head\")[0].appendChild(_script);</script></body></html>");
    } catch (Throwable t) {
      // Same recovery as the other pages: buffered output is flushed if the response is committed,
      // or cleared otherwise, and the error is passed to the page context.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Always releases the page context, even when the request failed.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
