package com.lorrinor.bluguardcloud9.models;

/**
 * One light of an account; lightId is the row _id and selectedId the account's _id.
 */
public class LightSpec
{
    public int lightId;
    /**
     * selectedId ties the light to its account's accId; tests count an account's lights by
     * matching it.
     */
    public int selectedId;
    public String lightName;
    public String lightStatus;

    public int getLightId() {
        return lightId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getLightName() {
        return lightName;
    }

    public String getLightStatus() {
        return lightStatus;
    }
}
