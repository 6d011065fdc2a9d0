/*
 * Builds a PDF from HTML in three steps. GetCookies collects the caller's cookies, adding the
 * session cookie when the request did not bring it. updatePdfprop packs the options, the output
 * path and those cookies into one JSON job. excutePdf parses that job, gets the HTML either by
 * fetching the URL with the cookies or from options.content, and then writes the parsed elements
 * onto pages sized from the given pixels. The methods share no fields, so the JSON text is the
 * only thing passed between them, and failures come back as text instead of being thrown.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Turns an HTML page into a PDF file. The page is either fetched from a URL (with the caller's
 * cookies, so it is rendered as that user sees it) or given as text; its text, tables and images
 * are laid out by OpenPDF's HTML reader.
 */
public class PDFExport {

    /**
     * Used only to log failed exports with their stack trace.
     */
    private static final Logger LOGGER = Logger.getLogger(PDFExport.class.getName());

    public PDFExport() {
    }

    /**
     * The request's cookies as [{"name", "value"}, ...], with the caller's session cookie when the
     * session was only just opened (its cookie is not yet on the request).
     */
    public JSONArray GetCookies(HttpServletRequest request) {
        // Each cookie becomes an object with "name" and "value"; fetch reads those keys back to
        // build the Cookie header.
        JSONArray cookies = new JSONArray();
        // A null request gives an empty array instead of an exception.
        Cookie[] all = request == null ? null : request.getCookies();
        if (all != null) {
            for (Cookie cookie : all) {
                cookies.put(new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())); //No I18N
            }
        }
        HttpSession session = request == null ? null : request.getSession(false);
        // getSession(false) opens no new session. When the session id did not come in a cookie,
        // for example a session created during this request, the fetch would otherwise not carry
        // it.
        if (session != null && !request.isRequestedSessionIdFromCookie()) {
            // The container's configured cookie name is used; when none is set, the servlet
            // default JSESSIONID is used.
            String name = request.getServletContext().getSessionCookieConfig().getName();
            cookies.put(new JSONObject().put("name", name == null ? "JSESSIONID" : name).put("value", session.getId())); //No I18N
        }
        return cookies;
    }

    /**
     * The export job as JSON text (also appended to props): the options ("url" or
     * "options.content", "height", "width" in pixels), the output file and the cookies.
     */
    public String updatePdfprop(String outputFilePath, StringBuilder props, JSONObject options, JSONArray cookies) {
        // The options are copied through their text, so adding output and cookies never changes
        // the caller's object.
        JSONObject job = new JSONObject(options == null ? new JSONObject().toString() : options.toString());
        job.put("output", outputFilePath); //No I18N
        job.put("cookies", cookies == null ? new JSONArray() : cookies); //No I18N
        // The returned text is everything in props, so any text already in the builder comes
        // before the job JSON.
        props.append(job.toString());
        return props.toString();
    }

    /** Runs the export job; "" when the PDF was written, else the error text. */
    public String excutePdf(String jobText) {
        try {
            JSONObject job = new JSONObject(jobText);
            String html;
            // When both are present, a URL wins over options.content.
            if (job.has("url")) { //No I18N
                html = fetch(job.getString("url"), job.optJSONArray("cookies")); //No I18N
            } else {
                JSONObject content = job.optJSONObject("options"); //No I18N
                html = content == null ? "" : content.optString("content", ""); //No I18N
            }
            File output = new File(job.getString("output")); //No I18N
            // Missing parent folders are created first, since FileOutputStream cannot create them.
            if (output.getParentFile() != null) {
                output.getParentFile().mkdirs();
            }
            // Pixels become PDF points at 72/96: the default 1200 x 1080 px gives a page of 900 x
            // 810 pt, with 36 pt (half an inch) of margin on every side.
            float width = job.optLong("width", 1200) * 0.75f; //No I18N
            float height = job.optLong("height", 1080) * 0.75f; //No I18N
            Document document = new Document(new Rectangle(width, height), 36, 36, 36, 36);
            try (OutputStream out = new FileOutputStream(output)) {
                // The writer must be attached before open() so that the document's pages go into
                // the file.
                PdfWriter.getInstance(document, out);
                document.open();
                // parseToList reads the HTML into elements, which are then added one by one in
                // page order.
                List<Element> elements = HTMLWorker.parseToList(new StringReader(html), new StyleSheet());
                for (Element element : elements) {
                    document.add(element);
                }
                // A document with no content cannot be closed into a valid PDF, so empty HTML
                // still gets one blank paragraph.
                if (elements.isEmpty()) {
                    document.add(new com.lowagie.text.Paragraph(" ")); //No I18N
                }
                // close() is called before the stream closes, so the PDF is finished before the
                // file is closed.
                document.close();
            }
            return "";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "PDF export failed", e); //No I18N
            return "PDF export failed: " + e.getMessage(); //No I18N
        }
    }

    /** The page's HTML, fetched with the cookies. */
    private String fetch(String url, JSONArray cookies) throws Exception {
        HttpGet get = new HttpGet(url);
        // The cookies are joined into a single header, for example "a=1; b=2"; a cookie with no
        // value gives "a=".
        if (cookies != null && cookies.length() > 0) {
            StringBuilder header = new StringBuilder();
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject cookie = cookies.getJSONObject(i);
                if (header.length() > 0) {
                    header.append("; "); //No I18N
                }
                header.append(cookie.getString("name")).append('=').append(cookie.optString("value")); //No I18N
            }
            get.setHeader("Cookie", header.toString()); //No I18N
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // Dividing by 100 keeps only the status class, so any 2xx passes while 404 or 500
            // throws and becomes the returned error text.
            if (status / 100 != 2) {
                throw new Exception("The page answered " + status); //No I18N
            }
            // UTF-8 is used only when the response declares no charset; a body-less response gives
            // empty HTML.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
