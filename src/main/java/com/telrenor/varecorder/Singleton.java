package com.telrenor.varecorder;

/**
 * Singleton class.
 */
public class Singleton
{

    private static Singleton single_instance = null;


    public static boolean isRecordingRecFragment;
    public static long timerBaseRecFragment;

    public static boolean validFramentData;
    public static boolean isAutoThresholdDone;

    // private constructor restricted to this class itself
    private Singleton()
    {
        isRecordingRecFragment = false;
        timerBaseRecFragment = 0;
        validFramentData = false;
        // Auto-threshold starts out marked as done.
        isAutoThresholdDone = true;
    }

    // static method to create instance of Singleton class
    public static Singleton getInstance()
    {
        if (single_instance == null)
            single_instance = new Singleton();

        return single_instance;
    }
}
