#!/usr/bin/env python3
"""Stand-in for the news site's server, which cannot be reached from here.

It answers only what the app calls on the site, GET /m/ajax/notifications-dialog-check, on a
loopback port (python3 stubs/site_server.py [port], 8015 by default). Start the app with
main_url=http://127.0.0.1:<port> to point it here.

Its rule for "show": the notification prompt is shown when it has never been shown (count 0),
or when it has been shown fewer than MAX_SHOWN times and the last showing (date, sent as
"yyyy-MM-dd HH:mm:ss") is at least PAUSE ago. Every check is logged with what it was told.
"""
import json
import sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MAX_SHOWN = 3
PAUSE = timedelta(days=7)
TEXTS = {
    "body": "Allow notifications and hear of the news as it happens.",
    "body_settings": "Notifications are off for this app. Turn them on in the settings.",
    "positive": "Allow",
    "negative": "Not now",
    "settings": "Open settings",
}


def should_show(count, date):
    if count == 0:
        return True
    try:
        last = datetime.strptime(date, "%Y-%m-%d %H:%M:%S")
    except ValueError:
        return False
    return count < MAX_SHOWN and datetime.now() - last >= PAUSE


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/m/ajax/notifications-dialog-check":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            count = int(query.get("count", "0"))
        except ValueError:
            self.send_error(400, "count is not a number")
            return
        show = should_show(count, query.get("date", ""))
        print(f"notifications-dialog-check count={count} date={query.get('date')!r} -> show={show}", flush=True)
        body = json.dumps(dict(TEXTS, show=show)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8015
    print(f"site stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
