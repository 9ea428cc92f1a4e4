/*
 * Stands in for NeuroSky's SDK (com.neurosky.connection) in this build, which no registry here
 * serves: only the members that LinkManager calls.
 */
package com.neurosky.connection;

public class EEGPower {

    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
}
