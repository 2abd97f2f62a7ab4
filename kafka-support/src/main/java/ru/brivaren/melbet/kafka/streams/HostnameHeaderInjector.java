/*
 * Header injector that stamps each record with this machine's host name. The name is resolved
 * once, when the class loads, and the same bytes are reused for every record. If resolution fails,
 * the value is the literal "undefined".
 */
package ru.brivaren.melbet.kafka.streams;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HostnameHeaderInjector extends HeaderInjector {

    /**
     * A host-name change after class loading is not picked up.
     */
    private static final byte[] HOSTNAME = getHostName().getBytes();

    public HostnameHeaderInjector(String key) {
        super(key, () -> HOSTNAME);
    }

    private static String getHostName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            log.info("hostName: {}", hostName);
            return hostName;
        } catch (UnknownHostException e) {
            log.warn("Cannot get hostname", e);
            return "undefined";
        }
    }

}
