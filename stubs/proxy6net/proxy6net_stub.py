#!/usr/bin/env python3
"""Stand-in for the proxy provider's HTTP API (not the real service), for local runs of
bootstrapper's Proxy6NetClient.

Answers GET /<key>/getproxy with the proxies listed in a file, in the provider's JSON shape:
  {"status": "yes", ..., "list_count": N, "list": {"<id>": {"id", "host", "port", "user", "pass",
   "type", "country", ...}, ...}}
Any other key gets the provider's error answer: {"status": "no", "error_id": 100, "error": "Error key"}.
Any other path gets 404.

The proxies file is read again on every request, one proxy per line, fields separated by blanks:
  host port user password type country      (type: http or socks; country: two-letter code, e.g. ru)
Blank lines and lines starting with # are skipped.

Start: python3 stubs/proxy6net/proxy6net_stub.py --key KEY --proxies FILE [--host 127.0.0.1] [--port 8095]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def read_proxies(path):
    proxies = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            host, port, user, password, kind, country = line.split()
            pid = str(len(proxies) + 1)
            proxies[pid] = {"id": pid, "ip": host, "host": host, "port": port, "user": user,
                            "pass": password, "type": kind, "country": country, "active": "1"}
    return proxies


def make_handler(key, proxies_file):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            parts = self.path.split("?")[0].strip("/").split("/")
            if len(parts) != 2 or parts[1] != "getproxy":
                self.send_error(404)
                return
            if parts[0] == key:
                proxies = read_proxies(proxies_file)
                body = {"status": "yes", "user_id": "1", "balance": "0", "currency": "RUB",
                        "list_count": len(proxies), "list": proxies}
            else:
                body = {"status": "no", "error_id": 100, "error": "Error key"}
            data = json.dumps(body).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the proxy provider's HTTP API")
    parser.add_argument("--key", required=True, help="the API key it accepts")
    parser.add_argument("--proxies", required=True, help="file listing the proxies")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8095)
    args = parser.parse_args()
    read_proxies(args.proxies)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(args.key, args.proxies))
    print(f"proxy provider stand-in on http://{args.host}:{args.port}/{{key}}/getproxy", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
