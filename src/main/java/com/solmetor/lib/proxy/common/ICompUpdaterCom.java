package com.solmetor.lib.proxy.common;

public interface ICompUpdaterCom {
    public static final String SHORT_NAME = "CompUpdaterCom";


    /**
     * request the update channel from the updater broadcast
     */
    public void requestUpdateChannel();

    /**
     * send update channel as broadcast to the updater
     * @param channel
     */
    public void sendUpdateChannelToUpdater(String channel);

    /**
     * returns the current update channel (persisted in shared preferences)
     */
    public String getUpdateChannel();

    public String[] getMissingUpdaterPermissions();
}
