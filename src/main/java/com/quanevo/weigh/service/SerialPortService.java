/*
 * Reads a serial-port scale and publishes what it receives through four dispatchers: parsed
 * weights, error text, connection state and raw bytes. open or openRawMode stores the settings and
 * calls openPortInternal, which opens and configures the port and starts readLoop on a single
 * daemon read thread. In framed mode readLoop gathers bytes in a shared buffer up to the delimiter
 * and hands each frame to processFrame for parsing; in raw mode it forwards each chunk as read. A
 * read failure goes to handleDisconnect, which schedules one reopen with the stored settings,
 * while close sets userClosed so no reopen follows.
 */
package com.quanevo.weigh.service;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.quanevo.weigh.exception.ParseException;
import com.quanevo.weigh.model.WeighData;
import com.quanevo.weigh.util.AppConstants;
import com.quanevo.weigh.util.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPortService implements ISerialPortService {

    private static final Logger log = LoggerFactory.getLogger(SerialPortService.class);

    private SerialPort serialPort;
    /**
     * Having one thread means a newly submitted read loop can only start after the previous loop
     * has returned.
     */
    private final ExecutorService readExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "serial-read");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "serial-reconnect");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> reconnectTask;

    private volatile boolean running = false;
    /**
     * Tells a user close from a lost device: while true, handleDisconnect does nothing and a
     * scheduled reopen skips its work.
     */
    private volatile boolean userClosed = false;
    private Future<?> readTask;

    private final EventDispatcher<WeighData> dataDispatcher = new EventDispatcher<>();
    private final EventDispatcher<String> errorDispatcher = new EventDispatcher<>();
    private final EventDispatcher<Boolean> connectionDispatcher = new EventDispatcher<>();
    private final EventDispatcher<byte[]> rawDispatcher = new EventDispatcher<>();

    private final ParseService parseService = new ParseService();
    /**
     * Holds the frame in progress and persists across reads, so a frame split over two chunks is
     * joined.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private String portName;
    private int baudRate;
    private byte delimiter;
    private String parseCode;
    private boolean rawMode = false;

    @Override
    public List<String> getAvailablePorts() {
        return Stream.of(SerialPort.getCommPorts())
                .map(SerialPort::getSystemPortName)
                .toList();
    }

    @Override
    public boolean open(String portName, int baudRate, String delimiterHex, String parseCode) {
        this.portName = portName;
        this.baudRate = baudRate;
        // A delimiter that is not valid hex throws NumberFormatException out of open before any
        // port is touched.
        this.delimiter = parseDelimiter(delimiterHex);
        this.parseCode = parseCode;
        this.rawMode = false;
        this.userClosed = false;
        return openPortInternal();
    }

    @Override
    public boolean openRawMode(String portName, int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.rawMode = true;
        this.userClosed = false;
        return openPortInternal();
    }

    private boolean openPortInternal() {
        // Reopening over a live port first closes it and waits for its read loop, so two loops
        // never read the same device.
        if (serialPort != null && serialPort.isOpen()) {
            closeInternal();
        }

        try {
            serialPort = resolvePort(portName);
        } catch (SerialPortInvalidPortException e) {
            // A port that no longer exists, such as an unplugged scale, counts as a failed open.
            serialPort = null;
        }
        log.debug("jSerialComm native 库路径: {}", System.getProperty("java.library.path"));
        log.debug("打开串口: {}, 当前可用端口: {}", portName, getAvailablePorts());
        boolean opened = serialPort != null && serialPort.openPort(AppConstants.SERIAL_OPEN_TIMEOUT_MS);
        if (!opened) {
            int lastErr = serialPort == null ? -1 : serialPort.getLastErrorCode();
            int lastErrLoc = serialPort == null ? -1 : serialPort.getLastErrorLocation();
            log.error("串口打开失败: {}, errorCode={}, errorLocation={}", portName, lastErr, lastErrLoc);
            errorDispatcher.dispatch("串口打开失败: " + portName + " (错误码: " + lastErr + ")");
            // On this path no reopen is scheduled; the caller gets false and listeners get the
            // error text.
            serialPort = null;
            return false;
        }
        serialPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, AppConstants.SERIAL_READ_TIMEOUT_MS, 0);

        // running must be true before startReading, or the new loop's first check would end it at
        // once.
        running = true;
        connectionDispatcher.dispatch(true);
        log.info("串口已打开: {} @ {}", portName, baudRate);

        startReading();
        return true;
    }

    private void startReading() {
        if (readTask != null && !readTask.isDone()) {
            readTask.cancel(true);
        }
        readTask = readExecutor.submit(this::readLoop);
    }

    private void readLoop() {
        InputStream in = serialPort.getInputStream();
        byte[] chunk = new byte[AppConstants.SERIAL_READ_BUFFER_SIZE];

        while (running && serialPort.isOpen()) {
            try {
                int read = in.read(chunk);
                // -1 means the device went away; it is handled as a read failure below.
                if (read < 0) {
                    throw new IOException("串口已断开");
                }
                // Only zero is left here: nothing arrived within the read timeout, so the loop
                // rechecks its conditions and reads again.
                if (read <= 0) {
                    continue;
                }

                if (rawMode) {
                    byte[] raw = Arrays.copyOf(chunk, read);
                    rawDispatcher.dispatch(raw);
                } else {
                    for (int i = 0; i < read; i++) {
                        // Example with delimiter byte D: chunk bytes A B D D C yield one frame
                        // "AB"; the second D finds an empty buffer and adds nothing, and C stays
                        // buffered for the next chunk.
                        if (chunk[i] == delimiter) {
                            if (buffer.size() > 0) {
                                processFrame(buffer.toByteArray());
                                buffer.reset();
                            }
                        } else {
                            buffer.write(chunk[i]);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure after close has cleared running or closed the port is the expected end
                // of the loop and breaks silently.
                if (running && serialPort.isOpen()) {
                    String msg = e.getMessage();
                    // 读超时是正常情况，不当作断开
                    if (msg != null && (msg.contains("timed out") || msg.contains("timeout"))) {
                        continue;
                    }
                    // handleDisconnect clears running, so after the continue the while check ends
                    // this loop, and the reopen starts a new one.
                    log.error("串口读取异常: {}", e.getMessage());
                    errorDispatcher.dispatch("串口读取异常: " + e.getMessage());
                    handleDisconnect();
                    continue;
                }
                break;
            }
        }
    }

    private void processFrame(byte[] frame) {
        String rawData = new String(frame);
        if (rawData.isBlank()) {
            return;
        }

        if (rawMode) {
            rawDispatcher.dispatch(frame);
            return;
        }

        try {
            // The frame is decoded with the platform default charset; a ParseException drops it,
            // so data listeners only see frames that parsed to a weight.
            Double weight = parseService.parseOrThrow(parseCode, rawData);
            WeighData data = new WeighData(rawData, weight, portName);
            data.setBytecode(frame);
            dataDispatcher.dispatch(data);
        } catch (ParseException e) {
            log.warn("解析失败: {}", e.getMessage());
        }
    }

    private byte parseDelimiter(String hex) {
        if (hex == null || hex.isEmpty()) {
            return 0x02;
        }
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            // Example: "0x0A" parses "0A" to 10; "FF" gives 255, which casts to byte -1, the same
            // signed value a received 0xFF byte has, so the match in readLoop still works.
            return (byte) Integer.parseInt(hex.substring(2), 16);
        }
        return (byte) Integer.parseInt(hex, 16);
    }

    private void handleDisconnect() {
        if (userClosed) return;
        running = false;
        connectionDispatcher.dispatch(false);
        log.warn("串口断开，5秒后尝试重连: {}", portName);

        // Only one reopen stays pending; a later disconnect replaces an earlier one that has not
        // run.
        if (reconnectTask != null && !reconnectTask.isDone()) {
            reconnectTask.cancel(false);
        }
        reconnectTask = reconnectExecutor.schedule(() -> {
            // close takes the same lock, so a close during the reopen waits and then closes it.
            synchronized (this) {
                if (!userClosed) {
                    log.info("尝试重连串口: {}", portName);
                    // Bytes buffered before the loss are dropped so an old partial frame is not
                    // joined to new data.
                    buffer.reset();
                    openPortInternal();
                }
            }
        }, AppConstants.SERIAL_RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Clears running first so the read loop's exception path exits instead of reporting a
     * disconnect. Closing the port ends a blocked read; then it waits up to 2 seconds for the loop
     * to end, so an old loop never runs on after a reopen has set running again.
     */
    private void closeInternal() {
        running = false;
        if (serialPort != null) {
            try {
                serialPort.closePort();
            } catch (Exception ignored) {
            }
            serialPort = null;
        }
        if (readTask != null && !readTask.isDone()) {
            try {
                readTask.get(AppConstants.SERIAL_CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // If the loop outlasts the wait, or the wait is interrupted, the task is cancelled
                // with an interrupt.
                readTask.cancel(true);
            }
        }
        buffer.reset();
    }

    @Override
    public synchronized void close() {
        // Set first so a pending reconnect or a disconnect in progress sees it and stops.
        userClosed = true;
        running = false;
        if (reconnectTask != null && !reconnectTask.isDone()) {
            reconnectTask.cancel(false);
        }
        closeInternal();
        // Listeners get false on every close, even when the port was already closed.
        connectionDispatcher.dispatch(false);
        log.info("串口已关闭: {}", portName);
    }

    @Override
    public void shutdown() {
        close();
        // After this a later open throws when it submits its read task.
        readExecutor.shutdownNow();
        reconnectExecutor.shutdownNow();
    }

    @Override
    public boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    @Override
    public EventDispatcher<WeighData> onData() { return dataDispatcher; }

    @Override
    public EventDispatcher<String> onError() { return errorDispatcher; }

    @Override
    public EventDispatcher<Boolean> onConnection() { return connectionDispatcher; }

    @Override
    public EventDispatcher<byte[]> onRawData() { return rawDispatcher; }

    /**
     * Overridable lookup; a SerialPortInvalidPortException from it is treated by openPortInternal
     * as a failed open.
     */
    protected SerialPort resolvePort(String portName) {
        return SerialPort.getCommPort(portName);
    }
}
