#!/usr/bin/env python3
"""Stand-in for the campaign's PHP backend, which can't be had here (tests and local runs only).

It serves, under any base path (the app's base URL, e.g. http://127.0.0.1:PORT/backend/), the
endpoints the Karabayani client calls, as the client sends and reads them: sync-mobile.php
(validate_code, sync_download, check_binding, update_agent_device), submit-data.php,
api_update_submission.php, api_get_team_submissions.php, api_submission_status.php,
upload-file.php, get-forms-by-group.php, check-status.php,
update-profile.php and get-zones.php, plus the host-root JSON calls of AgentPerformanceService
(/api/get_agent_performance, /api/update_agent_status, /api/get_all_agents_performance).
It loads a seed (stubs/seed.json), keeps in memory what the app sends and later reads, and answers from it.

Start: python3 stubs/campaign_server.py --port 0 --seed stubs/seed.json [--verbose]
It listens on 127.0.0.1 only and prints one line "LISTENING <port>" on stdout when ready.
Test hooks: GET /__admin/state (the whole state as JSON), POST /__admin/reset (reload the seed),
POST /__admin/set_status {"type": "campaign"|"agent"|"submission", "id" or "group_code",
"status", optional "is_synchronized" (agent)}.
Python 3 standard library only.
"""
import argparse, base64, copy, datetime, hashlib, json, math, os, re, sys, threading, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.RLock()
SEED, STATE = {}, {}
VERBOSE = False
ACTIVE = ("active", "actif")
AGENT_STATUSES = ("active", "inactive", "suspended")
FILE_TYPES = ("images", "videos", "audio", "documents", "signatures")
AGENT_KEYS = ("id", "first_name", "last_name", "phone", "email", "city", "is_synchronized",
              "is_active", "agent_status", "synchronized_at", "device_info")

def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")

def parse_time(text):
    for fmt in ("%Y-%m-%d %H:%M:%S", "%Y-%m-%dT%H:%M:%S", "%Y-%m-%d"):
        try:
            return datetime.datetime.strptime(str(text or "")[:19], fmt)
        except ValueError:
            pass
    return None

def to_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default

def to_float(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None

def fail(message, **extra):
    return {"success": False, "message": message, **extra}

def reset():
    with LOCK:
        STATE.clear()
        STATE.update(campaigns=copy.deepcopy(SEED["campaigns"]), submissions=[], files={}, next_submission_id=1001)

# ---------------------------------------------------------------- lookups
def campaign_by_code(code):
    code = str(code or "").strip().upper()
    return next((c for c in STATE["campaigns"]
                 if code and c["campaign_supervisor"]["group_code"].upper() == code), None)

def campaign_by_cs(cs_id):
    return next((c for c in STATE["campaigns"] if c["campaign_supervisor"]["id"] == cs_id), None)

def find_agent(agent_id, camp=None):
    for c in [camp] if camp else STATE["campaigns"]:
        for a in c["agents"]:
            if a["id"] == agent_id: return c, a
    return None, None

def find_form(camp, form_id):
    return next((f for f in camp["forms"] if f["id"] == form_id), None)

def find_sub(server_id):
    return next((s for s in STATE["submissions"] if s["server_id"] == server_id), None)

def supervises(camp, sup_id):
    return sup_id in (camp["supervisor"]["id"], camp["campaign_supervisor"]["id"])

def agent_out(a):
    return {k: "" if a.get(k) is None else a[k] for k in AGENT_KEYS}

def opt(d, *keys):
    return {k: d.get(k) or "" for k in keys}

def form_sync(f):
    return {"id": f["id"], "title": f["title"], "description": f.get("description") or "",
            "json_structure": json.dumps(f["structure"], ensure_ascii=False), "quota": f.get("quota"),
            **opt(f, "priority", "instructions", "start_date", "end_date", "assignment_status", "zone_name")}

def form_api(f):
    return {"id": f["id"], "form_name": f["title"], "description": f.get("description") or "",
            "json_structure": json.dumps(f["structure"], ensure_ascii=False), "quota": f.get("quota"),
            "priority": f.get("priority") or "medium", "assignment_start": f.get("start_date") or "",
            "assignment_end": f.get("end_date") or "", **opt(f, "instructions", "assignment_status", "zone_name")}

def same_device(stored, sent):
    try:
        return json.loads(stored) == json.loads(sent)
    except ValueError:
        return stored.strip() == sent.strip()

def string_values(value):
    if isinstance(value, dict): return [s for v in value.values() for s in string_values(v)]
    if isinstance(value, list): return [s for v in value for s in string_values(v)]
    return [value] if isinstance(value, str) else []

def attach_files(answers, server_id):
    """Links the uploaded files whose path or URL appears among the answers to the submission."""
    found = set(string_values(answers))
    paths = [p for p, meta in STATE["files"].items() if p in found or meta["file_url"] in found]
    for p in paths:
        STATE["files"][p]["server_submission_id"] = server_id
    return paths

# ---------------------------------------------------------------- PHP endpoints
def sync_mobile(f, files, h):
    action = f.get("action", "")
    if action == "validate_code":
        c = campaign_by_code(f.get("group_code"))
        if not c: return fail("Code de groupe invalide ou inconnu")
        if c["campaign"]["status"].lower() not in ACTIVE:
            return fail("La campagne n'est pas active (statut : %s)" % c["campaign"]["status"])
        agents = [a for a in c["agents"] if a.get("is_active", 1)]
        return {"success": True, "message": "Code valide", "data": {
            "campaign_supervisor_id": c["campaign_supervisor"]["id"],
            "group_code": c["campaign_supervisor"]["group_code"],
            "zone": c["campaign_supervisor"].get("intervention_zone") or "",
            "campaign": c["campaign"], "supervisor": c["supervisor"],
            "available_agents": [agent_out(a) for a in agents if not a["is_synchronized"]],
            "synchronized_agents": [agent_out(a) for a in agents if a["is_synchronized"]]}}
    if action == "sync_download":
        c = campaign_by_cs(to_int(f.get("campaign_supervisor_id")))
        if not c: return fail("Superviseur de campagne introuvable")
        role, agent_id = f.get("user_role", ""), to_int(f.get("agent_id"))
        if role == "agent":
            a = find_agent(agent_id, c)[1]
            if not a: return fail("Agent introuvable dans ce groupe")
            if a["agent_status"].lower() not in ACTIVE:
                return fail("Agent non actif (statut : %s)" % a["agent_status"])
        elif role != "supervisor":
            return fail("Rôle inconnu : %s" % role)
        return {"success": True, "message": "Données de la campagne", "data": {
            "structure": c["structure"], "campaign": c["campaign"], "campaign_supervisor": c["campaign_supervisor"],
            "supervisor": c["supervisor"], "field_agents": [agent_out(a) for a in c["agents"]],
            "forms": [form_sync(x) for x in c["forms"]]}}
    if action == "check_binding":
        if f.get("user_role") != "agent":
            return {"success": True, "message": "Superviseur", "data": {"is_bound": True, "reason": "supervisor", "message": ""}}
        a = find_agent(to_int(f.get("agent_id")))[1]
        if not a:
            bound, reason, msg = False, "not_found", "Agent inconnu sur le serveur."
        elif not a["is_synchronized"]:
            bound, reason, msg = False, "unbound", "Votre appareil a été délié de ce compte."
        elif a["agent_status"].lower() not in ACTIVE:
            bound, reason, msg = False, "inactive", "Votre compte agent est %s." % a["agent_status"]
        elif a.get("device_info") and not same_device(a["device_info"], f.get("device_info", "")):
            bound, reason, msg = False, "device_mismatch", "Ce compte est lié à un autre appareil."
        else:
            bound, reason, msg = True, "bound", ""
        return {"success": True, "message": msg or "Appareil lié", "data": {"is_bound": bound, "reason": reason, "message": msg}}
    if action == "update_agent_device":
        a = find_agent(to_int(f.get("agent_id")))[1]
        if not a: return fail("Agent introuvable")
        bound = f.get("is_synchronized") in ("1", "true")
        a.update(is_synchronized=int(bound), device_info=f.get("device_info", "") if bound else "",
                 synchronized_at=now() if bound else "")
        return {"success": True, "message": "Appareil de l'agent mis à jour",
                "data": {"agent_id": a["id"], "is_synchronized": bound}}
    return fail("Action inconnue : %s" % action)

def submit_data(f, files, h):
    if f.get("action") != "submit": return fail("Action inconnue")
    c, a = find_agent(to_int(f.get("agent_id")))
    if not a: return fail("Agent introuvable")
    if f.get("group_code") and campaign_by_code(f["group_code"]) is not c:
        return fail("Code de groupe invalide pour cet agent")
    if a["agent_status"].lower() not in ACTIVE: return fail("Agent non actif (statut : %s)" % a["agent_status"])
    form = find_form(c, to_int(f.get("form_id")))
    if not form: return fail("Formulaire introuvable pour cette campagne")
    try:
        answers = json.loads(f.get("json_data", ""))
    except ValueError:
        return fail("json_data invalide")
    sid = STATE["next_submission_id"]
    STATE["next_submission_id"] += 1
    sub = {"server_id": sid, "form_id": form["id"], "agent_id": a["id"],
           "group_code": c["campaign_supervisor"]["group_code"], "json_data": f["json_data"],
           "latitude": to_float(f.get("latitude")), "longitude": to_float(f.get("longitude")),
           "collected_at": f.get("collected_at", ""), "synced_at": now(), "device_info": f.get("device_info", ""),
           "status": "submitted", "modified_by": "", "modified_at": "", "updated_at": "", "update_count": 0,
           "files": attach_files(answers, sid)}
    STATE["submissions"].append(sub)
    return {"success": True, "message": "Soumission enregistrée",
            "data": {"submission_id": sid}}

def apply_update(d):
    sub = find_sub(to_int(d.get("server_id")))
    if not sub: return None, "Soumission #%s introuvable" % d.get("server_id")
    text = d.get("json_data")
    text = text if isinstance(text, str) else json.dumps(text)
    try:
        answers = json.loads(text)
    except ValueError:
        return None, "json_data invalide"
    sub.update(json_data=text, modified_by=str(d.get("modified_by") or ""), modified_at=str(d.get("modified_at") or ""),
               updated_at=now(), update_count=sub["update_count"] + 1)
    for key in ("latitude", "longitude"):
        if to_float(d.get(key)) is not None:
            sub[key] = to_float(d[key])
    sub["files"] = sorted(set(sub["files"]) | set(attach_files(answers, sub["server_id"])))
    return sub, "Soumission #%d mise à jour" % sub["server_id"]

def batch(items, one, verb):
    results = [one(x) for x in items]
    ok = sum(1 for r in results if r[0])
    return {"success": True, "message": "%d/%d soumission(s) %s" % (ok, len(results), verb),
            "data": {"total": len(results), "success": ok, "failed": len(results) - ok}}

def update_submission(f, files, h):
    if f.get("action") == "update":
        sub, msg = apply_update(f)
        return {"success": True, "message": msg, "data": {"server_id": sub["server_id"], "updated_at": sub["updated_at"]}} if sub else fail(msg)
    if f.get("action") == "update_batch":
        try:
            items = json.loads(f.get("submissions", ""))
        except ValueError:
            return fail("submissions invalide")
        return batch(items, apply_update, "mise(s) à jour")
    return fail("Action inconnue")

def team_submissions(f, files, h):
    c = campaign_by_code(f.get("group_code"))
    if not c: return fail("Code de groupe invalide ou inconnu")
    if not supervises(c, to_int(f.get("supervisor_id"))): return fail("Superviseur non autorisé pour ce groupe")
    subs = [s for s in STATE["submissions"] if s["group_code"] == c["campaign_supervisor"]["group_code"] and s["status"] != "draft"]
    since = parse_time(f.get("last_sync_timestamp"))
    rows = []
    for s in subs:
        if since and parse_time(max(s["synced_at"], s["updated_at"])) <= since: continue
        a, form = find_agent(s["agent_id"], c)[1] or {}, find_form(c, s["form_id"]) or {}
        rows.append({**{k: s[k] for k in ("server_id", "form_id", "agent_id", "json_data", "latitude", "longitude",
                                          "collected_at", "synced_at", "status")},
                     "form_title": form.get("title", "Formulaire"), "form_description": form.get("description") or "",
                     "agent_code": "AG-%d" % s["agent_id"], "agent_first_name": a.get("first_name", ""),
                     "agent_last_name": a.get("last_name", ""), "agent_phone": a.get("phone") or "",
                     "agent_name": ("%s %s" % (a.get("first_name", ""), a.get("last_name", ""))).strip() or "Agent inconnu",
                     "agent_email": a.get("email") or ""})
    stats = {"total_submissions": len(subs), "total_agents": len({s["agent_id"] for s in subs}),
             "total_forms": len({s["form_id"] for s in subs}),
             "validated_count": sum(1 for s in subs if s["status"] == "validated"),
             "pending_count": sum(1 for s in subs if s["status"] in ("submitted", "pending")),
             "last_sync": max((s["synced_at"] for s in subs), default="")}
    return {"success": True, "message": "%d soumission(s) de l'équipe" % len(rows),
            "data": {"submissions": rows, "statistics": stats, "sync_timestamp": now()}}

def set_draft(server_id, deleted_by, reason):
    sub = find_sub(to_int(server_id))
    if not sub: return None, "Soumission #%s introuvable" % server_id
    old = sub["status"]
    sub.update(status="draft", deleted_by=deleted_by or "", delete_reason=reason or "", status_changed_at=now())
    return sub, old

def submission_status(f, files, h):
    by, reason = f.get("deleted_by", ""), f.get("reason", "")
    if f.get("action") == "set_draft":
        sub, old = set_draft(f.get("server_id"), by, reason)
        if not sub: return fail(old)
        return {"success": True, "message": "Soumission #%d passée en brouillon" % sub["server_id"],
                "data": {"server_id": sub["server_id"], "old_status": old, "new_status": "draft"}}
    if f.get("action") == "set_draft_batch":
        try:
            ids = json.loads(f.get("server_ids", ""))
        except ValueError:
            return fail("server_ids invalide")
        return batch(ids, lambda i: set_draft(i, by, reason), "passée(s) en brouillon")
    return fail("Action inconnue")

def upload_file(f, files, h):
    if "file" in files:
        name, mime, data = files["file"]
        name = f.get("file_name") or name
    elif f.get("file_data"):
        text = re.sub(r"^data:[^,]*,", "", f["file_data"]).strip()
        try:
            data = base64.b64decode(text + "=" * (-len(text) % 4))
        except ValueError:
            return 400, fail("file_data : base64 invalide")
        name, mime = f.get("file_name") or "fichier", ""
    else:
        return 400, fail("Aucun fichier reçu")
    agent_id, file_type = to_int(f.get("agent_id")), f.get("file_type") or "documents"
    if not data: return 400, fail("Fichier vide")
    if file_type not in FILE_TYPES: return 400, fail("Type de fichier inconnu : %s" % file_type)
    if "agent_id" in f and not find_agent(agent_id)[1]: return 403, fail("Agent introuvable")
    safe = re.sub(r"[^A-Za-z0-9._-]", "_", name.replace("\\", "/").rsplit("/", 1)[-1]) or "fichier"
    rel = "uploads/%ssubmission_%s/%s/%s" % ("agent_%d/" % agent_id if agent_id else "",
                                              to_int(f.get("submission_id"), 0), file_type, safe)
    base = urlsplit(h.path).path.rsplit("/", 1)[0] + "/"
    meta = {"file_path": rel, "file_url": "http://127.0.0.1:%d%s%s" % (h.server.server_port, base, rel),
            "relative_path": rel, "file_name": safe, "file_size": len(data)}
    STATE["files"][rel] = {**meta, "original_name": name, "file_type": file_type, "mime_type": mime,
                           "sha256": hashlib.sha256(data).hexdigest(), "submission_id": to_int(f.get("submission_id")),
                           "question_id": f.get("question_id", ""), "form_id": to_int(f.get("form_id")),
                           "agent_id": agent_id, "uploaded_at": now(), "server_submission_id": None}
    return {"success": True, "message": "Fichier reçu (%d octets)" % len(data), "data": meta}

def forms_by_group(f, files, h):
    c = campaign_by_code(f.get("group_code"))
    if not c: return fail("Code de groupe invalide ou inconnu", forms=[])
    forms = [form_api(x) for x in c["forms"]]
    return {"success": True, "message": "%d formulaire(s) trouvé(s)" % len(forms),
            "group_code": c["campaign_supervisor"]["group_code"], "forms": forms}

def check_status(f, files, h):
    if f.get("type") == "campaign":
        c = campaign_by_code(f.get("group_code"))
        if not c: return fail("Campagne introuvable")
        return {"success": True, "message": "Statut de la campagne", "data": {
            "campaign_id": c["campaign"]["id"], "group_code": c["campaign_supervisor"]["group_code"],
            "status": c["campaign"]["status"]}}
    if f.get("type") == "agent":
        a = find_agent(to_int(f.get("agent_id")))[1]
        if not a: return fail("Agent introuvable")
        return {"success": True, "message": "Statut de l'agent", "data": {
            "agent_id": a["id"], "status": a["agent_status"], "is_synchronized": bool(a["is_synchronized"])}}
    return fail("Type inconnu : %s" % f.get("type", ""))

def update_profile(f, files, h):
    pid, code = to_int(f.get("agent_id")), f.get("group_code", "")
    camp = campaign_by_code(code)
    if code and not camp: return fail("Code de groupe invalide ou inconnu")
    values = {k: str(f.get(k, "")).strip() for k in ("first_name", "last_name", "phone", "email", "city")}
    if f.get("is_supervisor") == "1":
        camp = camp or next((c for c in STATE["campaigns"] if supervises(c, pid)), None)
        if not camp or not supervises(camp, pid): return fail("Superviseur introuvable")
        camp["supervisor"].update(name=("%s %s" % (values["first_name"], values["last_name"])).strip(),
                                  phone=values["phone"], email=values["email"], city=values["city"])
    else:
        a = find_agent(pid, camp)[1]
        if not a: return fail("Agent introuvable")
        a.update(values)
    return {"success": True, "message": "Profil mis à jour avec succès"}

def area_sqm(polygon):
    ring = polygon["coordinates"][0]
    k = 111320 * math.cos(math.radians(sum(p[1] for p in ring) / len(ring)))
    xy = [(p[0] * k, p[1] * 110540) for p in ring]
    return round(abs(sum(x1 * y2 - x2 * y1 for (x1, y1), (x2, y2) in zip(xy, xy[1:] + xy[:1]))) / 2, 1)

def get_zones(f, files, h):
    c = campaign_by_code(f.get("group_code"))
    if not c: return fail("Code de groupe invalide ou inconnu", zones=[], total=0)
    agent_id = to_int(f.get("agent_id"), 0)
    if agent_id and not find_agent(agent_id, c)[1]: return fail("Agent introuvable dans ce groupe", zones=[], total=0)
    zones = [z for z in c["zones"] if z["type"] != "agent" or not agent_id or z.get("agent_id") == agent_id]
    points = [p for z in zones for ring in z["polygon"]["coordinates"] for p in ring]
    bounds = None
    if points:
        n, s = max(p[1] for p in points), min(p[1] for p in points)
        e, w = max(p[0] for p in points), min(p[0] for p in points)
        bounds = {"north": n, "south": s, "east": e, "west": w, "center": {"lat": (n + s) / 2, "lng": (e + w) / 2}}
    out = [{**z, "area_sqm": area_sqm(z["polygon"])} for z in zones]
    return {"success": True, "campaign_id": c["campaign"]["id"], "campaign_name": c["campaign"]["name"],
            "campaign_description": c["campaign"].get("description") or "", "zones": out, "total": len(out),
            "bounds": bounds, "sync_at": now(), "message": "%d zone(s) synchronisée(s)" % len(out)}

PHP = {"sync-mobile.php": sync_mobile, "submit-data.php": submit_data, "api_update_submission.php": update_submission,
       "api_get_team_submissions.php": team_submissions, "api_submission_status.php": submission_status,
       "upload-file.php": upload_file, "get-forms-by-group.php": forms_by_group, "check-status.php": check_status,
       "update-profile.php": update_profile, "get-zones.php": get_zones}

# ---------------------------------------------------------------- /api/ (AgentPerformanceService, JSON)
def agent_metrics(a, period):
    """Figures from the stored submissions: sync_rate is the share of what the agent sent that was
    not set back to draft; delays are synced_at minus collected_at, in seconds."""
    sent = [s for s in STATE["submissions"] if s["agent_id"] == a["id"]]
    kept = [s for s in sent if s["status"] != "draft"]
    when = lambda s: parse_time(s["collected_at"]) or parse_time(s["synced_at"])
    delay = lambda s: (parse_time(s["synced_at"]) - when(s)).total_seconds()
    recent = [s for s in kept if when(s) >= datetime.datetime.now() - datetime.timedelta(days=period)]
    last = max((s["updated_at"] or s["synced_at"] for s in sent), default=None)
    days = (datetime.datetime.now() - parse_time(last)).days if last else period
    m = {"id": a["id"], "first_name": a["first_name"], "last_name": a["last_name"], "status": a["agent_status"],
         "total_submissions": len(kept), "sync_rate": round(100.0 * len(kept) / len(sent), 1) if sent else 0.0,
         "last_activity_at": last, "inactivity_days": days, "days_since_last_activity": days,
         "recent_submissions": len(recent), "recent_synced": sum(1 for s in recent if s["synced_at"]),
         "avg_sync_delay": int(sum(map(delay, kept)) / len(kept)) if kept else None}
    return m, recent

def api_agent_performance(body):
    c, a = find_agent(to_int(body.get("agent_id")))
    if not a: return fail("Agent introuvable")
    if not supervises(c, to_int(body.get("supervisor_id"))): return fail("Superviseur non autorisé pour cet agent")
    period = to_int(body.get("period"), 30) or 30
    return {"success": True, "agent": agent_metrics(a, period)[0], "period_days": period}

def api_update_agent_status(body):
    c, a = find_agent(to_int(body.get("agent_id")))
    refused = {"agent_id": to_int(body.get("agent_id"), 0), "new_status": "", "changed_at": ""}
    if not a: return fail("Agent introuvable", **refused)
    if not supervises(c, to_int(body.get("supervisor_id"))):
        return fail("Superviseur non autorisé pour cet agent", **refused)
    status = str(body.get("new_status") or "").lower()
    if status not in AGENT_STATUSES: return fail("Statut invalide : %s" % status, **refused)
    a["agent_status"], changed_at = status, now()
    return {"success": True, "message": "Statut de l'agent mis à jour", "agent_id": a["id"], "new_status": status,
            "changed_at": changed_at}

def api_all_agents_performance(body):
    sup = to_int(body.get("supervisor_id"))
    camps = [c for c in STATE["campaigns"] if supervises(c, sup)]
    rows = []
    for a in [a for c in camps for a in c["agents"]]:
        m, recent = agent_metrics(a, 30)
        days = m["days_since_last_activity"]
        rows.append({**{k: m[k] for k in ("id", "first_name", "last_name", "status", "total_submissions", "sync_rate",
                                          "last_activity_at")}, "days_since_activity": days, "submissions_30days": len(recent),
                     "health_status": "ok" if m["last_activity_at"] and days <= 3 else
                     "warning" if m["last_activity_at"] and days <= 7 else "danger"})
    key = {"sync_rate": lambda r: -r["sync_rate"], "name": lambda r: (r["last_name"], r["first_name"]),
           "activity": lambda r: r["days_since_activity"]}.get(body.get("sort_by"), lambda r: -r["total_submissions"])
    rows.sort(key=key)
    active = sum(1 for r in rows if r["status"] == "active")
    stats = {"total_agents": len(rows), "active_agents": active, "inactive_agents": len(rows) - active,
             "avg_submissions": round(sum(r["total_submissions"] for r in rows) / len(rows), 2) if rows else 0.0,
             "avg_sync_rate": round(sum(r["sync_rate"] for r in rows) / len(rows), 1) if rows else 0.0}
    result = {"success": bool(camps), "agents": rows, "statistics": stats}
    return result if camps else {**result, "message": "Superviseur introuvable"}

API = {"/api/get_agent_performance": api_agent_performance, "/api/update_agent_status": api_update_agent_status,
       "/api/get_all_agents_performance": api_all_agents_performance}

def admin(name, body):
    if name == "state": return STATE
    if name == "reset":
        reset()
        return {"success": True, "message": "État rechargé depuis le seed"}
    if name != "set_status": return 404, fail("Hook inconnu")
    status, kind, ident = body.get("status"), body.get("type"), to_int(body.get("id"))
    if kind == "campaign":
        c = campaign_by_code(body.get("group_code")) or next((c for c in STATE["campaigns"] if c["campaign"]["id"] == ident), None)
        if not c or not status: return fail("Campagne introuvable ou statut manquant")
        c["campaign"]["status"] = status
        return {"success": True, "message": "Statut de la campagne : %s" % status, "campaign": c["campaign"]}
    if kind == "agent":
        a = find_agent(ident)[1]
        if not a: return fail("Agent introuvable")
        if status:
            a["agent_status"] = status
        if "is_synchronized" in body:
            bound = bool(body["is_synchronized"])
            a.update(is_synchronized=int(bound), **({} if bound else {"device_info": "", "synchronized_at": ""}))
        return {"success": True, "message": "Agent %d mis à jour" % a["id"], "agent": a}
    if kind == "submission":
        sub = find_sub(ident)
        if not sub or not status: return fail("Soumission introuvable ou statut manquant")
        sub.update(status=status, status_changed_at=now())
        return {"success": True, "message": "Soumission %d : %s" % (ident, status), "submission": sub}
    return fail("type attendu : campaign, agent ou submission")

# ---------------------------------------------------------------- HTTP
def parse_form(text):
    return {key: values[-1] for key, values in parse_qs(text, keep_blank_values=True).items()}

def parse_multipart(body, content_type):
    fields, files = {}, {}
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    for part in body.split(b"--" + m.group(1).encode())[1:] if m else []:
        if part.startswith(b"--"):
            break
        head, _, data = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        data = data[:-2] if data.endswith(b"\r\n") else data
        name, filename = re.search(r'(?:^|[; ])name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        ctype = re.search(r"(?im)^content-type:\s*(\S+)", head)
        if name and filename:
            files[name.group(1)] = (filename.group(1), ctype.group(1) if ctype else "application/octet-stream", data)
        elif name:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return b"".join(chunks)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def send(self, code, data, content_type="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        path, body = url.path, self.read_body()
        name = path.rstrip("/").rsplit("/", 1)[-1]
        ctype = self.headers.get("Content-Type") or ""
        try:
            with LOCK:
                if "/__admin/" in path:
                    result = admin(name, json.loads(body or b"{}"))
                elif path in API:
                    result = API[path](json.loads(body or b"{}"))
                elif name in PHP:
                    files = {}
                    if "multipart/form-data" in ctype:
                        fields, files = parse_multipart(body, ctype)
                    elif "json" in ctype:
                        fields = json.loads(body or b"{}")
                    else:
                        fields = parse_form(body.decode("utf-8", "replace"))
                    for key, value in parse_form(url.query).items():
                        fields.setdefault(key, value)
                    result = PHP[name](fields, files, self)
                else:
                    result = 404, fail("Ressource inconnue : %s" % path)
                code, result = result if isinstance(result, tuple) else (200, result)
                data = json.dumps(result).encode()
        except Exception as e:  # a stand-in bug or a malformed request: say so in JSON
            traceback.print_exc()
            code, data = 500, json.dumps(fail("Erreur du serveur de test : %s" % e)).encode()
        self.send(code, data)

    do_GET = do_POST = do_PUT = handle_any

def main():
    global VERBOSE
    parser = argparse.ArgumentParser(description="Stand-in for the campaign's PHP backend (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=0, help="0 = any free port")
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    parser.add_argument("--verbose", action="store_true", help="log requests on stderr")
    args = parser.parse_args()
    VERBOSE = args.verbose
    with open(args.seed, encoding="utf-8") as fh:
        SEED.update(json.load(fh))
    reset()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
