/*
 * Topology test driver whose close never rethrows an error from the base close; it only logs it.
 * On Windows it also deletes and recreates the state directory at /tmp/kafka-streams/ followed by
 * the application id.
 */
package ru.brivaren.melbet.test.kafka;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.TopologyTestDriver;
import org.testcontainers.shaded.org.apache.commons.io.FileUtils;

@Slf4j
public class TopologyTestDriverEx extends TopologyTestDriver implements AutoCloseable {

    private final File workingDir;

    public TopologyTestDriverEx(Topology topology, Properties config) {
        super(topology, config);
        // The path comes only from the application id, so drivers that share an id share this
        // directory.
        workingDir = new File("/tmp/kafka-streams/"
                + config.getProperty(StreamsConfig.APPLICATION_ID_CONFIG));
    }

    @Override
    public void close() {
        // On other systems the driver is closed and no files are touched.
        if (!isWindows()) {
            log.info("UNIX OS MODE - Cleanup state store.");
            safeClose();
            return;
        }
        log.info("WINDOWS OS MODE - Cleanup state store.");
        safeClose();

        try {
            FileUtils.deleteDirectory(workingDir);
            // Recreating the emptied directory lets the next driver with the same application id
            // start from clean state.
            FileUtils.forceMkdir(workingDir);
        } catch (IOException e) {
            log.error("Error while cleaning working directory: " + workingDir, e);
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name")
                .toLowerCase().contains("windows");
    }

    /**
     * Catches Throwable and logs only its message, so a failing close does not stop the directory
     * cleanup that follows.
     */
    private void safeClose() {
        try {
            super.close();
        } catch (Throwable e) {
            log.warn("Error while closing: " + e.getMessage());
        }
    }
}
