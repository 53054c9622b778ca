/*
 * Holds one diagnostic flag; toString indexes STATUSES with it, so 0 prints "Fail" and 1 prints
 * "OK", and the no-argument constructor starts at 0.
 */
package com.lorrinor.bluguardcloud9.core;

public class SystemStatus
{
    public int status;
    public final String[] STATUSES = new String[]
            {
              "Fail", "OK"
            };

    public SystemStatus()
    {
        status = 0;
    }

    public SystemStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return STATUSES[status];
    }
}
