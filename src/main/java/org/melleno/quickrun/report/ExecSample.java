/*
 * Models one task outcome as a report row: optional coordinate columns, then timestamp, duration
 * and status. A caller builds a prototype with coordinates, clone copies it, and a TaskWatch
 * callback fills in the outcome. writeTo then emits the coordinates in order, followed by
 * TIMESTAMP, DURATION and STATUS. with returns a new sample and leaves the receiver unchanged.
 */
package org.melleno.quickrun.report;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.melleno.quickrun.exec.TaskWatch;

public class ExecSample implements SampleRow, TaskWatch {

    private static final DateTimeFormatter TIMESTAMP;

    static {
        // Formats instants in UTC to the millisecond, whatever the default locale and zone.
        TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss.SSS").withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);
    }

    public static final String COL_TIMESTAMP = "TIMESTAMP";
    public static final String COL_STATUS = "STATUS";
    public static final String COL_DURATION = "DURATION";

    public static final String TASK_OK = "OK";
    public static final String TASK_ERROR = "ERROR";
    public static final String TASK_SKIP = "SKIP";


    /**
     * Runs parallel to values, so header[i] names values[i]; neither array is written after
     * construction, which lets clone share them.
     */
    private final String[] header;
    private final String[] values;
    private Instant timestamp;
    private long durationNS;
    private String status;

    public ExecSample() {
        this(new String[0], new String[0], Instant.now(), 0, "");
    }

    private ExecSample(String[] header, String[] values, Instant timestamp, long durationNS, String status) {
        this.header = header;
        this.values = values;
        this.timestamp = timestamp;
        this.durationNS = durationNS;
        this.status = status;
    }

    public ExecSample(Map<String, String> coords, Instant timestamp, long durationNS, String status) {
        // Column order follows the iteration order of coords.keySet(), so an ordered map gives a
        // stable layout.
        this.header = coords.keySet().toArray(new String[0]);
        values = new String[this.header.length];
        for (int i = 0; i != this.header.length; ++i) {
            values[i] = coords.get(header[i]);
        }
        this.timestamp = timestamp;
        this.durationNS = durationNS;
        this.status = status;
    }

    public ExecSample clone() {
        return new ExecSample(header, values, timestamp, durationNS, status);
    }

    @Override
    public void taskCompleted(Instant timestamp, long durationNS) {
        this.timestamp = timestamp;
        this.durationNS = durationNS;
        this.status = TASK_OK;
    }

    @Override
    public void taskFailed(Instant timestamp, long durationNS) {
        this.timestamp = timestamp;
        this.durationNS = durationNS;
        this.status = TASK_ERROR;
    }

    @Override
    public void taskSkipped(Instant timestamp) {
        this.timestamp = timestamp;
        // A zero duration makes writeTo leave the DURATION cell empty.
        this.durationNS = 0;
        this.status = TASK_SKIP;
    }

    /**
     * Rebuilds the columns in order: an existing key keeps its position with the new value, a new
     * key goes last, and a null val removes the key.
     */
    public ExecSample with(String key, String val) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i != header.length; ++i) {
            map.put(header[i], values[i]);
        }
        if (val == null) {
            map.remove(key);
        }
        else {
            map.put(key, val);
        }
        return new ExecSample(map, timestamp, durationNS, status);
    }

    @Override
    public void writeTo(KVSink sink) {
        for(int i = 0; i != header.length; ++i) {
            sink.append(header[i], values[i]);
        }
        sink.append(COL_TIMESTAMP, TIMESTAMP.format(timestamp));

        // Converts nanoseconds to seconds with six decimals, e.g. 1,500,000 ns gives "0.001500".
        String dur = durationNS == 0 ? "" : String.format(Locale.ROOT, "%.6f", ((double)durationNS) / TimeUnit.SECONDS.toNanos(1));
        sink.append(COL_DURATION, dur);

        sink.append(COL_STATUS, status);
    }
}
