package com.lorrinor.bluguardcloud9.models;

/**
 * One zone of an account; zoneId is the row _id and selectedId the account's _id.
 */
public class ZoneSpec
{
    public int zoneId;
    /**
     * Matches the owning account's accId; zones are counted per account by it.
     */
    public int selectedId;
    public String zoneName;
    public String zoneStatus;

    public int getZoneId() {
        return zoneId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
