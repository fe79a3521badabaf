/*
 * Receives one key and its value per call as a row writes itself.
 */
package org.melleno.quickrun.report;

public interface KVSink {

    void append(String key, String value);
}
