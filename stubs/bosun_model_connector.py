#!/usr/bin/env python3
"""STAND-IN for the management agent's native model connector (modelConnector.command).

    python3 stubs/bosun_model_connector.py --state-dir DIR   (the agent appends
    --config FILE --status FILE --action get_model)
get_model "downloads" the model: it writes DIR/models/<modelId>.model (holding the model package
id, model id and location) and answers the status YAML the agent reads
({status: passing|failing, msg, model_path}). Every request is appended to
DIR/model_connector_state.json ({"downloads": [{modelId, modelPackageId, deploymentId,
downloadFromRegistry, path}]}). A model location "fail" makes the download fail.
Needs PyYAML to read the config file.
"""
import argparse
import fcntl
import json
import os
import sys

import yaml


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--state-dir", default="/tmp/bosun-stub-state")
    p.add_argument("--config", required=True)
    p.add_argument("--status", required=True)
    p.add_argument("--action", required=True)
    args = p.parse_args()

    with open(args.config) as f:
        info = yaml.safe_load(f) or {}
    if args.action != "get_model" or info.get("location") == "fail":
        with open(args.status, "w") as f:
            yaml.safe_dump({"status": "failing", "msg": "cannot get model " + str(info.get("modelId")),
                            "model_path": None}, f)
        return 0

    models = os.path.join(args.state_dir, "models")
    os.makedirs(models, exist_ok=True)
    path = os.path.join(models, "%s.model" % info.get("modelId"))
    with open(path, "w") as f:
        json.dump({k: info.get(k) for k in ("id", "modelId", "location")}, f)

    state_path = os.path.join(args.state_dir, "model_connector_state.json")
    with open(state_path + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        state = {"downloads": []}
        if os.path.exists(state_path):
            with open(state_path) as f:
                state = json.load(f)
        state["downloads"].append({"modelId": info.get("modelId"), "modelPackageId": info.get("id"),
                                   "deploymentId": info.get("deploymentId"),
                                   "downloadFromRegistry": info.get("downloadFromRegistry"), "path": path})
        with open(state_path, "w") as f:
            json.dump(state, f, indent=2)

    with open(args.status, "w") as f:
        yaml.safe_dump({"status": "passing", "msg": "model ready", "model_path": path}, f)
    return 0


if __name__ == "__main__":
    sys.exit(main())
