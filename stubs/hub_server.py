#!/usr/bin/env python3
"""Stand-in for the BRIRENIA hub server.

The real hub server is not available here, so this small program answers the
endpoints the BRIRENIA Hub app calls (auth/SSO, canvas layouts, overseer chat),
so the app can be run and tried against something. The overseer (an agent)
behind the real server is NOT rebuilt: its replies here are a plain stand-in
computed from the message text (`you said "<text>" (<n> words)`).
Everything is kept in memory and lost on exit. Python 3 standard library only.

    python3 stubs/hub_server.py --port 8088 --user hubuser --password secret \
        --layouts stubs/canvas-layouts.json
"""
import argparse, base64, hmac, json, queue, secrets, threading, time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

COOKIE = "sandbox_session"
PING_SECONDS = 15
MAX_TURNS = 200

args = None
lock = threading.Lock()
sessions = set()          # session ids handed out in Set-Cookie
sso_tokens = set()        # one-shot tokens from /sso/token
turns = []                # {"userText", "overseerText", "username"}, oldest first
clients = set()           # one queue.Queue per open stream


def same(a, b):
    return hmac.compare_digest(a.encode(), b.encode())


def creds_ok(user, password):
    return same(user, args.user) and same(password, args.password)


def new_session():
    sid = secrets.token_urlsafe(24)
    with lock:
        sessions.add(sid)
    return sid


def broadcast(event):
    with lock:
        targets = list(clients)
    for q in targets:
        q.put(event)


def run_turn(user, text):
    """Plays one overseer turn to every open stream, then stores it in history."""
    n = len(text.split())
    reply = f'you said "{text}" ({n} word{"" if n == 1 else "s"})'
    broadcast({"type": "turn_start", "username": user, "turn": {"user": text}})
    broadcast({"type": "stage", "stage": "thinking"})
    words = reply.split(" ")
    for i, w in enumerate(words):  # pieces concatenate back to the reply exactly
        time.sleep(0.05)
        broadcast({"type": "assistant_delta", "text": w if i == len(words) - 1 else w + " "})
    broadcast({"type": "assistant_text", "cleanText": reply})
    broadcast({"type": "turn_end", "assistantText": reply})
    broadcast({"type": "stage", "stage": "done"})
    with lock:
        turns.append({"userText": text, "overseerText": reply, "username": user})
        del turns[:-MAX_TURNS]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"  # one request per connection; the stream ends on close

    # ── helpers ──
    def send_json(self, code, obj, headers=()):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def unauthorized(self):
        self.send_json(401, {"error": "unauthorized"})

    def read_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            obj = json.loads(self.rfile.read(n) if n > 0 else b"{}")
            return obj if isinstance(obj, dict) else {}
        except ValueError:
            return {}

    def basic_ok(self):
        h = self.headers.get("Authorization", "")
        if not h.lower().startswith("basic "):
            return False
        try:
            user, _, pw = base64.b64decode(h[6:].strip()).decode("utf-8").partition(":")
        except (ValueError, UnicodeDecodeError):
            return False
        return creds_ok(user, pw)

    def cookie_ok(self):
        try:
            morsel = SimpleCookie(self.headers.get("Cookie", "")).get(COOKIE)
        except Exception:
            return False
        with lock:
            return morsel is not None and morsel.value in sessions

    def authed(self):
        return self.basic_ok() or self.cookie_ok()

    def session_cookie(self):
        return ("Set-Cookie", f"{COOKIE}={new_session()}; Path=/; HttpOnly")

    # ── routes ──
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/sso/consume":
            tok = q.get("token", "")
            with lock:
                valid = tok in sso_tokens
                sso_tokens.discard(tok)
            if not valid:
                return self.unauthorized()
            self.send_response(302)
            self.send_header("Location", q.get("next") or "/")
            self.send_header(*self.session_cookie())
            self.send_header("Content-Length", "0")
            return self.end_headers()
        if not self.authed():
            return self.unauthorized()
        if url.path == "/sso/verify":
            self.send_json(200, {"ok": True, "username": args.user})
        elif url.path == "/api/canvas-layouts":
            with open(args.layouts, encoding="utf-8") as f:
                self.send_json(200, json.load(f))
        elif url.path == "/api/overseer/history":
            try:
                limit = max(0, int(q.get("limit", "40")))
            except ValueError:
                limit = 40
            with lock:
                recent = turns[-limit:] if limit else []
            self.send_json(200, {"turns": recent})
        elif url.path == "/api/overseer/stream":
            self.stream()
        else:
            self.send_json(404, {"error": "not found"})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/auth/login":
            ok = self.basic_ok()
            body = self.read_json()
            if not ok:
                ok = creds_ok(str(body.get("username", "")), str(body.get("password", "")))
            if not ok:
                return self.unauthorized()
            return self.send_json(200, {"ok": True, "username": args.user}, [self.session_cookie()])
        if not self.authed():
            return self.unauthorized()
        if path == "/sso/token":
            tok = secrets.token_urlsafe(24)
            with lock:
                sso_tokens.add(tok)
            self.send_json(200, {"token": tok})
        elif path == "/api/overseer/message":
            text = self.read_json().get("text")
            if not isinstance(text, str) or not text.strip():
                return self.send_json(400, {"error": "text required"})
            threading.Thread(target=run_turn, args=(args.user, text.strip()), daemon=True).start()
            self.send_json(200, {"ok": True})
        else:
            self.send_json(404, {"error": "not found"})

    def stream(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        q = queue.Queue()
        with lock:
            clients.add(q)
        try:
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                try:
                    chunk = f"data: {json.dumps(q.get(timeout=PING_SECONDS))}\n\n"
                except queue.Empty:
                    chunk = ": ping\n\n"
                self.wfile.write(chunk.encode())
                self.wfile.flush()
        except OSError:  # client went away
            pass
        finally:
            with lock:
                clients.discard(q)
            self.close_connection = True


def main():
    global args
    p = argparse.ArgumentParser(description="Stand-in for the BRIRENIA hub server")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8088)
    p.add_argument("--user", default="hubuser")
    p.add_argument("--password", required=True)
    p.add_argument("--layouts", required=True, help="JSON file served at /api/canvas-layouts")
    args = p.parse_args()
    with open(args.layouts, encoding="utf-8") as f:
        json.load(f)  # fail early on a bad layouts file
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    srv.daemon_threads = True
    print(f"hub stand-in listening on http://{args.host}:{srv.server_port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
