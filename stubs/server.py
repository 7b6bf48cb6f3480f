#!/usr/bin/env python3
# Stand-in for the app's news, account and ad servers, which cannot be had.
# It answers every request the app makes, chosen by the query keys (host and path are ignored),
# from data.json (or the file named by the STUBS_DATA environment variable) plus what it keeps
# in memory while it runs: users, comments, votes, views, settings, devices, ad shows and skips.
# The data file is read again whenever it changes on disk. Images it names are made here.
# Usage: python3 stubs/server.py [PORT]   (default 8046, binds 127.0.0.1)
import base64
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.environ.get("STUBS_DATA") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
START = int(time.time())
PAGE = 20       # feed page; the app reloads the whole feed at 20 or more new items
COMM_PAGE = 10  # comment page; the app pages comments past 10
ONLINE_SECS = 600  # a reported view counts as a reader for this long

lock = threading.Lock()
data, mtime, seen, images = {}, None, {}, {}
st = {"users": {}, "views": {}, "recent": [], "comments": [], "votes": {}, "devices": {},
      "conf": {}, "shows": {}, "skips": [], "next_id": 50001}

COLOURS = {"red": (200, 40, 40), "green": (40, 150, 60), "blue": (40, 80, 200), "orange": (240, 140, 20),
           "purple": (120, 50, 160), "teal": (20, 140, 140), "navy": (20, 30, 90), "maroon": (120, 20, 40),
           "olive": (110, 120, 30), "grey": (110, 110, 110), "yellow": (230, 200, 40), "pink": (230, 110, 160),
           "brown": (120, 80, 40), "black": (0, 0, 0), "white": (255, 255, 255)}


def load():
    global data, mtime
    try:
        m = os.stat(DATA).st_mtime
        if m != mtime:
            with open(DATA, encoding="utf-8") as fh:
                data = json.load(fh)
            mtime = m
    except (OSError, ValueError) as e:
        if not data:
            raise
        print("data file not read again:", e, file=sys.stderr)


def ts(o):
    # absolute "time", else "age" in seconds before the server started, else first time seen
    if "time" in o:
        return int(o["time"])
    if "age" in o:
        return START - int(o["age"])
    return seen.setdefault(str(o["id"]), int(time.time()))


def users():
    out = {str(u["id"]): dict(u) for u in data.get("users", [])}
    for uid, u in st["users"].items():
        if uid in out:
            out[uid].update(u)
        elif "login" in u:
            out[uid] = dict(u)
    return out


def token(u):
    return u.get("token") or "t" + hashlib.sha1(("%s:%s" % (u["login"], u["password"])).encode()).hexdigest()


def find_user(name):
    name = name.strip().lower()
    return next((u for u in users().values() if name and name in (u["login"].lower(), u["email"].lower())), None)


def authed(f, ln="ln", te="te"):
    u = find_user(f.get(ln, ""))
    return u if u and f.get(te) == token(u) else None


def subscribed(u):
    return bool(u) and int(u.get("subscribed", 0)) == 1


def unb64(s):
    try:
        return base64.b64decode("".join(s.split())).decode("utf-8")
    except ValueError:
        return None


def key(nid):
    return hashlib.md5(("k" + nid).encode()).hexdigest()[:8]


def on_host(o, host):
    # "/img/..." and "/video/..." strings in the data become URLs on this server
    if isinstance(o, dict):
        return {k: on_host(v, host) for k, v in o.items()}
    if isinstance(o, list):
        return [on_host(v, host) for v in o]
    return "http://%s%s" % (host, o) if isinstance(o, str) and o.startswith(("/img/", "/video/")) else o


def img(host, name, size=""):
    return "http://%s/img/%s%s.png" % (host, name, size)


def views(n):
    return int(n.get("views", 0)) + st["views"].get(str(n["id"]), 0)


def online(n):
    nid = str(n["id"])
    return int(n.get("online", 0)) + sum(1 for t, i in st["recent"] if i == nid and t > time.time() - ONLINE_SECS)


def comments_of(nid):
    cs = [c for c in data.get("comments", []) if str(c["news"]) == nid]
    cs += [c for c in st["comments"] if c["news"] == nid and not c["held"]]
    return sorted(cs, key=lambda c: (ts(c), int(c["id"])), reverse=True)


def comment_json(c):
    return {"id": str(c["id"]), "user_id": str(c.get("user_id", 0)), "login": c["login"], "text": c["text"],
            "timestamp": str(ts(c)), "reply_comment_id": str(c.get("reply_comment_id", 0)),
            "reply_user_id": str(c.get("reply_user_id", 0)), "reply_user_login": c.get("reply_user_login", "")}


def news_sorted():
    return sorted(data.get("news", []), key=ts, reverse=True)


def find(nid):
    for kind in ("news", "polls", "ads"):
        for n in data.get(kind, []):
            if str(n["id"]) == str(nid):
                return kind, n
    return None, None


def item(n, host, user, short=False):
    nid = str(n["id"])
    o = {"id": nid, "title": n["title"], "timestamp": str(ts(n)), "project": n.get("project", ""), "k": key(nid),
         "cnt_view": str(views(n)), "cnt_comm": str(len(comments_of(nid)))}
    if n.get("closed"):
        o["closed"] = int(n["closed"])
    if short:
        o["online"] = online(n)
        return o
    text = n.get("text", "")
    if n.get("closed"):
        if subscribed(user):
            o["closed_part_full_text"] = text
        else:
            o["closed_short"] = n.get("closed_short", "")
            text = n.get("teaser", "")
    o.update(text=text, url=n.get("url", "https://portal.example/news/%s" % nid),
             comm=str(n.get("comm", 0)), mod_status=str(n.get("mod_status", 1)))
    names = n.get("images", [])
    if names:
        o.update(images=[img(host, c) for c in names], thumbs=[img(host, c, "-160x120") for c in names],
                 hd=[img(host, c, "-1280x720") for c in names], thumb=img(host, names[0], "-160x120"))
    for k in ("videos", "embed"):
        if n.get(k):
            o[k] = on_host(n[k], host)
    return o


def poll_item(p, host, user):
    o = item(p, host, user)
    pid = str(p["id"])
    votes = st["votes"].get(pid, {})
    nums = {str(x["item_id"]): int(x.get("num", 0)) for x in p["params"]}
    for v in votes.values():
        nums[str(v)] = nums.get(str(v), 0) + 1
    total = sum(nums.values())
    o["params"] = [{"item_id": int(x["item_id"]), "title": x["title"], "num": nums[str(x["item_id"])],
                    "percent": round(100.0 * nums[str(x["item_id"])] / total, 1) if total else 0} for x in p["params"]]
    o.update(special=1, type="poll", total_votes=str(total))
    for k in ("short", "icon", "info_msg", "info_url", "font_size", "hide_result", "strict"):
        if k in p:
            o[k] = p[k]
    mine = votes.get(str(user["id"])) if user else None
    o["can_vote"] = mine is None
    if mine:
        o["vote_id"] = mine
    return o


def ad_json(a, host, prev_ids):
    aid, t = int(a["id"]), int(a["target"])
    ext = a.get("extension", "png")
    m = re.search(r"-(\d+)x(\d+)$", a["image"])
    w, h = (int(m.group(1)), int(m.group(2))) if m else (640, 360)
    path = "http://%s/img/%s.%s" % (host, a["image"], ext)
    o = {"id": aid, "ad_id": aid, "target": t, "ad_ids": ",".join(prev_ids + [str(aid)]),
         "showed_ad_time": "%d:%d" % (t, time.time()), "banner_id": int(a.get("banner_id", aid)),
         "extension": ext, "banner_sd": path, "banner_hd": path, "close_icon": img(host, "grey", "-48x48"),
         "url": a.get("url", ""), "bg_color": a.get("bg_color", ""), "title_color": a.get("title_color", ""),
         "open_type": int(a.get("open_type", 1)), "ad_type": int(a.get("open_type", 1)),
         "scale_type": int(a.get("scale_type", 0)), "size": int(a.get("size", t)), "width": w, "height": h,
         "aspect_ratio": "%d:%d" % (w, h), "pid": 46, "nid": 0}
    if t == 5:
        o.update(special=1, type="ad", special_type="ad", title=a.get("title", ""), timestamp=str(ts(a)),
                 text=a.get("text", ""), project=a.get("project", ""))
    return o


def pick_ad(target, shown):
    # the first ad of the target that the app has not shown yet; all shown starts the round again
    ads = [a for a in data.get("ads", []) if int(a["target"]) == target]
    ids = [s.strip() for s in str(shown).split(",") if s.strip() not in ("", "0")]
    for a in ads:
        if str(a["id"]) not in ids:
            return a, ids
    return (ads[0], []) if ads else (None, [])


def feed(q, f, host):
    user = authed(f)
    lst = news_sorted()
    paging = "next" in q or "prev" in q
    if "real_time" in q:
        out = [item(n, host, user, True) for n in sorted((n for n in lst if online(n) > 0), key=online, reverse=True)]
    elif "top" in q:
        out = [item(n, host, user) for n in sorted(lst, key=views, reverse=True)]
    elif "next" in q:
        out = [item(n, host, user) for n in lst if ts(n) < int(q["next"] or 0)]
    elif "prev" in q:
        out = [item(n, host, user) for n in lst if ts(n) > int(q["prev"] or 0)][-PAGE:]
    else:
        out = [item(n, host, user) for n in lst]
    out = out[:PAGE]
    if f.get("accept_special") == "1" and not paging:
        if data.get("polls"):
            out.insert(min(1, len(out)), poll_item(data["polls"][0], host, user))
        if f.get("accept_ad") == "1":
            a, ids = pick_ad(5, f.get("ad_ids", "0"))
            if a:
                out.insert(min(4, len(out)), ad_json(a, host, ids))
    return out


def device_report(f):
    dev = data.get("device", {})
    ned = int(f.get("ned") or 0)
    d = st["devices"].get(ned)
    if not d or d.get("ate") != f.get("ate"):
        d = next((x for x in st["devices"].values() if x.get("iid") == f.get("iid")), None)
    if not d or not d.get("ate"):
        ned = max(st["devices"], default=100) + 1
        d = st["devices"].setdefault(ned, {"ned": ned})
        d["ate"] = secrets.token_hex(112)
    d.update(iid=f.get("iid", ""), fcm_token=f.get("fcm_token", ""))
    d.setdefault("info", {}).update((k, v) for k, v in f.items() if k not in ("ate", "te", "iid", "fcm_token", "ned"))
    date = str(dev.get("upd_not_date", ""))
    out = {"success": True, "new_token": d["ate"], "ned": d["ned"], "upd_not_date": date, "msg": dev.get("msg", ""),
           "upd_not": bool(dev.get("upd_not")) and f.get("upd_not", "") != date}
    if f.get("te"):
        u = users().get(f.get("ud", ""))
        if dev.get("token_expired") or not u or token(u) != f["te"]:
            out["token_expired"] = True
        elif dev.get("subscription_expired") or (f.get("us") == "1" and not subscribed(u)):
            out["subscription_expired"] = True
    done = "1" in st["conf"].get("device:%d" % d["ned"], {}).get("groups", [])
    out["show_tab_badge"] = bool(dev.get("show_tab_badge")) and not done
    return out


def account(q, f):
    if "aki_usr" in q:
        u = find_user(f.get("aki_login", ""))
        if not u or unb64(f.get("aki_password", "")) != u["password"]:
            return {"success": False, "message": "Wrong login or password."}
        out = {"success": True, "aki_token": token(u), "id": str(u["id"]), "nickname": u["login"],
               "aki_email": u["email"], "subscribed": 1 if subscribed(u) else 0}
        vote = st["votes"].get(f.get("poll_id", ""), {}).get(str(u["id"]))
        if vote:
            out["vote_id"] = vote
        return out
    if "aki_sign_up_usr" in q:
        login, email = f.get("sign_up_login", "").strip(), f.get("sign_up_email", "").strip()
        pwd = unb64(f.get("sign_up_password", ""))
        if find_user(login) or find_user(email):
            return {"success": False, "exists": True}
        if not re.match(r"^[\w.-]{3,}$", login) or not re.match(r"^[^@\s]+@[^@\s]+\.\w+$", email) or not pwd or len(pwd) < 6:
            return {"success": False, "filter": True}
        uid = str(max([int(i) for i in users()] + [100]) + 1)
        st["users"][uid] = {"id": uid, "login": login, "email": email, "password": pwd, "subscribed": 0}
        return {"success": True}
    email, pwd = f.get("forget_pwd_email", "").strip(), unb64(f.get("forget_pwd_password", ""))
    if not pwd or len(pwd) < 6 or not re.match(r"^[^@\s]+@[^@\s]+\.\w+$", email):
        return {"success": False, "filter": True}
    u = next((u for u in users().values() if u["email"].lower() == email.lower()), None)
    if not u:
        return {"success": False, "exists": False}
    st["users"].setdefault(str(u["id"]), {})["password"] = pwd
    return {"success": True}


def news_answer(q, f, host):
    if "aki_comms" in q:
        cs = comments_of(f.get("aki_n_id", ""))
        if q.get("next"):
            cs = [c for c in cs if ts(c) < int(q["next"])]
        return [comment_json(c) for c in cs[:COMM_PAGE]]
    if "add_comm" in q:
        nid = f.get("aki_news_id", "")
        kind, n = find(nid)
        u = authed(f, "user_login", "user_token")
        if not n:
            return {"success": False, "message": "No such news item."}
        if not u:
            return {"success": False, "message": "Please sign in to comment."}
        if int(n.get("comm", 0)) in (1, 2):
            return {"success": False, "closed": 1}
        if not subscribed(u):
            return {"success": False, "message": "Only subscribers can comment."}
        if not f.get("comment_text", "").strip():
            return {"success": False, "message": "The comment is empty."}
        c = {"id": st["next_id"], "news": str(n["id"]), "user_id": u["id"], "login": u["login"],
             "text": f["comment_text"].strip(),
             "time": max([int(time.time())] + [x["time"] + 1 for x in st["comments"]]), "reply_comment_id": f.get("reply_comment_id", "0"),
             "reply_user_id": f.get("reply_user_id", "0"), "reply_user_login": f.get("reply_user_login", ""),
             "held": int(n.get("mod_status", 1)) in (2, 4)}
        st["next_id"] += 1
        st["comments"].append(c)
        return {"success": True, "pre_mod": 0} if c["held"] else {"success": True, "pre_mod": 1, "new_comment": [comment_json(c)]}
    if "aki_vote" in q:
        u = authed(f)
        kind, p = find(f.get("poll_id", ""))
        if kind != "polls":
            return {"success": False, "msg": "No such poll."}
        if not u:
            return {"success": False, "msg": "Please sign in to vote."}
        if f.get("voted_id") not in [str(x["item_id"]) for x in p["params"]]:
            return {"success": False, "msg": "No such option."}
        votes = st["votes"].setdefault(str(p["id"]), {})
        if str(u["id"]) in votes:
            return {"success": False, "msg": "You have already voted in this poll."}
        votes[str(u["id"])] = int(f["voted_id"])
        return {"success": True, "msg": "Thank you, your vote has been counted.", "vote_id": int(f["voted_id"])}
    kind, n = find(f.get("aki_p_n_id", ""))
    user = authed(f)
    if kind == "news":
        return item(n, host, user)
    if kind == "polls":
        return poll_item(n, host, user)
    return ad_json(n, host, []) if kind == "ads" else {}


def answer(q, f, host):
    if "stats" in q:  # read-only look at what the server keeps
        out = {k: v for k, v in st.items() if k not in ("users", "recent")}
        out["new_users"] = [u["login"] for u in st["users"].values() if "login" in u]
        return out
    if "show_ad" in q:
        st["shows"][f.get("ad_id", "0")] = st["shows"].get(f.get("ad_id", "0"), 0) + 1
        return "1"
    if "skip_ad" in q:
        st["skips"].append({k: f.get(k, "") for k in ("ad_id", "target", "banner_id", "skip_from")})
        return "1"
    if {"aki_usr", "aki_sign_up_usr", "aki_forget_pwd"} & q.keys():
        return account(q, f)
    if "aki_conf" in q:
        conf = st["conf"].setdefault("device:" + f.get("ned", "0"), {"groups": []})
        if authed(f):
            conf["user"] = f.get("ud", "")
        conf[f.get("key", "")] = f.get("value", "")
        conf["groups"].append(f.get("group", ""))
        return {"success": True}
    if "aki_fcm" in q:
        ned = int(f.get("ned") or 0)
        d = st["devices"].setdefault(ned, {"ned": ned})
        if "fcm_token" in f:
            d["fcm_token"] = f["fcm_token"]
            return {"success": True, "p46_topnews_android": int(d.get("topnews", data.get("device", {}).get("topnews", 1)))}
        d["topnews"] = int(f.get("subscribe") or 0)
        return {"success": True}
    if {"aki_comms", "add_comm", "aki_vote", "aki_news_item"} & q.keys():
        return news_answer(q, f, host)
    if "up" in q:
        kind, n = find(q["up"])
        if not n or q.get("k") != key(str(n["id"])):
            return {"success": False}
        st["views"][str(n["id"])] = st["views"].get(str(n["id"]), 0) + 1
        st["recent"] = [r for r in st["recent"] if r[0] > time.time() - ONLINE_SECS] + [(time.time(), str(n["id"]))]
        return {"success": True}
    if "appsearch" in q:
        s, user = q["appsearch"].strip().lower(), authed(f)
        if len(s) < 2:
            return []
        hits = [n for n in news_sorted()
                if s in n["title"].lower() or s in re.sub(r"<[^>]+>", " ", n.get("text", "") + n.get("teaser", "")).lower()]
        return [item(n, host, user) for n in hits[:PAGE]]
    if "tm" in q:
        return str(sum(1 for n in data.get("news", []) if ts(n) > int(q["tm"] or 0)))
    if "next_target" in f:
        try:
            params = json.loads(f.get("target_params") or "{}")
        except ValueError:
            params = {}
        out = {}
        for t in (f.get("target", "0"), f["next_target"]):
            a, ids = pick_ad(int(t or 0), params.get(t, {}).get("ad_ids", "0"))
            if a:
                out[t] = ad_json(a, host, ids)
        return out
    if "iid" in f and "fcm_token" in f:
        return device_report(f)
    if q:
        return feed(q, f, host)
    return None


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def gif(w, h, rgb):
    # two frames (the colour, then a darker one), 4-colour palette, LZW with 3-bit codes:
    # a clear code before every two pixels keeps the code width from growing
    pal = bytes(rgb) + bytes(c // 2 for c in rgb) + b"\xff\xff\xff\x00\x00\x00"
    out = b"GIF89a" + struct.pack("<HHBBB", w, h, 0xF1, 0, 0) + pal + b"\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00"
    for colour in (0, 1):
        codes = []
        for i in range(0, w * h, 2):
            codes += [4, colour, colour] if i + 1 < w * h else [4, colour]
        bits = nbits = 0
        lzw = bytearray()
        for c in codes + [5]:
            bits |= c << nbits
            nbits += 3
            while nbits >= 8:
                lzw.append(bits & 255)
                bits, nbits = bits >> 8, nbits - 8
        if nbits:
            lzw.append(bits)
        blocks = b"".join(bytes([len(lzw[i:i + 255])]) + lzw[i:i + 255] for i in range(0, len(lzw), 255))
        out += (b"\x21\xf9\x04\x04" + struct.pack("<H", 50) + b"\x00\x00" + b"\x2c"
                + struct.pack("<HHHHB", 0, 0, w, h, 0) + b"\x02" + blocks + b"\x00")
    return out + b"\x3b"


def image(name):
    # <colour or rrggbb>[-WxH].png|gif, e.g. red.png, 3366cc-160x120.png, orange-320x50.gif
    m = re.match(r"^([a-z]+|[0-9a-f]{6})(?:-(\d+)x(\d+))?\.(png|gif)$", name)
    if not m:
        return None
    c, w, h, ext = m.groups()
    rgb = COLOURS.get(c) or (tuple(bytes.fromhex(c)) if re.match(r"^[0-9a-f]{6}$", c)
                             else tuple(hashlib.md5(c.encode()).digest()[:3]))
    w, h = min(int(w or 640), 2000), min(int(h or 360), 2000)
    if name not in images:
        images[name] = png(w, h, rgb) if ext == "png" else gif(min(w, 400), min(h, 400), rgb)
    return images[name]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.reply(b"")

    def do_POST(self):
        self.reply(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def reply(self, body):
        u = urlsplit(self.path)
        if u.path.startswith("/img/"):
            with lock:
                pic = image(u.path[5:])
            if pic:
                return self.send(200, pic, "image/" + u.path[-3:])
            return self.send(404, b"no such image", "text/plain")
        if u.path.startswith("/video/"):
            return self.send(404, b"no video here", "text/plain")
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        f = {k: v[-1] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
        try:
            with lock:
                load()
                res = answer(q, f, host)
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            return self.send(400, ("bad request: %r" % e).encode(), "text/plain")
        if res is None:
            self.send(200, b"<html><body><h1>Stand-in server</h1></body></html>", "text/html; charset=utf-8")
        elif isinstance(res, str):
            self.send(200, res.encode(), "text/plain; charset=utf-8")
        else:
            self.send(200, json.dumps(res, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, code, payload, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    load()
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8046), Handler)
    print("stand-in server on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
