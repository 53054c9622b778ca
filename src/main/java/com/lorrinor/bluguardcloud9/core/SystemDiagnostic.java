/*
 * Groups the seven panel health flags, each a SystemStatus whose code prints "Fail" or "OK". The
 * no-argument constructor gives each flag a fresh holder at 0, the array constructor replaces
 * chosen holders, and toString prints all seven separated by spaces.
 */
package com.lorrinor.bluguardcloud9.core;

public class SystemDiagnostic
{
    public SystemStatus acStatus;
    public SystemStatus timer;
    public SystemStatus siren;
    public SystemStatus battery;
    public SystemStatus cmsReporting;
    public SystemStatus userReporting;
    public SystemStatus telLineConnection;



    public SystemDiagnostic()
    {
        acStatus = new SystemStatus();
        timer = new SystemStatus();
        siren = new SystemStatus();
        battery = new SystemStatus();
        cmsReporting = new SystemStatus();
        userReporting = new SystemStatus();
        telLineConnection = new SystemStatus();
    }

    /**
     * Entries are taken in the order that toString prints; a null entry keeps its default "Fail".
     * More than seven entries throw.
     */
    public SystemDiagnostic(SystemStatus[] statuses)
    {
        this();
        // The array starts with the current default holders, so a null or absent entry leaves that
        // flag as it was. The order here is ac, battery, cms, siren, telephone line, timer, user,
        // which differs from the bit order AlarmStatus decodes.
        SystemStatus[] systemStatuses = new SystemStatus[7];
        systemStatuses[0] = acStatus;
        systemStatuses[1] = battery;
        systemStatuses[2] = cmsReporting;
        systemStatuses[3] = siren;
        systemStatuses[4] = telLineConnection;
        systemStatuses[5] = timer;
        systemStatuses[6] = userReporting;

        for(int i = 0; i < statuses.length; i ++)
        {
            if(statuses[i] != null)
            {
                // The given object itself is stored, not a copy of its code.
                systemStatuses[i] = statuses[i];
            }
        }

        acStatus = systemStatuses[0];
        battery = systemStatuses[1];
        cmsReporting = systemStatuses[2];
        siren = systemStatuses[3];
        telLineConnection = systemStatuses[4];
        timer = systemStatuses[5];
        userReporting = systemStatuses[6];
    }

    @Override
    public String toString()
    {
        // Example: with all defaults the result is "Fail Fail Fail Fail Fail Fail Fail".
        SystemStatus[] systemStatuses = new SystemStatus[7];
        systemStatuses[0] = acStatus;
        systemStatuses[1] = battery;
        systemStatuses[2] = cmsReporting;
        systemStatuses[3] = siren;
        systemStatuses[4] = telLineConnection;
        systemStatuses[5] = timer;
        systemStatuses[6] = userReporting;

        String result = "";

        for(int i = 0; i < systemStatuses.length; i ++)
        {
            result += systemStatuses[i].toString() + " ";
        }

        return result.trim();
    }
}
