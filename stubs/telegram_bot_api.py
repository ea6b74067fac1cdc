# Stand-in for the Telegram Bot API server: keeps what each chat is sent, returns it from getUpdates.
import json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

updates = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers['Content-Length'] or 0))
        form = body.decode() if 'urlencoded' in str(self.headers['Content-Type']) else ''
        args = parse_qsl(self.path.partition('?')[2]) + parse_qsl(form)
        result = updates
        if '/getUpdates' not in self.path:
            result = {key: int(value) if value.lstrip('-').isdigit() else value for key, value in args}
            result['chat'] = {'id': result.pop('chat_id')}
            if name := re.search(rb'filename="([^"]*)"', body):
                result['document'] = {'file_name': name[1].decode()}
            updates.append({'update_id': len(updates) + 1, 'message': result})
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({'ok': True, 'result': result}).encode())

    do_GET = do_POST


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
print('ready', flush=True)
server.serve_forever()
