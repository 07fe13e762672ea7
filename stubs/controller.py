#!/usr/bin/env python3
"""Stand-in for the controlling PC tool: connects to the phone's ADB link (the libSSTS00
stand-in, 127.0.0.1:20600 by default), sends one command frame and prints each text the phone
passes back until it has been quiet for --wait seconds.

Frame sent (libSSTS00.c's layout, little-endian):
    int32 type | int32 argNo | int64 time (ms) | int32 len | len bytes data
Texts received: int32 len | len bytes text.

The data is built from FIELD arguments, in order:
    i:N      int32                 s:TEXT   the text's UTF-8 bytes
    sN:TEXT  text zero-padded to N bytes     z:N      N zero bytes

Examples:
    controller.py 14                                   device information request
    controller.py 17 i:0 i:5 s:Phone                   set the UE name
    controller.py 10 i:1 s32:10086                     dial 10086
    controller.py 2 z:8 i:536939521 z:12 i:3           test result: FTP download, 3 times
"""
import argparse
import socket
import struct
import sys
import time


def build_data(fields):
    data = b""
    for field in fields:
        kind, _, value = field.partition(":")
        if kind == "i":
            data += struct.pack("<i", int(value, 0))
        elif kind == "z":
            data += bytes(int(value))
        elif kind == "s":
            data += value.encode("utf-8")
        elif kind.startswith("s") and kind[1:].isdigit():
            data += value.encode("utf-8")[: int(kind[1:])].ljust(int(kind[1:]), b"\0")
        else:
            sys.exit("unknown field: " + field)
    return data


def read_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            return None
        buf += chunk
    return buf


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=20600)
    parser.add_argument("--arg", type=int, default=0, help="the frame's argNo")
    parser.add_argument("--wait", type=float, default=2.0)
    parser.add_argument("type", type=int)
    parser.add_argument("fields", nargs="*")
    args = parser.parse_args()

    data = build_data(args.fields)
    frame = struct.pack("<iiqi", args.type, args.arg, int(time.time() * 1000), len(data)) + data
    with socket.create_connection((args.host, args.port)) as sock:
        sock.sendall(frame)
        sock.settimeout(args.wait)
        try:
            while True:
                head = read_exact(sock, 4)
                if head is None:
                    break
                text = read_exact(sock, struct.unpack("<i", head)[0])
                if text is None:
                    break
                print(text.decode("utf-8", "replace"), flush=True)
        except socket.timeout:
            pass


if __name__ == "__main__":
    main()
