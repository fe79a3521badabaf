/*
 * A row that reports its columns as key and value pairs to a KVSink.
 */
package org.melleno.quickrun.report;

public interface SampleRow {

    public void writeTo(KVSink sink);
}
