#!/usr/bin/env python3
"""Stand-in for the web panel that steers the tablets (not the real panel): pairing codes, kits,
caption styles and the devices' status, kept in memory. Python 3 standard library only.

    python3 stubs/panel.py PORT FOLDER     # serves FOLDER's files as the kit's videos
"""
import hashlib, json, os, random, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

FOLDER = sys.argv[2] if len(sys.argv) > 2 else "."
lock = threading.Lock()
devices = {}                      # X-Device-Id -> {"code", "name", "status"}
kit = {"kitVersion": 0, "videos": []}
caption = {"captionVersion": 0, "caption": {}}


def new_code():
    taken = {d["code"] for d in devices.values()}
    while True:
        c = "%06d" % random.randrange(1000000)
        if c not in taken: return c


def sha256(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 20), b""): h.update(chunk)
    return h.hexdigest()


class Panel(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json"); self.send_header("Content-Length", str(len(body)))
        self.end_headers(); self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        url = urlsplit(self.path); q = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if url.path == "/api/device/poll":
                status = json.loads(self.body() or b"{}")
                d = devices.setdefault(self.headers["X-Device-Id"], {"code": None, "name": None})
                d["status"] = status
                if d["name"] is None:
                    d["code"] = d["code"] or new_code()
                    return self.reply(200, {"paired": False, "code": d["code"]})
                return self.reply(200, {"paired": True, "tablet": {"name": d["name"]}, **kit, **caption})
            if url.path == "/admin/pair":
                for d in devices.values():
                    if d["name"] is None and d["code"] == q.get("code"):
                        d["name"] = q.get("name") or "Tablet"; d["code"] = None
                        return self.reply(200, {"paired": d["name"]})
                return self.reply(404, {"error": "código desconhecido"})
            if url.path == "/admin/unpair":
                for d in devices.values():
                    if d["name"] is not None and d["name"] == q.get("name"):
                        d["name"] = None
                        return self.reply(200, {"unpaired": q["name"]})
                return self.reply(404, {"error": "tablet desconhecido"})
            if url.path == "/admin/kit":
                videos = []
                for f in sorted(os.listdir(FOLDER)):
                    p = os.path.join(FOLDER, f)
                    if not os.path.isfile(p): continue
                    stem = os.path.splitext(f)[0]
                    videos.append({"id": stem, "name": stem, "url": "http://%s/videos/%s" % (self.headers["Host"], quote(f)),
                                   "size": os.path.getsize(p), "sha256": sha256(p)})
                kit.update(kitVersion=kit["kitVersion"] + 1, videos=videos)
                return self.reply(200, kit)
            if url.path == "/admin/caption":
                caption.update(captionVersion=caption["captionVersion"] + 1, caption=json.loads(self.body()))
                return self.reply(200, caption)
        self.reply(404, {"error": "não encontrado"})

    def do_GET(self):
        if self.path == "/admin/devices":
            with lock:
                return self.reply(200, [{"id": k, **d} for k, d in devices.items()])
        name = unquote(self.path[len("/videos/"):]) if self.path.startswith("/videos/") else ""
        path = os.path.join(FOLDER, name)
        if not name or "/" in name or name.startswith(".") or not os.path.isfile(path):
            return self.reply(404, {"error": "arquivo desconhecido"})
        size = os.path.getsize(path); start = 0
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and rng.endswith("-"): start = min(int(rng[6:-1]), size)
        if rng and start == size: return self.reply(416, {"error": "intervalo inválido"})
        self.send_response(206 if start else 200)
        if start: self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
        self.send_header("Content-Type", "video/mp4"); self.send_header("Content-Length", str(size - start))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            for chunk in iter(lambda: f.read(1 << 16), b""): self.wfile.write(chunk)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("painel em http://127.0.0.1:%d, vídeos de %s" % (port, os.path.abspath(FOLDER)), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Panel).serve_forever()
