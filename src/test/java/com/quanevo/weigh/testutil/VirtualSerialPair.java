/*
 * Wraps a socat process that links two raw pseudo-terminals. One sits under /dev with a
 * per-instance name for the code under test, and the other sits at a temporary feed path that the
 * test writes to. start and stop create and tear down the pair, so a test can simulate unplugging
 * a scale; close calls stop.
 */
package com.quanevo.weigh.testutil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 测试用虚拟串口对：socat 建两个相连的伪终端，程序一端链接为 /dev/ttyWeighTestN（串口列表可见），
 * 测试从另一端写入字节，stop() 相当于拔掉地磅，start() 相当于重新接上。
 */
public final class VirtualSerialPair implements AutoCloseable {

    private static int counter = 0;

    /**
     * The process id plus a static counter keeps names unique across JVMs and across instances in
     * one JVM.
     */
    private final String portName = "ttyWeighTest" + ProcessHandle.current().pid() + "x" + (++counter);
    private final Path feed;
    private Process socat;
    private OutputStream out;

    public VirtualSerialPair() throws Exception {
        feed = Files.createTempDirectory("weigh-scale").resolve("feed");
        start();
    }

    public void start() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + portName,
                "pty,raw,echo=0,link=" + feed).inheritIO().start();
        // socat creates the links asynchronously, so the feed is opened only once both exist.
        TestSupport.waitUntil("socat 建好串口对",
                () -> Files.exists(feed) && Files.exists(Path.of("/dev", portName)));
        out = new FileOutputStream(feed.toFile());
    }

    public String portName() {
        return portName;
    }

    public void write(String text) {
        try {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() throws Exception {
        out.close();
        socat.destroy();
        socat.waitFor();
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
