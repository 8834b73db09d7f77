/*
 * Reads version.properties from beside this class and logs its name and version in one info line;
 * an IOException while reading is logged as a warning, and the info line is still written.
 */
package com.velrerio.da.socketconnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the component's name and version, as the build writes them into
 * version.properties.
 */
public class VersionInfo {

    private static final Logger logger = LoggerFactory.getLogger(VersionInfo.class);

    public void printVersionInfo() {
        final Properties props = new Properties();
        try (final InputStream in = VersionInfo.class.getResourceAsStream("version.properties")) {
            props.load(in);
        }
        catch (final IOException e) {
            logger.warn("Could not read version.properties.", e);
        }
        // The defaults socketconnector and unknown stand in for keys the file lacks, or for all
        // keys after a failed load.
        logger.info("{} version {}", props.getProperty("name", "socketconnector"), props.getProperty("version", "unknown"));
    }
}
