#!/usr/bin/env python3
"""Stand-in for the Dorvenex sync server (its sync-contacts function), which can't be had here.

Serves POST /functions/v1/sync-contacts on 127.0.0.1:PORT and reads DATA_FILE (default: sync_data.json
beside this file) on each request, so lines, devices and contacts can be edited while it runs.
An unknown line is refused with not_authorized; a device that its line does not list under
approved_devices is refused with device_pending_approval and its id is printed, to be approved by
adding it to the file. Otherwise it answers the line's version and contacts, each with a hash of its
fields. It keeps the last fcm_token of each device and prints it.

Usage: python3 stubs/sync_server.py PORT [DATA_FILE]
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "sync_data.json")
tokens = {}


def contact_hash(contact):
    fields = [str(contact.get(key)) for key in ("id", "display_name", "phone_number", "private_only")]
    return hashlib.sha256("|".join(fields).encode()).hexdigest()


class SyncHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/functions/v1/sync-contacts":
            self.reply(404, {"error": "not_found"})
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with open(DATA_FILE, encoding="utf-8") as data:
            line = json.load(data)["lines"].get(request.get("phone_number"))
        device_id = request.get("device_id")
        if line is None:
            self.reply(403, {"error": "not_authorized"})
            return
        if device_id not in line.get("approved_devices", []):
            print(f"pending device {device_id} for line {request.get('phone_number')}", flush=True)
            self.reply(403, {"error": "device_pending_approval"})
            return
        if request.get("fcm_token") and tokens.get(device_id) != request["fcm_token"]:
            tokens[device_id] = request["fcm_token"]
            print(f"fcm_token of device {device_id}: {tokens[device_id]}", flush=True)
        contacts = [dict(contact, hash=contact_hash(contact)) for contact in line.get("contacts", [])]
        self.reply(200, {"version": line["version"], "contacts": contacts})

    def reply(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), SyncHandler).serve_forever()
