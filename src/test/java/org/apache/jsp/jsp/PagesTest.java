/*
 * Starts one embedded Tomcat for all tests. It serves src/main/webapp on a free local port, plus a
 * test servlet at /upload that copies the errorcode and ParameterName query values into request
 * attributes and forwards to the image error page. Each test sends real GETs through the shared
 * get helper, which fails on any status other than 200, then checks the body. Drop uploads return
 * JSON, other upload modes return HTML, and the spellcheck page is checked for its escaped script
 * values. The static tomcat and base fields are filled in start before any test runs, and stop
 * shuts the server down after the last one.
 */
package org.apache.jsp.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Instances of this class send real requests to both pages, served by an embedded Tomcat from src/main/webapp.
 */
class PagesTest {

  private static Tomcat tomcat;
  private static String base;

  /** Instances of this servlet play the upload handler: they set the error attributes and forward. */
  static class UploadHandler extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      // A value missing from the query sets a null attribute; the last case in
      // eachErrorCodeGetsItsMessage shows the page then falls back to its generic message.
      request.setAttribute("errorcode", request.getParameter("errorcode"));
      request.setAttribute("ParameterName", request.getParameter("ParameterName"));
      request.getRequestDispatcher("/jsp/ze_image_error.jsp").forward(request, response);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    // Port 0 lets the operating system choose a free port. The real port can only be read back
    // from the connector once start has returned, which is why base is built last.
    tomcat.setPort(0);
    tomcat.getConnector().setProperty("address", "localhost");
    Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
    Tomcat.addServlet(context, "upload", new UploadHandler());
    context.addServletMappingDecoded("/upload", "upload");
    tomcat.start();
    base = "http://localhost:" + tomcat.getConnector().getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  /** Sends a GET to the path with the given name and value pairs as its query; returns the body. */
  private static String get(String path, String... pairs) throws Exception {
    StringBuilder query = new StringBuilder();
    // Pairs are read two at a time as name then value, so an odd count throws
    // ArrayIndexOutOfBoundsException on the last name. Only values are URL-encoded and names are
    // appended as given; for example, en'gb is sent as en%27gb.
    for (int i = 0; i < pairs.length; i += 2) {
      query.append(i == 0 ? "?" : "&").append(pairs[i]).append('=')
          .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
    }
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(base + path + query)).build(),
        HttpResponse.BodyHandlers.ofString());
    // Every request here must answer 200, so a failed forward or page error stops the test here,
    // before the body is parsed.
    assertEquals(200, response.statusCode());
    return response.body();
  }

  private static String dropErrorMsg(String... pairs) throws Exception {
    // Parses the whole body as JSON, so it only suits requests that pass uploadMode=drop.
    // getString throws if the reply has no errorMsg key.
    return new JSONObject(get("/upload", pairs)).getString("errorMsg");
  }

  @Test
  void dropUploadGetsJsonWithMessageAndCaptchaUrl() throws Exception {
    JSONObject reply = new JSONObject(get("/upload", "uploadMode", "drop",
        "errorcode", "FILE_SIZE_MORE_THAN_ALLOWED_SIZE", "ParameterName", "https://accounts.test/hip?d=1"));
    assertEquals("File size limit is 3 MB", reply.getString("errorMsg"));
    assertEquals("https://accounts.test/hip?d=1", reply.getString("hipUrl"));
  }

  @Test
  void frameUploadShowsCaptchaWithEncodedUrl() throws Exception {
    String page = get("/upload", "errorcode", "HIP_REQUIRED", "ParameterName", "https://h.test/hip?q=\"x");
    assertTrue(page.startsWith("<html>"), page);
    assertTrue(page.contains("if( \"HIP_REQUIRED\" === \"HIP_REQUIRED\" )"), page);
    // The expected text shows the escaping: each slash becomes \/ and the double quote becomes
    // \x22, so the URL cannot end the string literal it is written into.
    assertTrue(page.contains("ZE.show_CaptchaImage(\"https:\\/\\/h.test\\/hip?q=\\x22x\");"), page);
  }

  @Test
  void spellcheckFrameWritesEncodedParametersAndLoadsScript() throws Exception {
    String page = get("/jsp/ze_spellcheck.jsp", "domainname", "example.test", "spellcheckurl", "/sc\"</script>",
        "spellchecklang", "en'gb", "needLocalSpellCheck", "false", "useProxy", "true", "useSameDomain", "false");
    assertTrue(page.contains("domainName = \"example.test\";"), page);
    // The value /sc"</script> must come out as \/sc\x22<\/script>, so it can close neither the
    // string literal nor the surrounding script element.
    assertTrue(page.contains("spellcheckURL = \"\\/sc\\x22<\\/script>\";"), page);
    assertTrue(page.contains("spellchecklang = \"en\\x27gb\";"), page);
    assertTrue(page.contains("needLocalSpellCheck = \"false\";"), page);
    assertTrue(page.contains("useProxy = \"true\";"), page);
    assertTrue(page.contains("useSameDomain = \"false\";"), page);
    assertTrue(page.contains("_script.src = parent.ZE_Init.jsPath+\"/js/spellchecker.min.js\";"), page);
  }

  @Test
  void eachErrorCodeGetsItsMessage() throws Exception {
    assertEquals("Please select an image file of the following formats [JPG/JPEG/PNG/BMP/GIF]",
        dropErrorMsg("uploadMode", "drop", "errorcode", "INVALID_FILE_EXTENSION"));
    // An unknown code and a missing code both get the same generic message.
    assertEquals("Problem in inserting image file", dropErrorMsg("uploadMode", "drop", "errorcode", "NO_SUCH_CODE"));
    assertEquals("Problem in inserting image file", dropErrorMsg("uploadMode", "drop"));
  }

  @Test
  void uploadModeOtherThanDropGetsHtmlWithErrorMessage() throws Exception {
    String page = get("/upload", "uploadMode", "iframe", "errorcode", "INVALID_FILE_EXTENSION");
    assertTrue(page.startsWith("<html>"), page);
    assertTrue(page.contains("ZE.insertErrorMsg(\"Please select an image file of the following formats"
        + " [JPG/JPEG/PNG/BMP/GIF]\");"), page);
  }

  @Test
  void onlyUseSameDomainExactlyTrueDropsDocumentDomain() throws Exception {
    assertFalse(get("/jsp/ze_spellcheck.jsp", "domainname", "example.test", "useSameDomain", "true")
        .contains("document.domain"));
    // Upper-case TRUE and a missing useSameDomain both keep the two document.domain assignments.
    // The page therefore drops them only when the value is exactly the lower-case text true.
    for (String[] pairs : new String[][] {{"domainname", "example.test", "useSameDomain", "TRUE"}, {"domainname", "example.test"}}) {
      String page = get("/jsp/ze_spellcheck.jsp", pairs);
      assertTrue(page.contains("{document.domain = domainName;}"), page);
      assertTrue(page.contains("\ndocument.domain = domainName;\n"), page);
    }
  }
}
