package net.alribex.service.watchcenter;

import net.alribex.service.Service;
import net.alribex.service.watchcenter.api.CampaignInfo;

/**
 * Contract for looking up a campaign by its numeric ID and the ID of the owning user.
 */
public interface WatchCenterService extends Service {

    /**
     * Request campaign information.
     * 
     * @param campaignId
     *            campaign ID
     * @param clientId
     *            ID of the user the campaign belongs to
     * @return campaign information, or <code>null</code> if no campaign item was found
     */
    CampaignInfo getCampaignInfo(int campaignId, int clientId);
}
