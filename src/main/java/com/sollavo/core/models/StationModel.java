/*
 * Station document. When the mount value is non-empty, PlaybackService fetches provisioning for
 * live playback; otherwise it plays streamUrl.
 */
package com.sollavo.core.models;

public class StationModel extends Model {
    private String id;
    private String name;
    private String logoUrl;
    private String streamUrl;
    private String tritonMount;
    private String clickUrl;
    private boolean downloadsEnabled;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getLogoUrl() { return logoUrl; }

    public String getStreamUrl() { return streamUrl; }

    public String getTritonMount() { return tritonMount; }

    public boolean isDownloadsEnabled() { return downloadsEnabled; }

    /**
     * Returns clickUrl under a different name.
     */
    public String radioClickUrl() { return clickUrl; }
}
