#!/usr/bin/env bash
# 地磅替身（stand-in for the weighing scale, a device）：用 socat 建一对虚拟串口，
# 程序一端链接为 /dev/ttyScale0（可用 SCALE_PORT 改），程序的串口列表里显示为 ttyScale0；
# 另一端依次写入命令行给出的每帧数据，帧前加分隔符 0x02，每 0.5 秒一帧，循环直到停止。
# 用法：stubs/scale.sh '=05.21=' '=00.03='
set -eu
if [ "${1:-}" = "--feed" ]; then
    mapfile -t frames <<< "$SCALE_FRAMES"
    while true; do
        for f in "${frames[@]}"; do
            printf '\002%s' "$f"
            sleep 0.5
        done
    done
fi
[ $# -gt 0 ] || { echo "用法: $0 帧1 [帧2 ...]" >&2; exit 2; }
SCALE_FRAMES=$(printf '%s\n' "$@")
export SCALE_FRAMES
exec socat pty,raw,echo=0,link="${SCALE_PORT:-/dev/ttyScale0}" EXEC:"$0 --feed"
