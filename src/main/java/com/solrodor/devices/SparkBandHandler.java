/*
 * The common callback through which SparkBand.receive passes a decoded id code and payload to the
 * handler for that header.
 */
package com.solrodor.devices;

public interface SparkBandHandler {

    void handle(SparkBand device, byte idCode, byte[] payload);

}
