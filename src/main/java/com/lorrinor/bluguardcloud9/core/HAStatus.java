/*
 * Holds one relay code; toString uses it as the index into STATUSES, so 0 prints "Off" and 1
 * prints "On".
 */
package com.lorrinor.bluguardcloud9.core;

public class HAStatus
{
    public int status;
    public final String[] STATUSES = new String[]
    {
            "Off", "On"
    };

    public HAStatus()
    {
        status = 0;
    }

    public HAStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return STATUSES[status];
    }
}
