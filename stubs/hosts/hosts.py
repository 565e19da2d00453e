# Stand-in for the hosts the app talks to (run: python3 stubs/hosts/hosts.py, as root):
# - its cloud API: HTTP 127.0.0.1:8780, /IoTServer/action/<Name>, JSON as NetworkCommunicate reads it;
# - its gateway on the LAN: answers "get_lan_env::" sent to UDP port 12039 (seen through a raw socket,
#   because the app binds that port itself) and serves HTTP 127.0.0.1:8781 (/action/LoginUser,
#   /action/UserSendMessage with basic auth, /cgi-bin/wireless.cgi);
# - and, through tellelia.py beside it, the IR SDK's server and controller.
# One state in memory, seeded from world.json (times in seconds relative to the start).
# GET /debug/state on 8780 returns that state as JSON; POST /debug/state reloads the seed.
import base64
import json
import os
import socket
import struct
import sys
import threading
import time
import uuid
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

HOST = "127.0.0.1"
API = "/IoTServer/action/"
HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.RLock()
state = {}


def now_ms():
    return int(time.time() * 1000)


def load():
    with open(os.path.join(HERE, "world.json")) as f:
        w = json.load(f)
    t0 = now_ms()
    events = []
    for s in w["events"]:
        pts = s.get("points") or [(s["to"] - (s["count"] - 1 - i) * s["step"], s["values"][i % len(s["values"])])
                                  for i in range(s["count"])]
        events += [{"thingID": s["thing"], "thingType": s["type"], "type": s["event"], "event": v,
                    "thingTime": t0 + off * 1000} for off, v in pts]
    events.sort(key=lambda e: e["thingTime"])
    state.clear()
    state.update(
        users={u["email"]: {"password": u["password"], "uuid": ""} for u in w["users"]},
        agents={a["id"]: {"user": a.get("user"), "last_login": None if a.get("lastLogin") is None
                          else t0 + a["lastLogin"] * 1000} for a in w["agents"]},
        lan=w["lan"],
        things={t["id"]: {typ: {"agent": e.get("agent"), "name": e.get("name", ""), "group": e.get("group", ""),
                                "enableAlarm": e.get("enableAlarm", 0), "threshold": e.get("threshold", ""),
                                "message": e.get("message", "")}
                          for typ, e in t["types"].items()} for t in w["things"]},
        events=events, commands=[], wifi={"ssid": "", "password": "", "reboots": 0}, sessions={})


class Fail(Exception):
    def __init__(self, status, message):
        Exception.__init__(self, message)
        self.status = status


def need(cond, status, message):
    if not cond:
        raise Fail(status, message)


def own_agent(user, aid):
    need(aid in state["agents"], 404, "unknown gateway")
    need(state["agents"][aid]["user"] == user, 403, "gateway not bound to this user")


def entry(tid, typ):
    need(typ in state["things"].get(tid, {}), 404, "unknown thing")
    return state["things"][tid][typ]


def bound_entry(user, r):
    own_agent(user, r.get("agentID"))
    e = entry(r.get("thingID"), r.get("thingType"))
    need(e["agent"] == r["agentID"], 404, "thing not bound to this gateway")
    return e


def latest(tid, typ):
    vals = {}
    for ev in state["events"]:
        if ev["thingID"] == tid and ev["thingType"] == typ:
            vals[ev["type"]] = ev["event"]
    return vals


def fmt_login(ms):
    return "" if ms is None else time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ms // 1000)) + ".%03d" % (ms % 1000)


def register_user(user, r):
    need(r.get("userEmail") and r.get("password"), 400, "email and password required")
    need(r["userEmail"] not in state["users"], 409, "user exists")
    state["users"][r["userEmail"]] = {"password": r["password"], "uuid": ""}


def check_password(email, password):
    need(email in state["users"] and state["users"][email]["password"] == password, 401, "wrong email or password")


def login_user(user, r):
    check_password(r.get("userEmail"), r.get("password"))
    token = uuid.uuid4().hex
    state["sessions"][token] = r["userEmail"]
    return token


def update_uuid(user, r):
    state["users"][user]["uuid"] = r.get("uuid", "")


def change_password(user, r):
    need(r.get("userEmail") == user, 403, "not this user")
    need(r.get("password"), 400, "empty password")
    state["users"][user]["password"] = r["password"]


def list_agents(user, r):
    return {"agentList": [{"agent_id": aid} for aid in sorted(state["agents"]) if state["agents"][aid]["user"] == user]}


def bind_agent(user, r):
    aid = r.get("agentID")
    need(aid in state["agents"], 404, "unknown gateway")
    need(state["agents"][aid]["user"] in (None, user), 409, "gateway bound to another user")
    state["agents"][aid]["user"] = user


def unbind_agent(user, r):
    own_agent(user, r.get("agentID"))
    state["agents"][r["agentID"]]["user"] = None


def agent_info(user, r):
    own_agent(user, r.get("agentID"))
    return {"agent_id": r["agentID"], "last_login": fmt_login(state["agents"][r["agentID"]]["last_login"])}


def list_bindings(user, r):
    aid = r.get("agentID")
    own_agent(user, aid)
    rows = []
    for tid in sorted(state["things"]):
        for typ, e in sorted(state["things"][tid].items()):
            if e["agent"] == aid:
                base = {"thing_id": tid, "thing_type": typ, "display_name": e["name"], "group": e["group"],
                        "enableAlarm": e["enableAlarm"]}
                vals = latest(tid, typ) or {None: None}
                rows += [dict(base, event_type=k, event_value=v) for k, v in sorted(vals.items(), key=str)]
    return {"thingList": rows}


def thing_status(user, r):
    tid = r.get("thingID")
    need(tid in state["things"], 404, "unknown thing")
    return {"thingList": [{"thing_id": tid, "thing_type": typ, "isBinded": 0 if e["agent"] is None else 1}
                          for typ, e in sorted(state["things"][tid].items())]}


def bind_thing(user, r):
    own_agent(user, r.get("agentID"))
    e = entry(r.get("thingID"), r.get("thingType"))
    need(e["agent"] is None, 409, "thing already bound")
    e["agent"] = r["agentID"]


def unbind_thing(user, r):
    e = bound_entry(user, r)
    e.update(agent=None, name="", group="", enableAlarm=0, threshold="", message="")


def update_thing(user, r):
    e = bound_entry(user, r)
    if r.get("displayName"):
        e["name"] = r["displayName"]
    if r.get("group"):
        e["group"] = r["group"]


def query_events(user, r):
    bound_entry(user, r)
    last = int(r.get("lastTime") or 0)
    return {"eventlogs": [{"event": ev["event"], "thingTime": ev["thingTime"]} for ev in state["events"]
                          if ev["thingID"] == r["thingID"] and ev["thingType"] == r["thingType"]
                          and ev["type"] == r.get("type") and ev["thingTime"] > last]}


def subscribe_info(user, r):
    e = bound_entry(user, r)
    on = e["enableAlarm"] or e["threshold"] or e["message"]
    return {"subscribeList": [{"type": r.get("type"), "enableAlarm": e["enableAlarm"], "threshold": e["threshold"],
                               "message": e["message"]}] if on else []}


def set_threshold(user, r):
    bound_entry(user, r)["threshold"] = r.get("threshold", "")


def set_subscribe(user, r):
    need(r.get("enable") in ("0", "1"), 400, "enable must be 0 or 1")
    bound_entry(user, r)["enableAlarm"] = int(r["enable"])


def set_alarm_message(user, r):
    bound_entry(user, r)["message"] = r.get("message", "")


def dec(hexvalue):
    return str(int(hexvalue, 16))


def send_message(user, r, via="cloud"):
    aid, tid, typ = r.get("agentID"), r.get("thingID"), r.get("thingType")
    own_agent(user, aid)
    e = entry(tid, typ)
    # the gateway's own IR blaster (thing ID = gateway ID) can be driven before it is bound
    need(e["agent"] == aid or (e["agent"] is None and tid == aid), 404, "thing not on this gateway")
    msg = r.get("msg") or {}
    cmd = msg.get("CMD")
    if msg.get("cmdType") == "IR":
        changes = [(tid, typ, "IR", cmd)]
    elif msg.get("cmdType") == "THINGUPDATE":
        changes = []
    elif cmd == "SW":
        changes = [(tid, typ, "SW", dec(msg["SWValue"]))]
    elif cmd == "DIM":
        changes = [(tid, typ, "SW", dec(msg["SWValue"])), (tid, typ, "DIM", dec(msg["DIMValue"]))]
    elif cmd == "RGB":
        changes = [(tid, typ, "RGB", (msg["RValue"] + msg["GValue"] + msg["BValue"]).upper())]
    elif cmd == "TEMP":
        changes = [(tid, typ, "SW", dec(msg["SWValue"])), (tid, typ, "TMP", dec(msg["TEMPValue"]))]
    elif cmd == "ALLSW":
        on = int(msg["SWValue"]) != 0
        changes = []
        for t in sorted(state["things"]):
            for ty, te in sorted(state["things"][t].items()):
                if te["agent"] == aid and ty.split("-")[0] in ("SW", "DIM"):
                    changes.append((t, ty, "SW", "1" if on else "0"))
                elif te["agent"] == aid and ty.split("-")[0] == "RGB":
                    changes.append((t, ty, "RGB", "FFFFFF" if on else "000000"))
    else:
        raise Fail(400, "unknown command")
    t = now_ms()
    state["commands"].append({"via": via, "user": user, "agentID": aid, "thingID": tid, "thingType": typ,
                          "msg": msg, "time": t})
    state["events"] += [{"thingID": c[0], "thingType": c[1], "type": c[2], "event": c[3], "thingTime": t}
                    for c in changes]


ACTIONS = {
    "RegisterUser": register_user, "LoginUser": login_user, "UserUpdateUUID": update_uuid,
    "UserChangePassword": change_password, "UserListUserAgentBinding": list_agents,
    "BindAgentToUser": bind_agent, "UnbindAgent": unbind_agent, "GetAgentInfo": agent_info,
    "UserListAgentThingBinding": list_bindings, "UserListThingStatus": thing_status,
    "BindThingToAgent": bind_thing, "UnbindThingToAgent": unbind_thing, "UserUpdateThingInfo": update_thing,
    "UserQueryEventLog": query_events, "UserListSubscribeInfo": subscribe_info,
    "UserSetThreshold": set_threshold, "UserSetSubscribe": set_subscribe, "SetAlarmMessage": set_alarm_message,
    "UserSendMessage": send_message,
}


def debug_state():
    return {"users": state["users"], "lan": state["lan"],
            "agents": {aid: {"user": a["user"], "last_login": fmt_login(a["last_login"])}
                       for aid, a in state["agents"].items()},
            "things": {tid: {typ: dict(e, values=latest(tid, typ)) for typ, e in types.items()}
                       for tid, types in state["things"].items()},
            "events": state["events"], "commands": state["commands"], "wifi": state["wifi"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, text, ctype="application/json", headers=()):
        data = text.encode()
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write("%d %s %s -> %s\n" % (self.server.server_port, self.command, self.path, text[:80]))

    def do_GET(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with lock:
            self.answer(self.path.split("?")[0], body)

    do_POST = do_GET

    def run(self, fn, user, body, *extra):
        try:
            r = json.loads(body or b"{}")
            need(user, 401, "not logged in")
            return {"status": 200, "data": fn(user, r, *extra)}
        except Fail as f:
            return {"status": f.status, "message": str(f)}
        except (ValueError, KeyError, TypeError, AttributeError):
            return {"status": 400, "message": "bad request"}


class CloudHandler(Handler):
    def answer(self, path, body):
        if path == "/debug/state":
            if self.command == "POST":
                load()
            return self.send(json.dumps(debug_state()))
        name = path[len(API):] if path.startswith(API) else ""
        if name not in ACTIONS:
            return self.send(json.dumps({"status": 404, "message": "no such action"}))
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        user = state["sessions"].get(cookie["SESSION"].value) if "SESSION" in cookie else None
        out = self.run(ACTIONS[name], "-" if name in ("RegisterUser", "LoginUser") else user, body)
        headers = ()
        if name == "LoginUser" and out["status"] == 200:
            headers = [("Set-Cookie", "SESSION=%s; Path=/" % out.pop("data"))]
        if out.get("data") is None:
            out.pop("data", None)
        self.send(json.dumps(out), headers=headers)


def gateway_login(user, r):
    check_password(r.get("userEmail"), r.get("password"))
    need(state["agents"][state["lan"]]["user"] == r["userEmail"], 403, "gateway not bound to this user")


def gateway_send(user, r):
    need(r.get("agentID") == state["lan"], 404, "not this gateway")
    send_message(user, r, "gateway")


class GatewayHandler(Handler):
    def answer(self, path, body):
        if path == "/action/LoginUser":
            out = self.run(gateway_login, "-", body)
        elif path == "/action/UserSendMessage":
            user = None
            auth = self.headers.get("Authorization", "")
            if auth.startswith("Basic "):
                email, _, password = base64.b64decode(auth[6:]).decode().partition(":")
                if email in state["users"] and state["users"][email]["password"] == password:
                    user = email
            out = self.run(gateway_send, user, body)
        elif path == "/cgi-bin/wireless.cgi":
            form = dict(parse_qsl(body.decode(), keep_blank_values=True))
            if form.get("page") == "set_gateway" and "apSSID" in form:
                state["wifi"].update(ssid=form["apSSID"], password=form.get("passwd", ""))
                return self.send("successful", "text/html")
            if form.get("page") == "reboot_gateway":
                state["wifi"]["reboots"] += 1
                return self.send("successful", "text/html")
            return self.send("failed", "text/html")
        else:
            out = {"status": 404, "message": "no such action"}
        out.pop("data", None)
        self.send(json.dumps(out))


def discovery(raw, out):
    while True:
        pkt = raw.recv(65535)
        ihl = (pkt[0] & 15) * 4
        sport, dport = struct.unpack("!HH", pkt[ihl:ihl + 4])
        src = socket.inet_ntoa(pkt[12:16])
        if dport == 12039 and src == HOST and pkt[ihl + 8:].startswith(b"get_lan_env::"):
            with lock:
                gid = state["lan"]
            reply = (b"SB_SA001#" + gid.encode() + bytes(33) + b"127.0.0.1:8781".ljust(16, b"\0")
                     + b"255.255.255.0".ljust(16, b"\0"))
            out.sendto(reply, (src, sport))
            sys.stderr.write("udp get_lan_env from %s:%d -> %s\n" % (src, sport, gid))


def check_in():
    # the gateway on the LAN reports to the cloud every five minutes, so it stays online
    while True:
        time.sleep(300)
        with lock:
            state["agents"][state["lan"]]["last_login"] = now_ms()


def main():
    load()
    for port, handler in ((8780, CloudHandler), (8781, GatewayHandler)):
        server = ThreadingHTTPServer((HOST, port), handler)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
    raw.bind((HOST, 0))
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    out.bind((HOST, 0))
    threading.Thread(target=discovery, args=(raw, out), daemon=True).start()
    threading.Thread(target=check_in, daemon=True).start()
    try:
        import tellelia
    except ImportError:
        tellelia = None
    if tellelia:
        tellelia.start()
    print("hosts ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
