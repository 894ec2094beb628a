#!/usr/bin/env python3
# Stand-in for the account backend (sign-in and billing server) that AuthApiClient talks to; it cannot be had here.
# Standard library only, state in memory, codes printed here (no mail), every account unpaid. python3 server.py --port 8765
import argparse, json, random, secrets, threading, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

lock = threading.Condition()
users = {}      # key (email or "tg:<id>") -> user dict
codes = {}      # (purpose, email) -> {"code", "password"}
tokens = {}     # access token -> user key
tg_sessions = {}  # session code -> {"expires", "user", "token"}
payments = {}   # payment id -> payment dict
TG_TTL_SEC = 300


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Fail(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def new_user(key, email=None, password=None, telegram_id=None):
    created = now_iso()
    user = {"key": key, "email": email, "password": password, "telegram_id": telegram_id, "created": created,
            "remnawave_user_id": str(uuid.uuid4()), "sub_secret": secrets.token_hex(8), "devices": {},
            "profile_version": 1, "config_version": 1,
            # Unpaid: the only subscription is expired since the account was made.
            "subscriptions": [{"id": "sub-" + secrets.token_hex(4), "name": "Основная", "status": "EXPIRED",
                               "plan": "free", "active_until": created, "is_primary": True}]}
    users[key] = user
    return user


def issue_token(user, headers):
    token = secrets.token_hex(24)
    tokens[token] = user["key"]
    record_device(user, headers)
    return {"access_token": token}


def record_device(user, headers):
    hwid = (headers.get("X-Auth-Device-Hwid") or "").strip()
    if hwid and hwid not in user["devices"]:
        user["devices"][hwid] = {"hwid": hwid, "platform": headers.get("X-Auth-Device-Platform"),
                                 "os_version": headers.get("X-Auth-Device-Os"),
                                 "device_model": headers.get("X-Auth-Device-Model"), "created_at": now_iso()}


def send_code(purpose, email, password=None):
    code = "%06d" % random.randrange(1000000)
    codes[(purpose, email)] = {"code": code, "password": password}
    print("code %s %s: %s" % (purpose, email, code), flush=True)


def take_code(purpose, email, code):
    pending = codes.get((purpose, email))
    if not pending or pending["code"] != (code or "").strip():
        raise Fail(400, "invalid code")
    return pending


def check_password(password):
    if not password or len(password) < 6:
        raise Fail(400, "password too short")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print("%s %s" % (self.command, self.path), flush=True)

    def reply(self, status, body, content_type="application/json; charset=utf-8"):
        data = (json.dumps(body, ensure_ascii=False) if content_type.startswith("application/json") else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        path = path[4:] if path.startswith("api/") else path
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = {}
        if method == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = json.loads(raw or b"{}")
        try:
            with lock:
                result = route(self, method, path, query, body)
            if path.startswith("auth/tg/wait") and result.get("status") == "pending":
                result = wait_telegram(body)
            if isinstance(result, tuple):
                self.reply(200, result[1], result[0])
            else:
                self.reply(200, result)
        except Fail as e:
            self.reply(e.status, {"detail": e.detail})

    def user(self):
        auth = self.headers.get("Authorization") or ""
        key = tokens.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if key not in users:
            raise Fail(401, "invalid token")
        user = users[key]
        record_device(user, self.headers)
        return user

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]


def tg_status(session):
    if session is None:
        raise Fail(404, "session not found")
    if session["user"]:
        if not session["token"]:
            session["token"] = issue_token(users[session["user"]], {})["access_token"]
        return {"status": "ok", "access_token": session["token"]}
    return {"status": "expired" if time.time() > session["expires"] else "pending"}


def wait_telegram(body):
    # Waits for the confirmation, at most timeout_sec.
    deadline = time.time() + int(body.get("timeout_sec") or 0)
    with lock:
        while True:
            result = tg_status(tg_sessions.get(body.get("session_code")))
            if result["status"] != "pending" or time.time() >= deadline:
                return result
            lock.wait(deadline - time.time())


def subscription_text(user):
    # Unpaid account: the expired placeholder and the renew-bot entry, as share links on this machine.
    uid = user["remnawave_user_id"]
    return "".join("vless://%s@127.0.0.1:%d?encryption=none&type=tcp#%s\n" % (uid, port, quote(name))
                   for port, name in ((10001, "Подписка истекла"), (10002, "Продлить подписку в Telegram")))


def sub_json(handler, user, item):
    return dict(item, subscription_url="%s/sub/%s" % (handler.base(), user["sub_secret"]))


def route(h, method, path, query, body):
    email = (body.get("email") or "").strip().lower()
    if method == "GET" and path.startswith("tg/"):
        session = tg_sessions.get(path[3:])
        if session is None or (not session["user"] and time.time() > session["expires"]):
            raise Fail(410, "telegram login link expired")
        if not session["user"]:
            tg_id = random.randrange(10 ** 8, 10 ** 9)
            session["user"] = new_user("tg:%d" % tg_id, telegram_id=tg_id)["key"]
            lock.notify_all()
        return ("text/plain; charset=utf-8", "Вход подтверждён. Вернитесь в приложение.\n")
    if method == "GET" and path.startswith("pay/"):
        payment = payments.get(path[4:])
        if payment is None:
            raise Fail(404, "payment not found")
        return ("text/plain; charset=utf-8", "Платёж %s: %s. Стенд не принимает оплату.\n" % (payment["payment_id"], payment["status"]))
    if method == "GET" and path.startswith("sub/"):
        user = next((u for u in users.values() if u["sub_secret"] == path[4:]), None)
        if user is None:
            raise Fail(404, "subscription not found")
        return ("text/plain; charset=utf-8", subscription_text(user))

    if (method, path) == ("POST", "auth/start"):
        if "@" not in email:
            raise Fail(400, "invalid email")
        password = body.get("password")
        if password is not None:
            if email in users:
                raise Fail(409, "email already exists")
            check_password(password)
        send_code("login", email, password)
        return {}
    if (method, path) == ("POST", "auth/verify"):
        pending = take_code("login", email, body.get("code"))
        password = body.get("password") or pending["password"]
        user = users.get(email)
        if user is None:
            check_password(password)
            user = new_user(email, email=email, password=password)
        del codes[("login", email)]
        return issue_token(user, h.headers)
    if (method, path) == ("POST", "auth/password/login"):
        user = users.get(email)
        if user is None or user["password"] != body.get("password"):
            raise Fail(401, "invalid credentials")
        return issue_token(user, h.headers)
    if (method, path) == ("POST", "auth/google"):
        raise Fail(401, "google id token not accepted by the stand-in")
    if (method, path) == ("POST", "auth/password/reset/start"):
        if email not in users:
            raise Fail(404, "user not found")
        send_code("reset", email)
        return {}
    if (method, path) == ("POST", "auth/password/reset/check"):
        take_code("reset", email, body.get("code"))
        return {}
    if (method, path) == ("POST", "auth/password/reset/confirm"):
        take_code("reset", email, body.get("code"))
        check_password(body.get("new_password"))
        user = users[email]
        user["password"] = body["new_password"]
        user["profile_version"] += 1
        del codes[("reset", email)]
        return issue_token(user, h.headers)
    if (method, path) == ("POST", "auth/tg/start"):
        code = secrets.token_hex(8)
        tg_sessions[code] = {"expires": time.time() + TG_TTL_SEC, "user": None, "token": None}
        return {"bot_link": "%s/tg/%s" % (h.base(), code), "session_code": code, "expires_in_sec": TG_TTL_SEC}
    if method == "POST" and path in ("auth/tg/poll", "auth/tg/wait"):
        return tg_status(tg_sessions.get(body.get("session_code")))

    user = h.user()
    if (method, path) == ("GET", "me"):
        primary = next(s for s in user["subscriptions"] if s["is_primary"])
        return {"email": user["email"], "plan": primary["plan"], "active_until": primary["active_until"],
                "subscription_url": sub_json(h, user, primary)["subscription_url"],
                "remnawave_user_id": user["remnawave_user_id"], "profile_version": user["profile_version"],
                "config_version": user["config_version"], "telegram_id": user["telegram_id"]}
    if (method, path) == ("GET", "sync/state"):
        return {"profile_version": user["profile_version"], "config_version": user["config_version"]}
    if (method, path) == ("GET", "config/state"):
        name = query.get("selectedName", "").lower()
        key = "whitelist" if not name or "white" in name or "белые списки" in name else "default"
        return {"config_key": key, "used_bytes": 0, "limit_bytes": 0}  # unpaid: no whitelist traffic
    if (method, path) == ("GET", "subscriptions"):
        return {"items": [sub_json(h, user, s) for s in user["subscriptions"]]}
    if method == "POST" and path.startswith("subscriptions/") and path.endswith("/select"):
        chosen = next((s for s in user["subscriptions"] if s["id"] == path.split("/")[1]), None)
        if chosen is None:
            raise Fail(404, "subscription not found")
        for s in user["subscriptions"]:
            s["is_primary"] = s is chosen
        user["config_version"] += 1
        return {"subscription": sub_json(h, user, chosen)}
    if (method, path) == ("GET", "vpn/subscription/raw"):
        return ("text/plain; charset=utf-8", subscription_text(user))
    if (method, path) == ("GET", "vpn/config/singbox"):
        outbounds = [{"type": "vless", "tag": "expired", "server": "127.0.0.1", "server_port": 10001,
                      "uuid": user["remnawave_user_id"]}, {"type": "direct", "tag": "direct"}]
        return {"config": {"log": {"level": "warn"}, "outbounds": outbounds}, "expires_in_sec": 300}
    if (method, path) == ("POST", "billing/create-payment"):
        if not str(body.get("amount_value") or "").strip():
            raise Fail(400, "amount_value required")
        pid = "pay-" + secrets.token_hex(6)
        payments[pid] = dict(body, payment_id=pid, status="pending", user=user["key"],
                             confirmation_url="%s/pay/%s" % (h.base(), pid))
        print("payment %s for %s: %s %s (pending; never paid)" % (pid, user["key"], body.get("amount_value"), body.get("currency")), flush=True)
        return {k: payments[pid][k] for k in ("payment_id", "status", "confirmation_url")}
    if (method, path) == ("GET", "user/devices"):
        return {"devices": list(user["devices"].values())}
    if (method, path) == ("POST", "user/devices/delete"):
        if user["devices"].pop(body.get("hwid"), None) is None:
            raise Fail(404, "device not found")
        return {}
    if (method, path) == ("POST", "account/delete"):
        if body.get("confirm") != "DELETE":
            raise Fail(400, "confirm must be DELETE")
        del users[user["key"]]
        for t in [t for t, k in tokens.items() if k == user["key"]]:
            del tokens[t]
        return {}
    raise Fail(404, "not found")


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, default=8765)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
