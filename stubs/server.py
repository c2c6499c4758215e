#!/usr/bin/env python3
# Stand-in for the chat and task server that MainActivity talks to, which can't be had here.
# Python 3's standard library only; sessions, messages and guest applications live in memory.
# Start: python3 stubs/server.py --password PW [--port 8080] [--guest name:password ...]
# Port 0 takes a free one; the first line printed tells which.
import argparse, json, mimetypes, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
changed = threading.Condition()
sessions, messages, applications = {}, [], {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj, token=None):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if token:
            self.send_header("Set-Cookie", "cc_session=%s; Path=/; HttpOnly" % token)
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "cc_session" and value in sessions:
                return sessions[value]
        return None

    def login(self, role, name):
        token = secrets.token_hex(16)
        sessions[token] = (role, name)
        self.reply(200, {"ok": True, "role": role, "username": name}, token)

    def do_POST(self):
        path = urlparse(self.path).path
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        name, password = str(body.get("username", "")), str(body.get("password", ""))
        if path == "/api/login":
            if body.get("password") == args.password:
                return self.login("admin", "阿青")
            return self.reply(401, {"ok": False, "error": "密码错误"})
        if path == "/api/guest-login":
            if guests.get(name) == password:
                return self.login("guest", name)
            return self.reply(401, {"ok": False, "error": "账号或密码错误"})
        if path == "/api/guest-apply":
            with changed:
                if not 2 <= len(name) <= 24:
                    error = "账号需 2-24 位"
                elif len(password) < 4:
                    error = "密码至少 4 位"
                elif name in guests or name in applications:
                    error = "账号已存在或已申请"
                else:
                    applications[name] = (password, body.get("note", ""))
                    print("guest application pending: %s (%s)" % (name, body.get("note", "")), flush=True)
                    return self.reply(200, {"ok": True, "message": "申请已提交，等待管理员同意"})
            return self.reply(400, {"ok": False, "error": error})
        if path == "/api/send":
            user = self.user()
            if not user:
                return self.reply(401, {"ok": False, "error": "未登录"})
            text = str(body.get("text", "")).strip()
            if not text:
                return self.reply(400, {"ok": False, "error": "消息不能为空"})
            sender = "阿青" if user[0] == "admin" else user[1]
            with changed:
                if body.get("asTask"):
                    tasks = sum(1 for m in messages if m[2]["message"].startswith("任务#"))
                    text = "任务#%d [%s] %s" % (tasks + 1, body.get("target", ""), text)
                else:
                    text = "【%s】%s" % (sender, text)
                seq = len(messages) + 1
                message = {"id": str(seq), "time": int(time.time()), "message": text}
                messages.append((seq, user, message))
                changed.notify_all()
            return self.reply(200, {"ok": True, "message": message})
        self.send_error(404)

    def do_GET(self):
        url = urlparse(self.path)
        user = self.user()
        if url.path == "/api/messages" or url.path.startswith("/api/media/"):
            if not user:
                return self.reply(401, {"ok": False, "error": "未登录"})
        if url.path == "/api/messages":
            query = parse_qs(url.query)
            after = int(query.get("afterSeq", ["0"])[0])
            hours = int(query.get("since", ["24h"])[0].rstrip("h"))
            wait = int(query.get("wait", ["0"])[0]) / 1000

            def visible():
                oldest = time.time() - hours * 3600
                return [m for seq, owner, m in messages
                        if seq > after and m["time"] >= oldest and (user[0] == "admin" or owner == user)]
            with changed:
                changed.wait_for(visible, timeout=wait)
                return self.reply(200, {"ok": True, "cursor": len(messages), "messages": visible()})
        if url.path.startswith("/api/media/"):
            file = os.path.join(MEDIA, os.path.basename(url.path))
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    data = f.read()
                self.send_response(200)
                self.send_header("Content-Type", mimetypes.guess_type(file)[0] or "application/octet-stream")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
        self.send_error(404)


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--password", required=True, help="the admin password")
parser.add_argument("--guest", action="append", default=[], help="a guest account as name:password")
args = parser.parse_args()
guests = dict(g.split(":", 1) for g in args.guest)
server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
