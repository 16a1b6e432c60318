/*
 * Reads campaign information over REST as JSON. getCampaignInfo fills the campaign and user IDs
 * into the campaign path and reads the reply into a CampaignInfo. The handleError override lets an
 * HTTP 404 response pass without raising an error, so a missing campaign is not treated as a
 * failure.
 */
package net.alribex.service.watchcenter;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.watchcenter.api.CampaignInfo;

public class WatchCenterServiceClient extends AbstractRestJAXBClient implements WatchCenterService {

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    @Override
    protected boolean isJacksonActivated() {
        return true;
    }

    public static final String BASE_URI = "/";

    public static final String CAMPAIGN_URI = "/campaign/{campaignId}/user/{userId}";

    public static final JAXBContext JAXB_CONTEXT = USE(
            CampaignInfo.class);

    @Override
    public CampaignInfo getCampaignInfo(int id, int userId) {
        // The interface's clientId arrives here as userId and fills the {userId} slot, so campaign
        // 7 for user 3 requests /campaign/7/user/3.
        return doGetJson(CampaignInfo.class, CAMPAIGN_URI, id, userId);
    }

    /**
     * override so a 404 is not actually an error (result will be null)
     */
    @Override
    protected void handleError(String method, Throwable t) {
        // Only a WebApplicationException with status 404 is ignored. Any other status or exception
        // type goes to the base handler.
        if (t instanceof WebApplicationException && //
                ((WebApplicationException) t).getResponse().getStatus() == 404) {
            return;
        }
        super.handleError(method, t);
    }
}
