# Stand-in for the hosts of the IR-controller SDK com.tellelia.sdk: its cloud server (TCP
# 127.0.0.1:28899, read by ServerRequest and LearnRequest) and the IR controller on the LAN (UDP
# 127.0.0.1:18899 for command frames, UDP 127.0.0.1:48899 for "HF-A11ASSISTHREAD" discovery).
# State is kept in memory.
import base64
import hashlib
import json
import socket
import socketserver
import struct
import threading
import time

HOST = "127.0.0.1"
MAC = "ACCF23A1B2C3"  # the controller's MAC, also its controller ID
TEMPERATURE, HUMIDITY = 25, 60  # what the controller's sensor reads

# Same table as CRCTable in CRC16.java (CRC-16, polynomial 0x1021).
CRC_TABLE = []
for _i in range(256):
    _c = _i << 8
    for _ in range(8):
        _c = (_c << 1) ^ 0x1021 if _c & 0x8000 else _c << 1
    CRC_TABLE.append(_c & 0xFFFF)


def crc(data):
    r = 0
    for b in data:
        r = ((r << 8) ^ CRC_TABLE[(b ^ (r >> 8)) & 255]) & 0xFFFF
    return struct.pack("<H", r)


def frame(ctrl, ext, cmd, body=b""):
    """AA AA, 2-byte little-endian length (content + 4), content, CRC of length and content."""
    data = bytes.fromhex(ctrl) + bytes([ext & 255]) + cmd + body
    data = struct.pack("<H", len(data) + 4) + data
    return b"\xaa\xaa" + data + crc(data)


def parse(data):
    """A whole frame -> (controller ID, ext ID, command hex, body) or None if it is not valid."""
    if len(data) < 15 or data[:2] != b"\xaa\xaa":
        return None
    n = struct.unpack("<H", data[2:4])[0]
    if len(data) < n + 2 or crc(data[2:n]) != data[n:n + 2]:
        return None
    return data[4:10].hex().upper(), data[10], data[11:13].hex().upper(), data[13:n]


BRANDS = {  # device type -> (BrandName, BrandCode, code groups)
    1: [("Sony", "SONY", 3), ("Samsung", "SAMSUNG", 4), ("LG", "LG", 2)],
    2: [("Humax", "HUMAX", 2), ("Technisat", "TECHNISAT", 1)],
    3: [("Daikin", "DAIKIN", 3), ("Mitsubishi", "MITSUBISHI", 2)],
}

lock = threading.Lock()
controllers = {MAC}  # controller IDs the controller answers to (registerController adds more)
devices = {}         # controller ID -> {DeviceId: device}
exts = {}            # controller ID -> [ext IDs]
last_ir = {}         # (controller ID, ext ID, device type) -> last IR/RF it sent
received = {}        # command hex ("0700", "0D00", ...) -> last frame the controller received
_ids = [0]


def ir_code(*parts):
    return base64.b64encode(hashlib.md5(repr(parts).encode()).digest()).decode()


def fields(body):
    """The request's Body ({} for a frame without one); a body that is not JSON raises."""
    return json.loads(body)["Body"] if body else {}


def answer(ctrl, ext, cmd, body):
    """The replies (one, or two for learning) to a request to the cloud server."""
    b = fields(body.decode("utf-8", "replace"))
    devs = devices.setdefault(ctrl, {})
    ok = {"ResultCode": 0}
    if cmd == "010F":  # controller status
        return [dict(ok, Body=[{"ControllerID": c["ControllerID"],
                                "Status": int(c["ControllerID"].upper() in controllers)} for c in b])]
    if cmd == "040F":  # a device's last status: the last key the controller sent for it
        st = {"DeviceType": b.get("DeviceType"), "DeviceIndex": b.get("DeviceIndex")}
        st.update(last_ir.get((ctrl, ext, b.get("DeviceType")), {}))
        return [dict(ok, Body=st)]
    if cmd == "110F":  # add (or save) a device
        d = devs.get(b.get("DeviceId"))
        if d is None:
            _ids[0] += 1
            used = {x["DeviceIndex"] for x in devs.values()}
            d = {"DeviceId": "D%04d" % _ids[0] if b.get("DeviceId") in (None, "{NEW_DEVICE}")
                 else b["DeviceId"], "DeviceIndex": min(set(range(1, len(used) + 2)) - used)}
        d.update(controlId=ctrl, ExtId=ext, DeviceTypeId=b.get("Type"), BrandCode=b.get("BrandCode"),
                 DeviceName=b.get("Name"), IRCodeIndex=b.get("IRCodeIndex"),
                 LastEditDT=int(time.time() * 1000))
        devs[d["DeviceId"]] = d
        return [dict(ok, Body=d)]
    if cmd == "050F":  # delete a device
        if devs.pop(b.get("DeviceId"), None) is None:
            return [{"ResultCode": 1, "Msg": "no such device"}]
        return [dict(ok, DeviceId=b["DeviceId"])]
    if cmd == "130F":  # device list: the devices edited after LatestIRCodeDT
        return [dict(ok, Body=sorted((d for d in devs.values() if d["LastEditDT"] > b.get("LatestIRCodeDT", 0)),
                                     key=lambda d: d["DeviceIndex"]))]
    if cmd == "230F":  # brands by device type
        return [dict(ok, Body=[{"BrandName": n, "BrandCode": c, "LOGO": "logo/%s.png" % c.lower()}
                               for n, c, _ in BRANDS.get(b.get("Type"), [])])]
    if cmd == "090F":  # match: the code of one key in one code group of a brand
        groups = {c: g for n, c, g in BRANDS.get(b.get("Type"), [])}.get(b.get("BrandCode"), 0)
        if not 0 <= b.get("IRCodeIndex", -1) < groups:
            return [{"ResultCode": 1, "Msg": "no such code group"}]
        return [dict(ok, Body={k: b.get(k) for k in ("DeviceId", "BrandCode", "IRCodeIndex", "KeyIndex")},
                     IRCode=ir_code(b["BrandCode"], b["IRCodeIndex"], b.get("KeyIndex")))]
    if cmd in ("100F", "260F"):  # learn IR / RF: "press the key" now, the learned code later
        key = {"DeviceId": b.get("DeviceId"), "KeyIndex": b.get("KeyIndex")}
        if cmd == "260F":
            key["CodeType"] = b.get("CodeType")
        return [dict(ok, Step=1, Msg="learning", **key),
                dict(ok, Step=2, IRCode=ir_code(ctrl, b.get("DeviceId"), b.get("KeyIndex")), **key)]
    if cmd in ("120F", "280F"):  # send IR / RF through the cloud
        d = devs.get(b.get("DeviceId"))
        if d is None:
            return [{"ResultCode": 1, "Msg": "no such device"}]
        last_ir[(ctrl, d["ExtId"], d["DeviceTypeId"])] = {"KeyIndex": b.get("KeyIndex"), "Via": "Net"}
        return [dict(ok, DeviceId=d["DeviceId"], KeyIndex=b.get("KeyIndex"))]
    if cmd == "060F":  # ext list
        return [dict(ok, Body=[{"ExtId": e} for e in exts.get(ctrl, [])])]
    if cmd == "080F":  # add an ext
        e = exts.setdefault(ctrl, [])
        e.append(max(e, default=0) + 1)
        return [dict(ok, ExtId=e[-1])]
    if cmd == "070F":  # delete an ext
        if ext not in exts.get(ctrl, []):
            return [{"ResultCode": 1, "Msg": "no such ext"}]
        exts[ctrl].remove(ext)
        return [dict(ok, ExtId=ext)]
    if cmd == "150F":  # temperature and humidity through the cloud
        if ctrl not in controllers:
            return [{"ResultCode": 1, "Msg": "controller offline"}]
        return [dict(ok, Body={"ExtId": ext, "Temperature": TEMPERATURE, "Humidity": HUMIDITY})]
    return [{"ResultCode": 1, "Msg": "unknown command"}]


class CloudHandler(socketserver.BaseRequestHandler):
    def handle(self):  # one request frame per connection, as ServerRequest and LearnRequest send them
        f = self.request.makefile("rb")
        prev = b""
        while True:
            c = f.read(1)
            if not c:
                return
            if prev + c == b"\xaa\xaa":
                break
            prev = c
        head = f.read(2)
        n = struct.unpack("<H", head)[0]
        req = parse(b"\xaa\xaa" + head + f.read(n - 2))
        with lock:
            try:
                replies = answer(*req) if req else [{"ResultCode": 1, "Msg": "bad CRC"}]
            except Exception:  # a request it cannot read gets an answer too
                replies = [{"ResultCode": 1, "Msg": "bad request"}]
        try:
            for r in replies:  # back to back, as TCP may deliver them
                data = json.dumps(r).encode()
                self.request.sendall(b"\xaa\xaa" + struct.pack("<I", len(data) + 4) + data)
        except OSError:
            pass  # NetSendIR/NetSendRF without a wanted reply close at once


def controller_loop(sock):
    while True:
        data, addr = sock.recvfrom(65535)
        req = parse(data)
        if not req:
            continue
        ctrl, ext, cmd, body = req
        with lock:
            received[cmd] = data
            if cmd == "0100":  # registerController: answer when the MAC is ours
                if body.hex().upper() != MAC:
                    continue
                controllers.add(ctrl)
                reply = bytes.fromhex(MAC)
            elif cmd in ("0700", "1200") and len(body) >= 3:  # send IR / RF: type, key index, code
                key = struct.unpack("<H", body[1:3])[0] if cmd == "0700" else body[1]
                last_ir[(ctrl, ext, body[0])] = {"KeyIndex": key, "Code": body[3:].hex().upper(),
                                                 "Via": "UDP"}
                reply = b"\x00"
            elif cmd == "0D00":  # CS15: temperature and humidity at bytes 13 and 14
                reply = bytes([TEMPERATURE & 255, HUMIDITY])
            else:
                reply = b""
        sock.sendto(frame(ctrl, ext, bytes.fromhex(cmd), reply), addr)


def discovery_loop(sock):
    while True:
        data, addr = sock.recvfrom(1024)
        if data == b"HF-A11ASSISTHREAD":
            sock.sendto(("%s,%s," % (HOST, MAC)).encode(), addr)


_started = []


def start():
    if _started:
        return
    _started.append(1)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    cloud = socketserver.ThreadingTCPServer((HOST, 28899), CloudHandler)
    threading.Thread(target=cloud.serve_forever, daemon=True).start()
    for port, loop in ((18899, controller_loop), (48899, discovery_loop)):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind((HOST, port))
        threading.Thread(target=loop, args=(s,), daemon=True).start()


if __name__ == "__main__":
    start()
    threading.Event().wait()
