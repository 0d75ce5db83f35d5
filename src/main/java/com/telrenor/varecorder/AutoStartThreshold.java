/*
 * Holds one public flag, which starts as false.
 */
package com.telrenor.varecorder;

public class AutoStartThreshold {
    public boolean startAutoThreshold = false;
}
