/*
 * Runs UpdateService against a local JDK HttpServer whose status and body each test sets, with a
 * throwaway Preferences node holding the skip and last-check state. The current version is fixed
 * at 1.0.4, so a payload of 1.0.5 is newer and 1.0.4 is not. The request counter shows whether an
 * unforced check actually reached the server.
 */
package com.quanevo.weigh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.exception.UpdateException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateServiceTest {

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * These fields are volatile because the handler reads them on the server's thread while tests
     * write them on their own thread.
     */
    private volatile int status = 200;
    private volatile String body;
    private Preferences prefs;
    private UpdateService updateService;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/versioninfo", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // A random node name keeps each test's skipped version and last-check time apart from
        // other runs; removeNode drops the node afterwards.
        prefs = Preferences.userRoot().node("weigh-test-" + UUID.randomUUID());
        updateService = new UpdateService(
                "http://localhost:" + server.getAddress().getPort() + "/versioninfo", "1.0.4", prefs);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop(0);
        prefs.removeNode();
    }

    private static String version(String version, String minimum) {
        // The extra key checks that unknown response fields are ignored.
        return "{\"version\":\"" + version + "\",\"minimumVersion\":\"" + minimum + "\",\"releaseDate\":\"2026-12-01\","
                + "\"downloadUrls\":{\"windows\":\"w\",\"mac\":\"m\",\"linux\":\"l\"},\"extra\":true}";
    }

    @Test
    void newerVersionIsOffered() {
        body = version("1.0.5", "1.0.0");
        var info = updateService.checkForUpdate(true).orElseThrow();
        assertEquals("1.0.5", info.getVersion());
        assertEquals(LocalDate.of(2026, 12, 1), info.getReleaseDate());
        // Expects the linux entry, so this assertion holds only where os.name contains neither win
        // nor mac.
        assertEquals("l", info.getDownloadUrlForCurrentOS());

        body = version("1.0.4", "1.0.0");
        assertTrue(updateService.checkForUpdate(true).isEmpty());
    }

    @Test
    void skippedVersionIsOfferedOnlyBelowMinimum() {
        updateService.skipVersion("1.0.5");
        body = version("1.0.5", "1.0.0");
        // The skipped 1.0.5 is hidden while the minimum of 1.0.0 is met. A minimum of 1.0.5
        // exceeds the current 1.0.4, so the update is offered despite the skip.
        assertTrue(updateService.checkForUpdate(true).isEmpty());
        body = version("1.0.5", "1.0.5");
        assertTrue(updateService.checkForUpdate(true).isPresent());
    }

    @Test
    void non200Fails() {
        status = 500;
        body = "";
        assertThrows(UpdateException.class, () -> updateService.checkForUpdate(true));
        // A failed check must not count as done, so a later unforced check still asks the server.
        assertTrue(updateService.shouldCheckUpdate());
    }

    @Test
    void unforcedCheckAsksOnceADay() {
        body = version("1.0.5", "1.0.0");
        assertTrue(updateService.checkForUpdate().isPresent());
        // The second unforced call on the same day returns empty without a request, leaving the
        // counter at 1.
        assertTrue(updateService.checkForUpdate().isEmpty());
        assertEquals(1, requests.get());
    }
}
