/*
 * Receives the outcome of each panel request. Login, arming, SOS, alarm and home-automation
 * toggles and status polls each report success with a result code, new state or snapshot.
 * Timeouts, tagged by request kind, disconnection and connection errors arrive through their own
 * methods.
 */
package com.lorrinor.bluguardcloud9.core;

public interface ProtocolCallback
{
    void onLoginCompleted(boolean login, int resCode);
    void onToggleStatusCompleted(boolean successful, int resCode);
    void onArmingAlarmCompleted(boolean successful, int newStatus);
    void onToggleHACompleted(boolean successful, int resCode);
    void onRequestTimedOut(TimeOutType type);

    void onDisconnected();

    void onSosAlarmCompleted(boolean successful, int resCode);
    void onToggleAlarmCompleted(boolean successful, int resCode);

    void onConnectError(Exception ex);
    void onConnectionDropError(Exception ex);

    void onStatusPollCompleted(AlarmStatus status);

    enum TimeOutType
    {
        SOS, Alarm, ToggleAlarm, HomeAutomation, ZoneStatus
    }
}
