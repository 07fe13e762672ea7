/*
 * Declares three static native methods from the Leader library; a load failure is swallowed, so it
 * only surfaces as UnsatisfiedLinkError when one of them is called.
 */
package com.ue.port.util;

public class Leader {

    static
    {
        try
        {
            System.loadLibrary("Leader");
        }
        catch (UnsatisfiedLinkError ue)
        {
        }
    }

    public native static int DogSeeDoor(byte[] input,String company,int mod);

    public native static String DogHomeTime(String filename,String company);

    public native static boolean DogBit(String filename,String company,int bit);

}
