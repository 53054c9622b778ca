/*
 * Holds one zone code; toString indexes STATUSES, giving 0 "Close", 1 "Open", 2 "Alarm" and 3
 * "Bypassed". AlarmStatus fills it from the low nibble of a frame byte.
 */
package com.lorrinor.bluguardcloud9.core;

public class ZoneStatus
{
    public int status;
    public final String[] STATUSES = new String[]
            {
                    "Close", "Open", "Alarm", "Bypassed"
            };

    public ZoneStatus()
    {
        status = 0;
    }

    public ZoneStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return STATUSES[status];
    }
}
