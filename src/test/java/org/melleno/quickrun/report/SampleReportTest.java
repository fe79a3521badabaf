/*
 * Tests the CSV sample store and the asynchronous sample sink. The store test appends rows whose
 * set of columns grows and checks the whole file, quoting included. The sink test sends ten rows,
 * then checks that close and join deliver all of them, run the closer once and refuse later rows.
 */
package org.melleno.quickrun.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleReportTest {

    private static final Instant AT = Instant.parse("2026-01-02T03:04:05.678Z");

    @Test
    void laterRowWithANewColumnRewritesTheFileUnderTheWiderHeader(@TempDir Path dir) throws Exception {
        // The out directory does not exist yet, so the store is expected to create it.
        File file = dir.resolve("out/samples.csv").toFile();
        SimpleCSVSampleStore store = new SimpleCSVSampleStore(file);
        Map<String, String> coords = new LinkedHashMap<>();
        coords.put("phase", "one");
        // A duration of 1,500,000 is expected to print as 0.001500, nanoseconds written as seconds
        // to six places.
        ExecSample one = new ExecSample(coords, AT, 1_500_000, ExecSample.TASK_OK);
        store.append(one);
        // The note column first appears here, yet the expected header already lists it, so the
        // earlier row was rewritten with an empty note cell.
        store.append(one.with("note", "a, \"b\""));
        // This value gets quoted while its backslash is kept as is.
        store.append(one.with("phase", "c:\\"));
        ExecSample skipped = one.with("phase", "two").with("worker", "w-1");
        // Marking the row skipped gives it status SKIP and an empty duration.
        skipped.taskSkipped(AT);
        store.append(skipped);
        store.close();

        // Column order is the first row's keys, then TIMESTAMP, DURATION and STATUS, then new keys
        // in order of first use; the timestamp is quoted, with an underscore between date and
        // time.
        assertEquals(List.of(
                "phase,TIMESTAMP,DURATION,STATUS,note,worker",
                "one,\"2026-01-02_03:04:05.678\",0.001500,OK,,",
                "one,\"2026-01-02_03:04:05.678\",0.001500,OK,\"a, \"\"b\"\"\",",
                "\"c:\\\",\"2026-01-02_03:04:05.678\",0.001500,OK,,",
                "two,\"2026-01-02_03:04:05.678\",,SKIP,,w-1"),
                Files.readAllLines(file.toPath()));
    }

    @Test
    void asyncSinkHandsRowsOnAndRunsItsCloserOnceClosed() throws Exception {
        List<SampleRow> received = new ArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        AsyncSampleSink sink = new AsyncSampleSink(received::add, closed::countDown, 4);
        ExecSample row = new ExecSample();
        for(int i = 0; i != 10; ++i) {
            sink.accept(row);
        }
        sink.close();
        // join returns only after all ten rows have been handed on and the closer has run.
        sink.join();
        assertEquals(0, closed.getCount());
        assertEquals(10, received.size());
        assertThrows(IllegalArgumentException.class, () -> sink.accept(row));
    }
}
