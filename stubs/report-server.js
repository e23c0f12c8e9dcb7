// 上报服务器与版本接口替身（stand-in for the vendor's report server and version endpoint）：
// 在 localhost 上接受任意路径的 WebSocket 连接，对每条文本消息打印「路径 文本」；
// 同一端口以 HTTP 在 /versioninfo 提供版本 JSON（默认本目录的 versioninfo.json，可用 VERSION_FILE 改）。
// 用法：cd stubs && npm install && node report-server.js   （端口默认 8765，可用 PORT 改）
const fs = require('fs');
const http = require('http');
const path = require('path');
const { WebSocketServer } = require('ws');

const port = Number(process.env.PORT || 8765);
const versionFile = process.env.VERSION_FILE || path.join(__dirname, 'versioninfo.json');

function serveVersion(req, res) {
    if (req.url !== '/versioninfo') {
        res.writeHead(404);
        res.end();
        return;
    }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(fs.readFileSync(versionFile));
}

const server = http.createServer(serveVersion);
const wss = new WebSocketServer({ noServer: true });

// Java 的 HttpClient 请求带 "Upgrade: h2c"，此类非 WebSocket 升级请求按普通 HTTP 应答
server.on('upgrade', (req, socket, head) => {
    if ((req.headers.upgrade || '').toLowerCase() === 'websocket') {
        wss.handleUpgrade(req, socket, head, (ws) => wss.emit('connection', ws, req));
        return;
    }
    const res = new http.ServerResponse(req);
    res.shouldKeepAlive = false;
    res.assignSocket(socket);
    res.on('finish', () => socket.end());
    serveVersion(req, res);
});

wss.on('connection', (ws, req) => {
    console.log(`已连接 ${req.url}`);
    ws.on('message', (data, isBinary) => {
        if (!isBinary) console.log(`${req.url} ${data}`);
    });
});

server.listen(port, '127.0.0.1', () => console.log(`监听 http://localhost:${port} 与 ws://localhost:${port}`));
