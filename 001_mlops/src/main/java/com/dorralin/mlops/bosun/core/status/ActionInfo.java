/*
 * Builds the action record that is attached to a deployment status. It maps an action name, or a
 * message type plus an action id, to a plain id holder or to a ModelReplacementActionInfo that can
 * carry an old-model-in-use flag. All three static factories return null when the action kind is
 * not handled. They also return null when the id is missing for the stop, start, relaunch and
 * launch kinds. BosunPEStatus attaches these records through the deployment status builder, and
 * BosunDeploymentStatus serializes them under "actionInfo".
 */
package com.dorralin.mlops.bosun.core.status;

import com.dorralin.mlops.bosun.core.messages.BosunMsgType;
import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;

import java.util.Map;

public class ActionInfo {
    private String actionId;

    public ActionInfo(String actionId) {
        this.actionId = actionId;
    }

    /**
     * For a model replacement, the flag is read from the nested map under "data" in statusMap,
     * which must then be non-null. For example, {"data": {"oldModelInUse": false}} gives a record
     * with the flag false. If "data" or the flag is absent, the record has no details at all, and
     * its id may be null. Stop, start and relaunch give a plain record only when the id is
     * non-null.
     */
    public static ActionInfo buildActionInfo(String action, BosunPluginActionInterface actionInterface, Map<String, Object> statusMap) {
        switch (action) {
            case "deployment_replace_model":
                if (statusMap.containsKey("data")) {
                    // The "data" entry is assumed to be a map, and the flag a Boolean; any other
                    // type fails the cast at runtime.
                    Map<String,Object> data = (Map<String,Object>)statusMap.get("data");
                    if (data != null && data.containsKey("oldModelInUse")) {
                        Boolean oldModelInUse = (Boolean)data.get("oldModelInUse");
                        return new ModelReplacementActionInfo(actionInterface.getActionId(), oldModelInUse);
                    }
                }
                return new ModelReplacementActionInfo(actionInterface.getActionId());
            case "deployment_stop":
            case "deployment_start":
            case "deployment_relaunch":
                if (actionInterface.getActionId() != null) {
                    return new ActionInfo(actionInterface.getActionId());
                }
                break;
            default:
                break;
        }
        return null;
    }

    public static ActionInfo buildFailActionInfo(String action, BosunPluginActionInterface actionInterface) {
        // A failed model replacement reports the old model as still in use
        switch (action) {
            case "deployment_replace_model":
                return new ModelReplacementActionInfo(actionInterface.getActionId(), true);
            case "deployment_stop":
            case "deployment_start":
            case "deployment_relaunch":
                if (actionInterface.getActionId() != null) {
                    return new ActionInfo(actionInterface.getActionId());
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * A message type outside the four listed cases falls through the switch and gives null. A
     * model replacement built here always starts with the flag false.
     */
    public static ActionInfo fromBosunMsg(BosunMsgType msgType, String actionId) {
        ActionInfo actionInfo = null;

        switch (msgType) {
            case LAUNCH_DEPLOYMENT:
            case RELAUNCH_DEPLOYMENT:
            case STOP_DEPLOYMENT:
                if (actionId != null) {
                    actionInfo = new ActionInfo(actionId);
                }
                break;
            case REPLACE_MODEL:
                if (actionId != null) {
                    actionInfo = new ModelReplacementActionInfo(actionId, false);
                }
                break;
        }

        return actionInfo;
    }
}
