/*
 * Holds the partition arming code; toString uses it as an index, so 0 is "Disarmed", 1 "Armed", 2
 * "Emergency" and 3 "Alarms".
 */
package com.lorrinor.bluguardcloud9.core;

public class PartitionStatus
{
    public int status;
    public final String[] STATUSES = new String[]
            {
              "Disarmed", "Armed", "Emergency", "Alarms"
            };

    public PartitionStatus()
    {
        status = 0;
    }

    public PartitionStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return STATUSES[status];
    }
}
