/*
 * Plain data holder for one stored device account, with each field public and most of them also
 * reachable through getters and setters. isCloud decides between a cloud and a local account from
 * deviceId alone: a non-null id of length one or more means cloud. Port, password and timeout are
 * kept as strings, not numbers.
 */
package com.lorrinor.bluguardcloud9.models;

/**
 * One stored device account. accId is the row _id; a cloud device is one with a device id.
 */
public class AccountSpec
{
    /**
     * Has a getter but no setter in this class, so it is assigned only through the public field.
     */
    public int accId;
    public String name;
    public String deviceId;
    public String localIp;
    public String port;
    public String pw;
    public String timeout;

    public int getAccId() {
        return accId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    /**
     * Both the null check and the length check are needed: a null id and a zero-length id both
     * count as a local account.
     */
    public boolean isCloud() {
        return deviceId != null && deviceId.length() > 0;
    }
}
