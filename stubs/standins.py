#!/usr/bin/env python3
"""Stand-ins for the two hosts the app talks to, for runs on this machine only (127.0.0.1).

- Login server (a sign-in service and the upgrade download): TCP port 11000, one text line per
  request and per reply ("3@name#password" -> the gateway's address, "-1" or "-2"; "5@1" -> the
  latest version code), and HTTP port 8080 serving stubs/smarthome_client.apk as the download.
- Home gateway (a device that commands the home's appliances): TCP port 50000, one JSON object
  per line each way, frames 1 to 21. Answers come from data.json and from the state that earlier
  frames changed (device status, alarm state, active scene, air conditioners running).

Run: python3 stubs/standins.py   (Ctrl-C stops both)
"""
import http.server
import json
import os
import socketserver
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "127.0.0.1"
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as fh:
    DATA = json.load(fh)
LOCK = threading.Lock()
RUNNING = set()  # air conditioners switched on with their learned "空调开" item
ROOM_FIELDS = ("roomid", "roomname")
EQUIP_FIELDS = ("equipid", "equiptype", "equipimg", "equipname", "equipstatus", "roomid")


def pick(item, fields):
    return {k: item[k] for k in fields if k in item}


def allowed(item, code):
    return "competence" not in item or code in item["competence"]


def by_id(items, key, value):
    return next((i for i in items if i[key] == str(value)), None)


def login(line):
    if line.startswith("3@") and "#" in line:
        name, password = line[2:].split("#", 1)
        account = next((a for a in DATA["accounts"] if a["name"] == name), None)
        if account is None or account["password"] != password:
            return "-1"
        return account["gateway"] if account["online"] else "-2"
    if line == "5@1":
        return str(DATA["latestVersionCode"])
    return "-1"


def frame(req):
    t = str(req.get("FrameType"))
    code = req.get("Competence")
    rooms, equips = DATA["rooms"], DATA["equipments"]
    reply = {"FrameType": t}
    if t == "1":
        reply["RoomList"] = [pick(r, ROOM_FIELDS) for r in rooms]
    elif t == "2":
        room = by_id(rooms, "roomid", req.get("RoomId")) or {}
        reply["RoomId"] = str(req.get("RoomId"))
        reply["EquipList"] = [pick(e, EQUIP_FIELDS) for e in equips
                              if e["roomid"] == reply["RoomId"] and allowed(e, code)]
        reply["isHaveEvn"] = "1" if "temp" in room else "0"
        if "temp" in room:
            reply.update(RoomType=room["roomtype"], Temp=room["temp"], Humi=room["humi"],
                         Light=room["light"], Voice=room["voice"])
    elif t == "3":
        equip = by_id(equips, "equipid", req.get("EquipId"))
        if equip:
            equip["equipstatus"] = str(req.get("Status"))
        reply["Status"] = "1" if equip else "0"
    elif t == "4":
        reply["RoomList"] = [pick(r, ROOM_FIELDS + ("roomstatus",)) for r in rooms]
    elif t == "5":
        target = str(req.get("RoomId"))
        for room in rooms:
            if target in ("-1", room["roomid"]):
                room["roomstatus"] = str(req.get("Status"))
        reply["Status"] = "1"
    elif t == "6":
        reply["CameraList"] = [pick(c, ("cameraname", "cameraip", "cameraport", "account", "password"))
                               for c in DATA["cameras"] if allowed(c, code)]
    elif t == "7":
        reply["SceneList"] = DATA["scenes"]
    elif t == "8":
        scene = by_id(DATA["scenes"], "sceneid", req.get("SceneId"))
        if scene:
            DATA["activeScene"] = scene["sceneid"]
        reply.update(SceneId=str(req.get("SceneId")), Status="1" if scene else "0",
                     scenename=scene["scenename"] if scene else "")
    elif t == "9":
        reply["EnvirList"] = [pick(r, ROOM_FIELDS + ("temp", "humi", "light", "voice", "smoke"))
                              for r in rooms if "temp" in r]
    elif t == "10":
        room = by_id(rooms, "roomid", req.get("RoomId")) or {}
        reply["roomname"] = room.get("roomname", "")
        for k in ("temp", "humi", "voice", "smoke"):
            reply[k] = room.get(k, "-99")
    elif t == "11":
        reply["StudyList"] = DATA["study"].get(str(req.get("EquipId")), [])
    elif t == "12":
        equip_id = str(req.get("EquipId"))
        item = by_id(DATA["study"].get(equip_id, []), "studyid", req.get("StudyId"))
        if item and item["studyname"] == "空调开":
            RUNNING.add(equip_id)
        elif item and item["studyname"] == "空调关":
            RUNNING.discard(equip_id)
        reply["Status"] = "1" if item else "0"
    elif t == "13":
        reply["EquipList"] = [pick(e, EQUIP_FIELDS) for e in equips]
    elif t == "14":
        reply["TVList"] = DATA["channels"]
    elif t == "15":
        known = by_id(DATA["channels"], "tvnum", req.get("TVNum"))
        reply["Status"] = "1" if known else "0"
    elif t == "16":
        reply["EquipList"] = [pick(e, EQUIP_FIELDS) for e in equips if allowed(e, code)]
    elif t == "17":
        reply["VoiceList"] = [pick(v, ("voiceid", "voicename")) for v in DATA["voices"]]
    elif t == "18":
        voice = by_id(DATA["voices"], "voiceid", req.get("VoiceId"))
        equip = voice and by_id(equips, "equipid", voice["equipid"])
        if equip:
            equip["equipstatus"] = voice["status"]
        reply["Status"] = "1" if equip else "0"
    elif t == "19":
        member = by_id(DATA["members"], "username", req.get("UserName"))
        ok = member is not None and member["password"] == str(req.get("PassWord"))
        reply["Competence"] = member["competence"] if ok else "-99"
    elif t == "20":
        reply["UserList"] = [pick(m, ("username",)) for m in DATA["members"]]
    elif t == "21":
        reply["Status"] = "true" if RUNNING else "false"
    else:
        reply["Status"] = "0"
    return reply


class LineHandler(socketserver.StreamRequestHandler):
    def handle(self):
        for raw in self.rfile:
            line = raw.decode("utf-8").strip()
            if not line:
                continue
            with LOCK:
                answer = self.server.answer(line)
            print(self.server.name, "<", line, "\n" + self.server.name, ">", answer, flush=True)
            self.wfile.write((answer + "\n").encode("utf-8"))


class LineServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, name, port, answer):
        super().__init__((HOST, port), LineHandler)
        self.name, self.answer = name, answer


class Download(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/SmartHomeServer/download.jhtml?appType=1":
            self.send_error(404)
            return
        with open(os.path.join(HERE, "smarthome_client.apk"), "rb") as fh:
            body = fh.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    servers = [LineServer("login", 11000, login),
               LineServer("gateway", 50000, lambda line: json.dumps(frame(json.loads(line)), ensure_ascii=False)),
               http.server.ThreadingHTTPServer((HOST, 8080), Download)]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("login server %s:11000, download http://%s:8080, gateway %s:50000" % (HOST, HOST, HOST), flush=True)
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
