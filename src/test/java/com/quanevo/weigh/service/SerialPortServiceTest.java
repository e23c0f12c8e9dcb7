package com.quanevo.weigh.service;

import static com.quanevo.weigh.testutil.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.model.WeighData;
import com.quanevo.weigh.testutil.VirtualSerialPair;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SerialPortServiceTest {

    @Test
    void framesSplitOnHexDelimiterSkippingEmptyAndBlankFrames() throws Exception {
        for (String delimiter : List.of("0D", "0x0D")) {
            SerialPortService serial = new SerialPortService();
            List<WeighData> frames = new CopyOnWriteArrayList<>();
            serial.onData().addListener(frames::add);
            try (VirtualSerialPair pair = new VirtualSerialPair()) {
                assertTrue(serial.open(pair.portName(), 9600, delimiter, ParseService.getDefaultParseCode()));
                pair.write("\r\r=05.21=\r \t\r=00.03=\r=9");
                waitUntil("两帧", () -> frames.size() == 2);
                assertEquals(List.of("=05.21=", "=00.03="), frames.stream().map(WeighData::getRawData).toList());
                assertEquals(List.of(12.5, 30.0), frames.stream().map(WeighData::getWeight).toList());
            } finally {
                serial.shutdown();
            }
        }
    }

    @Test
    void rawModeWhileWeighingPassesBytesThroughWithoutDisconnect() throws Exception {
        SerialPortService serial = new SerialPortService();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Boolean> states = new CopyOnWriteArrayList<>();
        serial.onRawData().addListener(received::writeBytes);
        serial.onConnection().addListener(states::add);
        CountDownLatch handling = new CountDownLatch(1);
        // 一帧仍在处理时切到原始模式：读循环正忙，切换须等它结束，而不是报断开
        serial.onData().addListener(d -> {
            handling.countDown();
            long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) {
                Thread.onSpinWait();
            }
        });
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            assertTrue(serial.open(pair.portName(), 9600, "0x02", ParseService.getDefaultParseCode()));
            pair.write("\u0002=05.21=\u0002");
            assertTrue(handling.await(15, TimeUnit.SECONDS));
            assertTrue(serial.openRawMode(pair.portName(), 9600));
            pair.write("\u0002=05.21=\u0002");
            waitUntil("原始字节", () -> received.size() == 9);
            assertArrayEquals("\u0002=05.21=\u0002".getBytes(), received.toByteArray());
            assertEquals(List.of(true, true), states);
        } finally {
            serial.shutdown();
        }
    }

    @Test
    void reopensAfterScaleComesBack() throws Exception {
        SerialPortService serial = new SerialPortService();
        List<Boolean> states = new CopyOnWriteArrayList<>();
        List<Double> weights = new CopyOnWriteArrayList<>();
        serial.onConnection().addListener(states::add);
        serial.onData().addListener(d -> weights.add(d.getWeight()));
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            assertTrue(serial.open(pair.portName(), 9600, "0x02", ParseService.getDefaultParseCode()));
            pair.stop();
            waitUntil("断开", () -> states.contains(false));
            pair.start();
            waitUntil("5 秒后重连", () -> states.lastIndexOf(true) > states.indexOf(false));
            pair.write("\u0002=05.21=\u0002");
            waitUntil("重连后收到数据", () -> weights.contains(12.5));
        } finally {
            serial.shutdown();
        }
    }
}
