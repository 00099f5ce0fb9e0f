#!/usr/bin/env python3
"""Stand-in for the AgroFácil web backend, used by tests and the README's start command.

Not the real server: a small in-memory replacement (Python 3 standard library only)
speaking the contract the app uses (see SyncHelper.kt and NativeLoginActivity.java).

    python3 stubs/backend.py <port> [data.json]

Port 0 picks a free port. Listens on 127.0.0.1 only and, once listening, prints one line
"listening on 127.0.0.1:<port>" to stdout. Users and web-made data (properties, pastures,
interests, announcements) come from the data file; everything else lives in memory.
Uploaded files go to a fresh temporary directory that is removed on exit.
"""
import json
import os
import re
import secrets
import shutil
import signal
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

UPLOAD_TYPES = ("livestock", "crops", "products")
SAFE_NAME = re.compile(r"^[A-Za-z0-9_-][A-Za-z0-9._-]*$")


class Store:
    """Users, sessions and collections of items (dicts with id and user_id)."""

    def __init__(self, data, upload_dir):
        self.lock = threading.Lock()
        self.users = data.get("users", [])
        self.sessions = {}  # PHPSESSID token -> user id
        self.collections = {k: [dict(i) for i in v] for k, v in data.items()
                            if k != "users" and isinstance(v, list)}
        self.next_ids = {k: max([i.get("id", 0) for i in v] + [0]) + 1
                         for k, v in self.collections.items()}
        self.upload_dir = upload_dir

    def login(self, email, password):
        for user in self.users:
            if user.get("email") == email and user.get("password") == password:
                token = secrets.token_hex(16)
                with self.lock:
                    self.sessions[token] = user["id"]
                return user, token
        return None, None

    def owner(self, name, item):
        """Owner of an item; a pasture belongs to whoever owns its property."""
        if name == "pastures":
            for prop in self.collections.get("properties", []):
                if prop.get("id") == item.get("property_id"):
                    return prop.get("user_id")
        return item.get("user_id")

    def push(self, user_id, payload):
        with self.lock:
            for name, items in payload.items():
                coll = self.collections.setdefault(name, [])
                for item in items:
                    target = None
                    sid = as_int(item.get("server_id"))
                    if sid > 0:
                        target = next((i for i in coll if i.get("id") == sid
                                       and self.owner(name, i) == user_id), None)
                    if target is not None:
                        keep = {"id": target["id"], "user_id": target.get("user_id")}
                        target.update(item)
                        target.update(keep)
                        target.pop("server_id", None)
                    else:
                        new = dict(item)
                        new.pop("server_id", None)
                        new["id"] = self.next_ids.get(name, 1)
                        new["user_id"] = user_id
                        self.next_ids[name] = new["id"] + 1
                        coll.append(new)

    def pull(self, user_id):
        out = {"success": True}
        names = ["properties", "pastures", "products", "livestock", "crops",
                 "reminders", "farm_inputs", "interests", "announcements"]
        with self.lock:
            for name in names:
                items = [dict(i) for i in self.collections.get(name, [])
                         if self.owner(name, i) == user_id]
                out[name] = sorted(items, key=lambda i: i.get("id", 0))
        for rem in out["reminders"]:
            due = str(rem.get("due_date") or "")
            if not rem.get("reminder_date") and re.match(r"^\d{4}-\d{2}-\d{2}", due):
                rem["reminder_date"] = due[:10] + " 08:00:00"
        out["my_livestock"] = []
        return out


def as_int(value):
    if isinstance(value, bool):
        return 0
    try:
        return int(value)
    except (TypeError, ValueError):
        return 0


def parse_multipart(body, content_type):
    """Return {field name: (filename or None, bytes)} from a multipart/form-data body."""
    m = re.search(r'boundary=(?:"([^"]+)"|([^;\s]+))', content_type or "")
    if not m:
        return {}
    boundary = (m.group(1) or m.group(2)).encode("latin-1")
    fields = {}
    for part in (b"\r\n" + body).split(b"\r\n--" + boundary)[1:]:
        if part.startswith(b"--"):
            break  # closing delimiter
        head_end = part.find(b"\r\n\r\n")
        line_end = part.find(b"\r\n")
        if head_end < 0 or line_end < 0:
            continue
        headers = part[line_end + 2:head_end].decode("utf-8", "replace")
        content = part[head_end + 4:]
        disp = next((h for h in headers.split("\r\n")
                     if h.lower().startswith("content-disposition:")), "")
        name = re.search(r'\bname="([^"]*)"', disp)
        filename = re.search(r'\bfilename="([^"]*)"', disp)
        if name:
            fields[name.group(1)] = (filename.group(1) if filename else None, content)
    return fields


class Handler(BaseHTTPRequestHandler):
    server_version = "AgroFacilStub/1.0"

    def send_json(self, status, obj, headers=None):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass  # trailers
                    return b"".join(chunks)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def session_user(self):
        store = self.server.store
        for piece in self.headers.get("Cookie", "").split(";"):
            key, _, value = piece.strip().partition("=")
            if key == "PHPSESSID":
                with store.lock:
                    if value in store.sessions:
                        return store.sessions[value]
        return None

    def not_found(self):
        self.send_json(404, {"success": False, "message": "No encontrado"})

    do_PUT = do_DELETE = do_PATCH = not_found

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/api/sync/pull":
            user_id = self.session_user()
            if user_id is None:
                return self.send_json(401, {"success": False, "message": "No autenticado"})
            return self.send_json(200, self.server.store.pull(user_id))
        if path.startswith("/assets/uploads/"):
            return self.serve_upload(path[len("/assets/uploads/"):])
        self.not_found()

    def serve_upload(self, rest):
        parts = [unquote(p) for p in rest.split("/")]
        if len(parts) != 2 or not all(SAFE_NAME.match(p) and ".." not in p for p in parts):
            return self.not_found()
        base = os.path.realpath(self.server.store.upload_dir)
        full = os.path.realpath(os.path.join(base, *parts))
        if not full.startswith(base + os.sep) or not os.path.isfile(full):
            return self.not_found()
        with open(full, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "image/jpeg")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_body()
        if path == "/api/auth/login":
            form = parse_qs(body.decode("utf-8", "replace"))
            email = form.get("email", [""])[0].strip()
            password = form.get("password", [""])[0]
            user, token = self.server.store.login(email, password)
            if user is None:
                return self.send_json(401, {"success": False,
                                            "message": "Correo o contraseña incorrectos"})
            info = {"id": user["id"], "full_name": user.get("full_name"), "email": user["email"]}
            return self.send_json(200, {"success": True, "user": info},
                                  {"Set-Cookie": "PHPSESSID=%s; path=/" % token})
        if path == "/api/sync/upload":
            return self.upload(body)
        if path == "/api/sync/push":
            user_id = self.session_user()
            if user_id is None:
                return self.send_json(401, {"success": False, "message": "No autenticado"})
            try:
                payload = json.loads(body.decode("utf-8"))
            except (UnicodeDecodeError, ValueError):
                return self.send_json(400, {"success": False, "message": "JSON inválido"})
            if not isinstance(payload, dict) or not all(
                    isinstance(v, list) and all(isinstance(i, dict) for i in v)
                    for v in payload.values()):
                return self.send_json(400, {"success": False, "message": "Formato inválido"})
            self.server.store.push(user_id, payload)
            return self.send_json(200, {"success": True})
        self.not_found()

    def upload(self, body):
        fields = parse_multipart(body, self.headers.get("Content-Type"))
        kind = fields.get("type", (None, b""))[1].decode("utf-8", "replace").strip()
        filename, data = fields.get("image", (None, None))
        if kind not in UPLOAD_TYPES or filename is None or data is None:
            return self.send_json(400, {"success": False, "message": "Datos inválidos"})
        ext = os.path.splitext(os.path.basename(filename.replace("\\", "/")))[1]
        ext = ext if re.match(r"^\.[A-Za-z0-9]{1,10}$", ext) else ""
        new_name = uuid.uuid4().hex + ext
        folder = os.path.join(self.server.store.upload_dir, kind)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, new_name), "wb") as f:
            f.write(data)
        self.send_json(200, {"success": True, "filename": new_name})


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: backend.py <port> [data.json]")
    port = int(sys.argv[1])
    data_path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "data.json")
    with open(data_path, encoding="utf-8") as f:
        data = json.load(f)
    upload_dir = tempfile.mkdtemp(prefix="agrofacil-uploads-")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    server.store = Store(data, upload_dir)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    print("uploads in %s" % upload_dir, file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(upload_dir, ignore_errors=True)


if __name__ == "__main__":
    main()
