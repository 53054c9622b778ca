/*
 * Holds one decoded snapshot of the alarm panel: the arming state of partition 1, eight zones in
 * partition 1, one zone in partition 2, seven diagnostic flags and eight home-automation relays.
 * Each value is an int status code in its own small holder object. The no-argument constructor
 * creates every holder with status 0. The other constructors run it first and then overwrite
 * codes, either by copying another snapshot or by decoding a "#A" frame. The static comparisons
 * check two snapshots for change one group at a time.
 */
package com.lorrinor.bluguardcloud9.core;

public class AlarmStatus
{
    public PartitionStatus partition1Status = new PartitionStatus();
    /**
     * Index 0 is zone 1; partition 2 has a single zone, so together they cover nine zones.
     */
    public ZoneStatus[] partition1ZoneStatus = new ZoneStatus[8];
    public ZoneStatus[] partition2ZoneStatus = new ZoneStatus[1];
    public SystemDiagnostic systemDiagnostic;
    public HAStatus[] lightsStatus; // 8 relays, 0 - 7

    public AlarmStatus()
    {
        for(int i = 0; i < partition1ZoneStatus.length; i++)
        {
            partition1ZoneStatus[i] = new ZoneStatus();
        }

        partition2ZoneStatus[0] = new ZoneStatus();

        systemDiagnostic = new SystemDiagnostic();
        lightsStatus = new HAStatus[8];

        for(int i = 0; i < lightsStatus.length; i++)
        {
            lightsStatus[i] = new HAStatus();
        }
    }

    /**
     * Builds fresh holders through this() and copies only the int codes, so later changes to
     * either snapshot do not reach the other.
     */
    public AlarmStatus(AlarmStatus a)
    {
        this();
        partition1Status.status = a.partition1Status.status;

        for(int i = 0; i < partition1ZoneStatus.length; i++)
        {
            partition1ZoneStatus[i].status = a.partition1ZoneStatus[i].status;
        }

        partition2ZoneStatus[0].status = a.partition2ZoneStatus[0].status;

        systemDiagnostic.acStatus.status = a.systemDiagnostic.acStatus.status;
        systemDiagnostic.battery.status = a.systemDiagnostic.battery.status;
        systemDiagnostic.cmsReporting.status = a.systemDiagnostic.cmsReporting.status;
        systemDiagnostic.siren.status = a.systemDiagnostic.siren.status;
        systemDiagnostic.telLineConnection.status = a.systemDiagnostic.telLineConnection.status;
        systemDiagnostic.timer.status = a.systemDiagnostic.timer.status;
        systemDiagnostic.userReporting.status = a.systemDiagnostic.userReporting.status;

        for(int i = 0; i < lightsStatus.length; i++)
        {
            lightsStatus[i].status = a.lightsStatus[i].status;
        }
    }

    /**
     * statusRes is the whole frame, header included, and must hold at least 20 bytes for "#A"; any
     * other command leaves every code at 0. Example: byte 17 = 0x31 gives arming code 1, and byte
     * 18 = 0x45 sets AC, siren and telephone line to 1 and the other four flags to 0.
     */
    public AlarmStatus(byte[] statusRes, String command)
    {
        this();

        if (command.equals("#A"))
        {
            // State of zones 1 to 8, low nibble of bytes 8 to 15
            for(int i = 1; i < 9; i++)
            {
                partition1ZoneStatus[i-1].status = statusRes[7 + i] & 0x0f;
            }

            partition2ZoneStatus[0].status = statusRes[16] & 0x0f;

            // Armed status, sent as an ASCII digit
            partition1Status.status = statusRes[17] - 0x30;

            byte systemStatus = statusRes[18]; // byte 18, bit 0-6, system status
            systemDiagnostic.acStatus.status = systemStatus & 0x01;  // system status bit 0, AC
            systemDiagnostic.timer.status = (systemStatus >> 1) & 0x01;  // system status bit 1, timer
            systemDiagnostic.siren.status = (systemStatus >> 2) & 0x01;  // system status bit 2, siren
            systemDiagnostic.battery.status = (systemStatus >> 3) & 0x01;  // system status bit 3, battery
            systemDiagnostic.cmsReporting.status = (systemStatus >> 4) & 0x01;  // system status bit 4, CMS reporting
            systemDiagnostic.userReporting.status = (systemStatus >> 5) & 0x01;  // system status bit 5, User reporting
            systemDiagnostic.telLineConnection.status = (systemStatus >> 6) & 0x01;  // system status bit 6, Tel Line connection

            // Light status
            byte haStatus = statusRes[19]; // byte 19, bit 0-7 ha status
            // haStatus is a signed byte, so bit 7 set makes it negative; the shift sign-extends
            // only above bit 7, and masking with 0x01 still reads bits 0 to 7 correctly.
            for(int i = 0; i < 8; i++)
            {
                lightsStatus[i].status = (haStatus >> i) & 0x01;  // bit i, light i
            }
        }
    }

    public AlarmStatus(BluguardMessage bm, String command)
    {
        this(bm.parameter, command);
    }

    public static boolean isHAEqual(AlarmStatus a1, AlarmStatus a2)
    {
        for(int i = 0; i < 8; i++)
        {
            if(a1.lightsStatus[i].status != a2.lightsStatus[i].status)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the nine zone codes: the eight of partition 1, then the single zone of partition 2
     * at i = 8. Arming state, diagnostics and lights are not part of this check.
     */
    public static boolean isStatusEqual(AlarmStatus a1, AlarmStatus a2)
    {
        for(int i = 0; i < 9; i++)
        {
            if(i < 8)
            {
                if(a1.partition1ZoneStatus[i].status != a2.partition1ZoneStatus[i].status)
                {
                    return false;
                }
            }
            else if( i == 8)
            {
                if(a1.partition2ZoneStatus[i-8].status != a2.partition2ZoneStatus[i-8].status)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only the arming code is compared.
     */
    public static boolean isPartitionStatusEqual(AlarmStatus a1, AlarmStatus a2)
    {
        if(a1.partition1Status.status != a2.partition1Status.status)
        {
            return false;
        }

        return true;
    }
}
