package com.lorrinor.bluguardcloud9.core;

/**
 * Holds a raw reply; id and command are the ASCII chars at bytes 1-2 and 3-4, so a message needs
 * at least 5 bytes.
 */
public class BluguardMessage
{
    public String id;
    public String command;
    public byte[] parameter;

    public BluguardMessage()
    {
        
    }
    /**
     * A null element in msg throws on unboxing.
     */
    public BluguardMessage(Byte[] msg)
    {
        byte[] bybody = new byte[msg.length];

        for(int i = 0; i < msg.length; i ++)
        {
            bybody[i] = msg[i].byteValue();
        }

        this.id = "" + (char)bybody[1] + (char)bybody[2];
        this.command = "" + (char) bybody[3] + (char) bybody[4];
        // The whole message is kept, header included, not just the bytes after the command.
        this.parameter = bybody;
    }
    public BluguardMessage(byte[] digitRes)
    {
        this.id = "" + (char)digitRes[1] + (char)digitRes[2];
        this.command = "" + (char) digitRes[3] + (char) digitRes[4];
        this.parameter = digitRes;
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

    /**
     * Equality rests on the raw bytes only; hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof BluguardMessage))
        {
            return false;
        }
        BluguardMessage other = (BluguardMessage)obj;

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
