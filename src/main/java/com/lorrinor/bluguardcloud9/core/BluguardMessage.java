/*
 * Wraps one received frame. The characters at bytes 1-2 become the id and bytes 3-4 the command.
 * The full frame, header included, is kept as parameter, so AlarmStatus indexes into it by
 * absolute position.
 */
package com.lorrinor.bluguardcloud9.core;

public class BluguardMessage
{
    public String id;
    public String command;
    public byte[] parameter;

    public BluguardMessage()
    {
        
    }
    /**
     * Unboxes each element first; a null element throws NullPointerException, and a frame shorter
     * than five bytes throws on the header reads.
     */
    public BluguardMessage(Byte[] msg)
    {
        byte[] frame = new byte[msg.length];

        for(int i = 0; i < msg.length; i ++)
        {
            frame[i] = msg[i].byteValue();
        }

        this.id = "" + (char)frame[1] + (char)frame[2];
        this.command = "" + (char) frame[3] + (char) frame[4];
        this.parameter = frame;
    }
    public BluguardMessage(byte[] frame)
    {
        this.id = "" + (char)frame[1] + (char)frame[2];
        this.command = "" + (char) frame[3] + (char) frame[4];
        this.parameter = frame;
    }

    @Override
    public String toString()
    {
        String result = "";
        for(int i = 0; i < this.parameter.length; i++)
        {
            result = result + this.parameter[i] + " ";
        }
        return result.trim();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof BluguardMessage))
        {
            return false;
        }
        BluguardMessage other = (BluguardMessage)obj;

        // Equality looks only at the frame bytes; id and command come from those same bytes.
        if(other.parameter.length != this.parameter.length)
        {
            return false;
        }
        for(int i = 0; i < this.parameter.length; i++)
        {
             if(other.parameter[i] != this.parameter[i])
             {
                 return false;
             }
        }
        return true;
    }
}
