/*
 * Turns a failed image insert, signalled through request attributes, into a reply for the editor
 * page that made the upload. _jspService maps the "errorcode" attribute to a user message, then
 * writes either a JSON object (drop uploads) or a small HTML page whose script calls the parent
 * window's ZE object. _jspInit sets up the expression factory and instance manager before any
 * request is served. Each request gets its own page context, which is released in the finally
 * block.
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
import org.json.JSONObject;

/**
 * Instances of this class report the errors raised when inserting an image failed.
 */
public final class ze_005fimage_005ferror_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One factory shared by all instances; it supplies and later takes back the page context for
   * each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Not assigned in this class, so getDependants returns whatever it holds, which is null by
   * default.
   */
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
      response.setContentType("text/html; charset=UTF-8");

      // The false argument means no HTTP session is joined or created for this page; output is
      // buffered with autoflush on.
      PageContext pageContext = _jspxFactory.getPageContext(this, request, response,null, false, Constants.DEFAULT_BUFFER_SIZE, true);
      _jspx_page_context = pageContext;
      out = pageContext.getOut();
      _jspx_out = out;
      String errorMsg = "";
		String errorCode = "";
		String hipUrl = "";
		String uploadMode = "";
		
		errorCode = (String)request.getAttribute("errorcode");
		hipUrl = (String)request.getAttribute("ParameterName");
		uploadMode = request.getParameter("uploadMode");
		
		// Each test calls equals on the literal, so a null or unknown errorCode falls through to
		// the generic message, e.g. "INVALID_FILE_EXTENSION" gives the format list.
		if( "FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(errorCode) )
		{
			errorMsg = "File size limit is 3 MB";
		}
		else if( "INVALID_FILE_EXTENSION".equals(errorCode) )
		{
			errorMsg = "Please select an image file of the following formats [JPG/JPEG/PNG/BMP/GIF]";
		}
		else if( "HIP_REQUIRED".equals(errorCode) )
		{
			errorMsg = "HIP_REQUIRED";
		}
		else
		{
			errorMsg = "Problem in inserting image file";
		}
	
		// The status is 200 even for errors, so clients must read the outcome from the body.
		response.setStatus(HttpServletResponse.SC_OK);
		JSONObject reply = new JSONObject();
	
		// Only the exact value "drop" selects JSON, e.g. {"errorMsg":"File size limit is 3
		// MB","hipUrl":...}; org.json drops a key whose value is null.
		if(uploadMode != null && uploadMode.equals("drop"))
		{
			reply.put("errorMsg",errorMsg);
			reply.put("hipUrl",hipUrl);
			out.println(reply);
		}
		else{

      // In browsers other than Opera and IE, the script removes the first label of document.domain
      // ("a.b.com" becomes "b.com"), and removes one more if parent.document is still undefined.
      out.write("<html><head><script type=\"text/javascript\">var navigatorUserAgent=navigator.userAgent;\n");
      out.write("if(navigatorUserAgent.indexOf(\"Opera\")==-1  && navigatorUserAgent.toLowerCase().indexOf(\"msie\")==-1)\n");
      out.write("{\n");
      out.write("function a()\n");
      out.write("{\n");
      out.write("var c=document.domain;\n");
      out.write("document.domain=c.slice(c.indexOf(\".\")+1);\n");
      out.write("}\n");
      out.write("a();\n");
      out.write("if(typeof parent.document == \"undefined\")\n");
      out.write("{\n");
      out.write("a();\n");
      out.write("}\n");
      out.write("}\n");
      out.write("var ZE = parent.ZE;\n");
      out.write("if(ZE)\n");
      out.write("{\t\n");
      // errorMsg equals "HIP_REQUIRED" only for that error code, so the script shows a captcha for
      // it and the error text otherwise.
      out.write("if( \"HIP_REQUIRED\" === \"");
      out.print(errorMsg);
      out.write("\" )\n");
      out.write("{\n");
      out.write("ZE.show_CaptchaImage(\"");
      out.print(IAMEncoder.encodeJavaScript(hipUrl));
      out.write("\");\n");
      out.write("}\n");
      out.write("else\n");
      out.write("{\n");
      out.write("ZE.insertErrorMsg(\"");
      out.print(errorMsg);
      out.write("\");\n");
      out.write("}\n");
      out.write("}</script></head><body></body></html>");
}
      // Written in both modes, so the JSON reply also ends with a newline.
      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException ends the page without error handling; for other errors, output is
      // flushed if already committed, or discarded otherwise.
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
      // Runs on every path, including failures, so the page context is always returned.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
