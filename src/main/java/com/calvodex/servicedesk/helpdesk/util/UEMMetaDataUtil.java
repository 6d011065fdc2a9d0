/*
 * Asks the desktop-management server for its build number over HTTP, taking the server address
 * from a system property. Every failure ends as 0: a refused connection, a non-2xx answer or a
 * body that is not JSON. So 0 stands for any case where no number could be read.
 */
package com.calvodex.servicedesk.helpdesk.util;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

/** Facts about the desktop-management (DC) server this program works with. */
public class UEMMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMMetaDataUtil.class.getName());

    private UEMMetaDataUtil() {
    }

    /**
     * The DC server's build number, read from GET /dcapi/buildnumber at sdp.dc.server.url
     * (answer {"build_number": N}); 0 when the server does not answer.
     */
    public static int getBuildNumber() {
        String url = System.getProperty(DCAPIChannel.SERVER_URL_PROPERTY, "http://localhost:8383"); //No I18N
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        HttpGet get = new HttpGet(url + "/dcapi/buildnumber"); //No I18N
        get.setHeader("Accept", "application/json"); //No I18N
        // A new client is made and closed on every call, so each call costs a full HTTP round trip
        // and nothing is cached.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(get)) {
            // Only 2xx statuses count (204 / 100 gives 2). A missing or non-numeric build_number
            // also gives 0 through optInt.
            if (response.getStatusLine().getStatusCode() / 100 == 2 && response.getEntity() != null) {
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                return new JSONObject(body).optInt("build_number", 0); //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Could not read the DC build number", e); //No I18N
        }
        return 0;
    }
}
