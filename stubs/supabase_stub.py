#!/usr/bin/env python3
"""Local stand-in for the hosted Supabase backend the app talks to, for local runs and tests.

Start:  python3 stubs/supabase_stub.py [port]     (default port 54321, listens on 127.0.0.1)
Point the Supabase client at http://127.0.0.1:<port> with any anon key.

It answers the part of the Supabase HTTP API the app uses, in the JSON shapes the Kotlin client
(supabase-kt: auth-kt, postgrest-kt) parses. Everything lives in memory and is gone when the
process ends.

Auth (/auth/v1) is a plain stand-in: accounts are email + password, sign-up confirms at once and
returns a session, no mail is sent. Access tokens are HS256 JWTs signed with a per-run secret;
their "sub" is the user id and each names a session that logout revokes.
    POST /auth/v1/signup
    POST /auth/v1/token?grant_type=password | refresh_token
    POST /auth/v1/recover
    POST /auth/v1/logout?scope=local|global|others
    GET  /auth/v1/user

REST (/rest/v1) serves the single table "tasks" the way PostgREST does:
    GET    /rest/v1/tasks?select=*&<col>=eq.<value>...
    POST   /rest/v1/tasks    insert; with "Prefer: resolution=merge-duplicates" an upsert on id
                             (or ?on_conflict=), "resolution=ignore-duplicates" skips existing rows
    DELETE /rest/v1/tasks?<filters>
"""

import base64
import hashlib
import hmac
import json
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

ACCESS_TOKEN_TTL = 3600  # seconds
JWT_SECRET = secrets.token_bytes(32)
MIN_PASSWORD_LENGTH = 6

LOCK = threading.Lock()
USERS = {}           # email -> {"id", "email", "password", "created_at", "user_metadata", ...}
USERS_BY_ID = {}     # id -> same dict
SESSIONS = {}        # session id -> {"user_id", "refresh_token"}
REFRESH_TOKENS = {}  # refresh token -> session id

# ── the tasks table: column -> (type, nullable, default) ──────────────────────
TASKS_COLUMNS = {
    "id": ("text", False, None),
    "user_id": ("text", False, None),
    "content": ("text", False, None),
    "created_at": ("bigint", False, None),
    "duration_days": ("integer", False, None),
    "deadline_at": ("bigint", False, None),
    "status": ("text", False, "ACTIVE"),
    "completed_at": ("bigint", True, None),
    "deleted_at": ("bigint", True, None),
    "attachment_path": ("text", True, None),
    "reset_count": ("integer", False, 0),
    "completed_color_progress": ("real", True, None),
    "notified_50_percent": ("boolean", False, False),
    "notified_80_percent": ("boolean", False, False),
    "updated_at": ("bigint", False, None),
}
TASKS_PRIMARY_KEY = "id"
TABLES = {"tasks": {"columns": TASKS_COLUMNS, "rows": {}}}  # rows: primary key -> row dict

# query parameters PostgREST reads itself rather than as column filters
RESERVED_PARAMS = {"select", "order", "limit", "offset", "columns", "on_conflict", "and", "or"}


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


# ── tokens ───────────────────────────────────────────────────────────────────
def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def make_access_token(user, session_id):
    header = {"alg": "HS256", "typ": "JWT"}
    issued = int(time.time())
    payload = {
        "sub": user["id"],
        "email": user["email"],
        "aud": "authenticated",
        "role": "authenticated",
        "session_id": session_id,
        "iat": issued,
        "exp": issued + ACCESS_TOKEN_TTL,
    }
    signing_input = b64url(json.dumps(header).encode()) + "." + b64url(json.dumps(payload).encode())
    signature = hmac.new(JWT_SECRET, signing_input.encode(), hashlib.sha256).digest()
    return signing_input + "." + b64url(signature)


def read_access_token(token):
    """Returns (user, session_id) for a valid, unexpired token of a live session, else None."""
    try:
        header, payload, signature = token.split(".")
        expected = hmac.new(JWT_SECRET, (header + "." + payload).encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(expected, b64url_decode(signature)):
            return None
        claims = json.loads(b64url_decode(payload))
    except (ValueError, json.JSONDecodeError):
        return None
    if claims.get("exp", 0) < time.time():
        return None
    session_id = claims.get("session_id")
    if session_id not in SESSIONS:
        return None
    user = USERS_BY_ID.get(claims.get("sub"))
    return (user, session_id) if user else None


def user_json(user):
    return {
        "id": user["id"],
        "aud": "authenticated",
        "role": "authenticated",
        "email": user["email"],
        "email_confirmed_at": user["created_at"],
        "confirmed_at": user["created_at"],
        "phone": "",
        "last_sign_in_at": user.get("last_sign_in_at"),
        "app_metadata": {"provider": "email", "providers": ["email"]},
        "user_metadata": user["user_metadata"],
        "identities": [],
        "created_at": user["created_at"],
        "updated_at": user["updated_at"],
        "is_anonymous": False,
    }


def new_session(user, session_id=None):
    """Issues tokens for a new session, or fresh tokens for session_id (refresh)."""
    if session_id is None:
        session_id = str(uuid.uuid4())
        SESSIONS[session_id] = {"user_id": user["id"], "refresh_token": None}
    old_refresh = SESSIONS[session_id]["refresh_token"]
    if old_refresh:
        REFRESH_TOKENS.pop(old_refresh, None)
    refresh_token = secrets.token_urlsafe(24)
    SESSIONS[session_id]["refresh_token"] = refresh_token
    REFRESH_TOKENS[refresh_token] = session_id
    user["last_sign_in_at"] = now_iso()
    return {
        "access_token": make_access_token(user, session_id),
        "token_type": "bearer",
        "expires_in": ACCESS_TOKEN_TTL,
        "expires_at": int(time.time()) + ACCESS_TOKEN_TTL,
        "refresh_token": refresh_token,
        "user": user_json(user),
    }


def revoke_session(session_id):
    session = SESSIONS.pop(session_id, None)
    if session and session["refresh_token"]:
        REFRESH_TOKENS.pop(session["refresh_token"], None)


class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(body)
        self.status = status
        self.body = body


def auth_error(status, error_code, msg, **extra):
    return ApiError(status, dict({"code": status, "error_code": error_code, "msg": msg}, **extra))


def rest_error(status, code, message, details=None, hint=None):
    return ApiError(status, {"code": code, "details": details, "hint": hint, "message": message})


# ── auth endpoints ───────────────────────────────────────────────────────────
def check_email(email):
    if not isinstance(email, str) or not email.strip():
        raise auth_error(400, "validation_failed", "An email address is required")
    email = email.strip().lower()
    local, _, domain = email.partition("@")
    if not local or "." not in domain or " " in email:
        raise auth_error(400, "email_address_invalid", 'Email address "%s" is invalid' % email)
    return email


def auth_signup(body):
    email = check_email(body.get("email"))
    password = body.get("password")
    if not isinstance(password, str) or not password:
        raise auth_error(422, "validation_failed", "Signup requires a valid password")
    if len(password) < MIN_PASSWORD_LENGTH:
        raise auth_error(422, "weak_password",
                         "Password should be at least %d characters." % MIN_PASSWORD_LENGTH,
                         weak_password={"reasons": ["length"]})
    if email in USERS:
        raise auth_error(422, "user_already_exists", "User already registered")
    created = now_iso()
    user = {
        "id": str(uuid.uuid4()),
        "email": email,
        "password": password,
        "created_at": created,
        "updated_at": created,
        "user_metadata": body.get("data") or {},
    }
    USERS[email] = user
    USERS_BY_ID[user["id"]] = user
    return 200, new_session(user)


def auth_token(params, body):
    grant_type = params.get("grant_type")
    if grant_type == "password":
        email = body.get("email")
        password = body.get("password")
        user = USERS.get(email.strip().lower()) if isinstance(email, str) else None
        if user is None or not isinstance(password, str) or not hmac.compare_digest(
                user["password"].encode(), password.encode()):
            raise auth_error(400, "invalid_credentials", "Invalid login credentials")
        return 200, new_session(user)
    if grant_type == "refresh_token":
        session_id = REFRESH_TOKENS.get(body.get("refresh_token"))
        if session_id is None:
            raise auth_error(400, "refresh_token_not_found",
                             "Invalid Refresh Token: Refresh Token Not Found")
        user = USERS_BY_ID[SESSIONS[session_id]["user_id"]]
        return 200, new_session(user, session_id)
    raise auth_error(400, "validation_failed", "unsupported_grant_type")


def auth_recover(body):
    email = check_email(body.get("email"))
    # Like the hosted service, the answer does not tell whether the address has an account.
    if email in USERS:
        sys.stderr.write("supabase_stub: password recovery requested for %s\n" % email)
    return 200, {}


def bearer_user(headers):
    value = headers.get("Authorization", "")
    if not value.startswith("Bearer "):
        raise auth_error(401, "no_authorization", "This endpoint requires a Bearer token")
    found = read_access_token(value[len("Bearer "):].strip())
    if found is None:
        raise auth_error(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, "
                                         "token is expired or the session does not exist")
    return found


def auth_logout(params, headers):
    user, session_id = bearer_user(headers)
    scope = params.get("scope", "global")
    if scope == "local":
        revoke_session(session_id)
    else:
        for sid in [s for s, v in SESSIONS.items() if v["user_id"] == user["id"]]:
            if scope == "global" or sid != session_id:
                revoke_session(sid)
    return 204, None


def auth_user(headers):
    user, _ = bearer_user(headers)
    return 200, user_json(user)


# ── rest: the tasks table ────────────────────────────────────────────────────
def to_text(value):
    """A value as PostgREST compares it in a filter: its text form."""
    if value is None:
        return None
    if isinstance(value, bool):
        return "true" if value else "false"
    return str(value)


def coerce(column_type, text):
    if column_type in ("bigint", "integer"):
        return int(text)
    if column_type == "real":
        return float(text)
    if column_type == "boolean":
        lowered = text.lower()
        if lowered not in ("true", "false", "t", "f"):
            raise ValueError(text)
        return lowered in ("true", "t")
    return text


def parse_filters(table, params):
    """The app filters with eq only (PostgREST's <column>=eq.<value>)."""
    columns = table["columns"]
    filters = []
    for key, value in params:
        if key in RESERVED_PARAMS:
            continue
        if key not in columns:
            raise rest_error(400, "42703", "column tasks.%s does not exist" % key)
        op, _, operand = value.partition(".")
        if op != "eq":
            raise rest_error(400, "PGRST100", '"failed to parse filter (%s)" (line 1, column 1)' % value)
        column_type = columns[key][0]
        try:
            target = coerce(column_type, operand.strip('"') if operand.startswith('"') else operand)
        except ValueError:
            raise rest_error(400, "22P02", 'invalid input syntax for type %s: "%s"' % (column_type, operand))
        filters.append((key, target))
    return filters


def row_matches(row, filters):
    # SQL: comparing with NULL is never true
    return all(row.get(column) is not None and row.get(column) == target for column, target in filters)


def project(row, select):
    if select in (None, "", "*"):
        return dict(row)
    return {column: row.get(column) for column in (c.strip() for c in select.split(",")) if column}


def check_select(table, select):
    if select in (None, "", "*"):
        return
    for column in (c.strip() for c in select.split(",")):
        if column and column not in table["columns"]:
            raise rest_error(400, "42703", "column tasks.%s does not exist" % column)


def check_value(column, column_type, nullable, value):
    if value is None:
        if not nullable:
            raise rest_error(400, "23502", 'null value in column "%s" of relation "tasks" violates '
                                           'not-null constraint' % column)
        return None
    ok = {
        "text": lambda v: isinstance(v, str),
        "bigint": lambda v: isinstance(v, int) and not isinstance(v, bool),
        "integer": lambda v: isinstance(v, int) and not isinstance(v, bool) and -2**31 <= v < 2**31,
        "real": lambda v: isinstance(v, (int, float)) and not isinstance(v, bool),
        "boolean": lambda v: isinstance(v, bool),
    }[column_type](value)
    if not ok:
        raise rest_error(400, "22P02", 'invalid input syntax for type %s: "%s"' % (column_type, value))
    return float(value) if column_type == "real" else value


def parse_prefer(headers):
    prefer = {}
    for header in headers.get_all("Prefer") or []:
        for part in header.split(","):
            key, _, value = part.strip().partition("=")
            if key:
                prefer[key] = value
    return prefer


def rest_select(table, params, query):
    check_select(table, query.get("select"))
    filters = parse_filters(table, params)
    rows = [project(row, query.get("select")) for row in table["rows"].values() if row_matches(row, filters)]
    return 200, rows, {"Content-Range": ("0-%d/*" % (len(rows) - 1)) if rows else "*/*"}


def rest_insert(table, query, headers, body):
    columns = table["columns"]
    prefer = parse_prefer(headers)
    resolution = prefer.get("resolution")
    missing_default = prefer.get("missing") == "default"
    payload = body if isinstance(body, list) else [body]
    if not all(isinstance(item, dict) for item in payload):
        raise rest_error(400, "PGRST102", "All object keys must match")
    if "columns" in query:
        listed = [c.strip().strip('"') for c in query["columns"].split(",") if c.strip()]
    else:
        listed = list(dict.fromkeys(k for item in payload for k in item))
    for column in listed:
        if column not in columns:
            raise rest_error(400, "PGRST204", "Could not find the '%s' column of 'tasks' in the "
                                              "schema cache" % column)
    conflict_key = query.get("on_conflict", TASKS_PRIMARY_KEY)
    if conflict_key != TASKS_PRIMARY_KEY:
        raise rest_error(400, "42P10", "there is no unique or exclusion constraint matching the "
                                       "ON CONFLICT specification")

    # Validate the whole statement before touching the table, so it applies all or nothing.
    planned = []
    seen = set()
    for item in payload:
        given = {}
        for column in listed:
            if column in item:
                given[column] = item[column]
            elif missing_default:
                given[column] = columns[column][2]
            else:
                given[column] = None  # PostgREST fills absent keys with NULL
        key = given.get(TASKS_PRIMARY_KEY)
        existing = table["rows"].get(key)
        if key in seen:
            raise rest_error(400 if resolution else 409, "21000" if resolution else "23505",
                             "ON CONFLICT DO UPDATE command cannot affect row a second time"
                             if resolution else
                             'duplicate key value violates unique constraint "tasks_pkey"')
        seen.add(key)
        if existing is not None and resolution is None:
            raise rest_error(409, "23505", 'duplicate key value violates unique constraint "tasks_pkey"',
                             details="Key (id)=(%s) already exists." % key)
        if existing is not None and resolution == "ignore-duplicates":
            continue
        row = dict(existing) if existing is not None else {c: spec[2] for c, spec in columns.items()}
        row.update(given)
        for column, (column_type, nullable, _) in columns.items():
            row[column] = check_value(column, column_type, nullable, row[column])
        planned.append(row)

    for row in planned:
        table["rows"][row[TASKS_PRIMARY_KEY]] = row
    if prefer.get("return") == "representation":
        return 201, [project(row, query.get("select")) for row in planned], {}
    return 201, None, {}


def rest_delete(table, params, query, headers):
    filters = parse_filters(table, params)
    removed = [row for row in table["rows"].values() if row_matches(row, filters)]
    for row in removed:
        del table["rows"][row[TASKS_PRIMARY_KEY]]
    if parse_prefer(headers).get("return") == "representation":
        return 200, [project(row, query.get("select")) for row in removed], {}
    return 204, None, {}


# ── http plumbing ────────────────────────────────────────────────────────────
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "supabase-stub"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
            return data
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send_json(self, status, body, extra_headers=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        for key, value in (extra_headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if data:
            self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        params = parse_qsl(url.query, keep_blank_values=True)
        query = dict(params)
        raw = self.read_body()
        path = url.path.rstrip("/")
        try:
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, {"code": 400, "error_code": "bad_json",
                                     "msg": "Could not parse request body as JSON"})
            with LOCK:
                status, payload, extra = self.route(path, params, query, body)
        except ApiError as e:
            status, payload, extra = e.status, e.body, {}
        except Exception as e:  # a fault of the stub itself: answer instead of dropping the connection
            status, payload, extra = 500, {"code": 500, "error_code": "unexpected_failure", "msg": repr(e)}, {}
        self.send_json(status, payload, extra)

    def route(self, path, params, query, body):
        method = self.command
        if path.startswith("/auth/v1/"):
            endpoint = path[len("/auth/v1/"):]
            if not isinstance(body, dict):
                raise auth_error(400, "bad_json", "Could not read body into a JSON object")
            if method == "POST" and endpoint == "signup":
                status, payload = auth_signup(body)
            elif method == "POST" and endpoint == "token":
                status, payload = auth_token(query, body)
            elif method == "POST" and endpoint == "recover":
                status, payload = auth_recover(body)
            elif method == "POST" and endpoint == "logout":
                status, payload = auth_logout(query, self.headers)
            elif method == "GET" and endpoint == "user":
                status, payload = auth_user(self.headers)
            else:
                raise auth_error(404, "not_found", "Not Found")
            return status, payload, {}
        if path.startswith("/rest/v1/"):
            name = path[len("/rest/v1/"):]
            table = TABLES.get(name)
            if table is None:
                raise rest_error(404, "PGRST205", "Could not find the table 'public.%s' in the schema "
                                                  "cache" % name)
            if method == "GET":
                return rest_select(table, params, query)
            if method == "POST":
                return rest_insert(table, query, self.headers, body)
            if method == "DELETE":
                return rest_delete(table, params, query, self.headers)
            raise rest_error(405, "PGRST117", "Unsupported HTTP method: %s" % method)
        raise ApiError(404, {"message": "no Route matched with those values"})

    do_GET = handle_any
    do_POST = handle_any
    do_DELETE = handle_any
    do_PUT = handle_any
    do_PATCH = handle_any


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("supabase_stub: listening on http://127.0.0.1:%d\n" % port)
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
