#!/usr/bin/env python3
"""STAND-IN for a prediction platform driven by the management agent's ExternalCommand plug-in.

It is the "command" of a PE's plug-in config and keeps its "platform" in a JSON state file:
    python3 stubs/bosun_plugin.py --state-dir DIR   (the agent appends
    --config FILE --status-file FILE --action ACTION)
State: DIR/plugin_state.json = {"deployments": {ID: {"peId", "state", "modelId", "modelArtifact",
"predictionUrl"}}, "log": [{"action", "peId", "deploymentId", "modelId", "token" (whether the
agent passed MLOPS_API_TOKEN)}]}.
Actions: plugin_start, plugin_stop, deployment_start, deployment_relaunch, deployment_stop,
deployment_replace_model, deployment_status, pe_status, deployment_list. It writes the status YAML
the agent reads ({status: passing|failing|unknown, msg, timestamp (ms), state, data}).
Plug-in config keys read: hangOn (comma list of actions) and hangSeconds: sleep that long first
(a plug-in that hangs); failOn (comma list of actions): report failing and exit 1.
Needs PyYAML to read the config file.
"""
import argparse
import fcntl
import json
import os
import sys
import time

import yaml


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--state-dir", default="/tmp/bosun-stub-state")
    p.add_argument("--config", required=True)
    p.add_argument("--status-file", required=True)
    p.add_argument("--action", required=True)
    args = p.parse_args()

    with open(args.config) as f:
        config = yaml.safe_load(f) or {}
    plugin_config = config.get("pluginConfig") or {}
    pe_info = config.get("peInfo") or {}
    dep_info = config.get("deploymentInfo") or {}
    action = args.action

    if action in str(plugin_config.get("hangOn", "")).split(","):
        time.sleep(float(plugin_config.get("hangSeconds", 30)))

    os.makedirs(args.state_dir, exist_ok=True)
    state_path = os.path.join(args.state_dir, "plugin_state.json")
    with open(state_path + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        state = {"deployments": {}, "log": []}
        if os.path.exists(state_path):
            with open(state_path) as f:
                state = json.load(f)
        status, code = run(action, plugin_config, pe_info, dep_info, state)
        with open(state_path + ".tmp", "w") as f:
            json.dump(state, f, indent=2, sort_keys=True)
        os.replace(state_path + ".tmp", state_path)

    status.setdefault("timestamp", int(time.time() * 1000))
    with open(args.status_file, "w") as f:
        yaml.safe_dump(status, f)
    return code


def run(action, plugin_config, pe_info, dep_info, state):
    pe_id = plugin_config.get("MLOPS_BOSUN_PRED_ENV_ID") or pe_info.get("id")
    deps = state["deployments"]
    dep_id = dep_info.get("id")
    state["log"].append({"action": action, "peId": pe_id, "deploymentId": dep_id,
                         "modelId": dep_info.get("newModelId") or dep_info.get("modelId"),
                         "token": bool(os.environ.get("MLOPS_API_TOKEN"))})
    if action in str(plugin_config.get("failOn", "")).split(","):
        return {"status": "failing", "msg": "failOn " + action, "state": "errored"}, 1

    if action in ("plugin_start", "plugin_stop"):
        return {"status": "passing", "msg": action + " done"}, 0
    if action in ("deployment_start", "deployment_relaunch"):
        deps[dep_id] = {"peId": pe_id, "state": "ready", "modelId": dep_info.get("modelId"),
                        "modelArtifact": dep_info.get("modelArtifact"),
                        "predictionUrl": "http://localhost/predict/" + dep_id}
        return {"status": "passing", "msg": "running", "state": "ready",
                "data": {"predictionUrl": deps[dep_id]["predictionUrl"]}}, 0
    if action == "deployment_stop":
        if dep_id in deps:
            deps[dep_id]["state"] = "stopped"
        return {"status": "passing", "msg": "stopped", "state": "stopped"}, 0
    if action == "deployment_replace_model":
        d = deps.get(dep_id)
        if d is None or d["state"] != "ready":
            return {"status": "failing", "msg": "not running", "state": "errored",
                    "data": {"oldModelInUse": True}}, 0
        d["modelId"] = dep_info.get("newModelId")
        d["modelArtifact"] = dep_info.get("modelArtifact")
        return {"status": "passing", "msg": "model replaced", "state": "ready",
                "data": {"oldModelInUse": False, "currentModelId": d["modelId"]}}, 0
    if action == "deployment_status":
        d = deps.get(dep_id)
        if d is None or d["state"] == "stopped":
            return {"status": "unknown", "msg": "not running", "state": "notFound"}, 0
        return {"status": "passing", "msg": "running", "state": d["state"], "data": {"currentModelId": d["modelId"]}}, 0
    if action == "pe_status":
        asked = [d.get("id") for d in pe_info.get("deployments") or []]
        ds = {i: {"status": "passing", "msg": "running", "state": deps[i]["state"],
                  "timestamp": int(time.time() * 1000), "data": {"currentModelId": deps[i]["modelId"]}}
              for i in asked if i in deps and deps[i]["state"] == "ready"}
        return {"status": "passing", "msg": "%d running" % len(ds), "data": {"deploymentsStatus": ds}}, 0
    if action == "deployment_list":
        running = {i: {"state": d["state"]} for i, d in deps.items()
                   if d.get("peId") == pe_id and d["state"] != "stopped"}
        return {"status": "passing", "msg": "%d running" % len(running), "data": running}, 0
    return {"status": "failing", "msg": "unknown action " + action, "state": "errored"}, 1


if __name__ == "__main__":
    sys.exit(main())
