#!/usr/bin/env python3
"""Stand-in for the serial controller device (knobs, switches, patch jacks, LEDs), which no machine here
has. It makes a pseudo-terminal, links it as /dev/ttyUSB99 (or the path given as its one argument; /dev
needs root), and speaks the device's side of the wire: like a board that restarts when its port opens,
it says nothing until the program opens the port, and then, until it reads `P`, it sends a 4-byte
handshake message beginning with `d` about every half second. Then each line on standard input, up to
four numbers 0..255, is written to the port as raw bytes (`0 0 3 255`, `1 2 1 0`, `2 0 3 1`). Every
message the program writes is printed as a line of decimal numbers: `1 <led> <brightness>`, a single `0`,
or `80` for the `P`. Start it before the program, which scans the ports once; Ctrl-C ends it."""
import os, pty, select, signal, sys, threading, time, tty

path = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB99"
master, slave = pty.openpty()
tty.setraw(slave)
try:
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
except PermissionError:
    sys.exit(f"cannot link {path}: run as root, or give another path")
os.close(slave)  # from now on the port is open only while the program has it open
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
ready = threading.Event()


def feed():
    ready.wait()
    for line in sys.stdin:
        os.write(master, bytes(int(v) for v in line.split()[:4]))


threading.Thread(target=feed, daemon=True).start()
print(f"device on {path}, waiting for the handshake", flush=True)
try:
    received, last_hello, opened = b"", 0.0, False
    while True:
        if opened and not ready.is_set() and time.time() - last_hello >= 0.5:
            os.write(master, b"d\0\0\0")
            last_hello = time.time()
        try:
            if select.select([master], [], [], 0.1)[0]:
                received += os.read(master, 256)
            if not opened:  # just opened: the first message comes half a second later
                opened, last_hello = True, time.time()
        except OSError:  # EIO: the program does not have the port open
            opened = False
            time.sleep(0.1)
        while received:
            size = 3 if received[0] == 1 else 1  # an LED write, or a single byte
            if len(received) < size:
                break
            message, received = received[:size], received[size:]
            print(" ".join(str(b) for b in message), flush=True)
            if message == b"P" and not ready.is_set():
                time.sleep(1)  # the program clears its input right after answering
                ready.set()
                print("handshake done, ready", flush=True)
except KeyboardInterrupt:
    pass
finally:
    os.remove(path)
