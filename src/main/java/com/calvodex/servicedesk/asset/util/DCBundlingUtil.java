/*
 * Decides whether the DC server is usable, at one of two levels: settings only, or settings plus a
 * live GET /dcapi/status. It builds the address with the same property, default and trailing-slash
 * trimming as DCAPIChannel, on its own HTTP client. Every failure along the way gives false rather
 * than an exception.
 */
package com.calvodex.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

/** Whether the desktop-management (DC) server is set up for this program. */
public class DCBundlingUtil {

    private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    protected DCBundlingUtil() {
    }

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when the DC server is set up (DCCommonUtil.isCompatable: its host is configured) and,
     * if asked, answers GET /dcapi/status at sdp.dc.server.url.
     */
    public boolean isDCConfigured(boolean checkReachable) {
        String apiKey = null;
        try {
            if (!DCCommonUtil.getInstance().isCompatable()) {
                return false;
            }
            // The key is read before the checkReachable branch, so a failure to read it gives
            // false even when reachability was not asked for.
            apiKey = DCCommonUtil.getInstance().getDCApiKey();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "DC server settings not readable", e); //No I18N
            return false;
        }
        if (!checkReachable) {
            return true;
        }
        String url = System.getProperty(DCAPIChannel.SERVER_URL_PROPERTY, "http://localhost:8383"); //No I18N
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        HttpGet get = new HttpGet(url + "/dcapi/status"); //No I18N
        if (apiKey != null) {
            get.setHeader("Authorization", apiKey); //No I18N
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(get)) {
            // Only the status is used: any 2xx counts and the body is never read. Connection
            // errors land in the catch below and give false.
            return response.getStatusLine().getStatusCode() / 100 == 2;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "DC server not reachable at " + url, e); //No I18N
            return false;
        }
    }
}
