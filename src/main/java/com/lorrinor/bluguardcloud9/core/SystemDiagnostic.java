package com.lorrinor.bluguardcloud9.core;

/**
 * The seven panel health flags, each with 0 for "Fail" and 1 for "OK".
 */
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
     * The fields are still null while this runs, and entries are written only into the local
     * array, so the fields stay null and toString will throw. More than seven entries throw.
     */
    public SystemDiagnostic(SystemStatus[] statuses)
    {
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
                systemStatuses[i] = statuses[i];
            }
        }
    }

    @Override
    public String toString()
    {
        // Output order is alphabetical by field, not the bit order used when parsing.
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
