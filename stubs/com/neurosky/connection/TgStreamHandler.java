/*
 * Stands in for NeuroSky's SDK (com.neurosky.connection) in this build, which no registry here
 * serves: only the members that LinkManager calls.
 */
package com.neurosky.connection;

public interface TgStreamHandler {

    void onStatesChanged(int connectionStates);

    void onRecordFail(int errCode);

    void onChecksumFail(byte[] data, int badPacketCount, int goodPacketCount);

    void onDataReceived(int dataType, int data, Object obj);
}
