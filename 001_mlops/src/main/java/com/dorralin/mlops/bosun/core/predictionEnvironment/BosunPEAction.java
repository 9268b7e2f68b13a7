/*
 * Models one requested action on a prediction environment's deployment, built from JSON responses
 * decoded with Gson. Two static parsers read either an object with an "actions" array or a paged
 * object with "data" and "next", turn each raw struct into an instance, and collect them. The
 * constructor copies the raw struct's fields and converts the action and status strings into enums
 * through their fromString methods, so unrecognised text becomes UNKNOWN rather than failing.
 * Instances expose read-only getters, and the pagination holder pairs one page of actions with the
 * next-page URL.
 */
package com.dorralin.mlops.bosun.core.predictionEnvironment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BosunPEAction {

    private String id;
    private Action action;
    private ActionStatus actionStatus;
    private String deploymentId;
    private String predictionEnvironmentId;
    private String jobStatusId;
    private String created;
    private String updated;
    private Map<String, Object> parameters;

    /**
     * Copies the fields as given; only action and actionStatus are converted, so ids and
     * timestamps stay raw strings and parameters is the same map Gson built.
     */
    public BosunPEAction(BosunPEActionResponseStruct bosunPEActionData) {
        this.id = bosunPEActionData.id;
        this.action = Action.fromString(bosunPEActionData.action);
        this.actionStatus = ActionStatus.fromString(bosunPEActionData.actionStatus);
        this.deploymentId = bosunPEActionData.deploymentId;
        this.predictionEnvironmentId = bosunPEActionData.predictionEnvironmentId;
        this.jobStatusId = bosunPEActionData.jobStatusId;
        this.created = bosunPEActionData.created;
        this.updated = bosunPEActionData.updated;
        this.parameters = bosunPEActionData.parameters;
    }

    public enum Action {
        REPLACE_MODEL("replaceModel"),
        STOP_DEPLOYMENT("stopDeployment"),
        LAUNCH_DEPLOYMENT("launchDeployment"),
        UNKNOWN("unknown");

        private final String name;

        Action(String value) {
            name = value;
        }

        /**
         * Matches the wire name case-insensitively in declaration order, e.g. "REPLACEMODEL" gives
         * REPLACE_MODEL; null or any unlisted text returns UNKNOWN because equalsIgnoreCase(null)
         * is false.
         */
        public static Action fromString(String s) {
            for (Action action : Action.values()) {
                if (action.name.equalsIgnoreCase(s)) {
                    return action;
                }
            }
            return UNKNOWN;
        }
    }

    public enum ActionStatus {
        NEW("new"),
        IN_PROGRESS("inProgress"),
        SUCCESS("success"),
        FAILED("failed"),
        TIMED_OUT("timedOut"),
        IGNORED("ignored"),
        UNKNOWN("unknown");

        private final String name;

        ActionStatus(String value) {
            name = value;
        }

        /**
         * Same lookup as Action.fromString: "inprogress" gives IN_PROGRESS, while "in_progress" or
         * null falls back to UNKNOWN.
         */
        public static ActionStatus fromString(String s) {
            for (ActionStatus actionStatus : ActionStatus.values()) {
                if (actionStatus.name.equalsIgnoreCase(s)) {
                    return actionStatus;
                }
            }
            return ActionStatus.UNKNOWN;
        }
    }

    /**
     * The stored names are verbs, so fromString("delete") gives DELETED but "deleted" gives
     * UNKNOWN.
     */
    public enum StopTrigger {
        DELETED("delete"),
        DEACTIVATED("deactivate"),
        UNKNOWN("unknown");

        private final String name;

        StopTrigger(String value) {
            name = value;
        }

        public static StopTrigger fromString(String s) {
            for (StopTrigger stopTrigger : StopTrigger.values()) {
                if (stopTrigger.name.equalsIgnoreCase(s)) {
                    return stopTrigger;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Also keyed by verb: "relaunch" maps to RELAUNCHED, and anything unmatched maps to UNKNOWN.
     */
    public enum LaunchTrigger {
        CREATED("create"),
        ACTIVATED("activate"),
        RELAUNCHED("relaunch"),
        UNKNOWN("unknown");

        private final String name;

        LaunchTrigger(String value) {
            name = value;
        }

        public static LaunchTrigger fromString(String s) {
            for (LaunchTrigger launchTrigger : LaunchTrigger.values()) {
                if (launchTrigger.name.equalsIgnoreCase(s)) {
                    return launchTrigger;
                }
            }
            return UNKNOWN;
        }
    }

    public String getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public ActionStatus getActionStatus() {
        return actionStatus;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getPredictionEnvironmentId() {
        return predictionEnvironmentId;
    }

    public String getJobStatusId() {
        return jobStatusId;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Decodes a JSON object whose "actions" array holds the raw action records and wraps each one
     * in array order; an empty array yields an empty list.
     */
    public static List<BosunPEAction> parseBosunPEActions(String responseStr) {
        List<BosunPEAction> peActionsList = new ArrayList<>();
        PEActionResponseStruct responseStruct = new Gson().fromJson(responseStr, PEActionResponseStruct.class);
        for (BosunPEActionResponseStruct bosunPEActionStruct : responseStruct.actions) {
            BosunPEAction bosunPEAction = new BosunPEAction(bosunPEActionStruct);
            peActionsList.add(bosunPEAction);
        }
        return peActionsList;
    }

    /**
     * Reads the paged form: records come from "data" and the next-page link from "next"; count,
     * totalCount and previous are decoded but not passed on.
     */
    public static BosunPEActionPagination parseBosunInProgressActions(String responseStr) {
        List<BosunPEAction> peActionsList = new ArrayList<>();
        PEGetActionResponseStruct responseStruct = new Gson().fromJson(responseStr, PEGetActionResponseStruct.class);
        for (BosunPEActionResponseStruct bosunPEActionStruct : responseStruct.data) {
            BosunPEAction bosunPEAction = new BosunPEAction(bosunPEActionStruct);
            peActionsList.add(bosunPEAction);
        }
        return new BosunPEActionPagination(responseStruct.next, peActionsList);
    }

    /**
     * Prints the enums' wire names, e.g. "action: replaceModel", not the constant names;
     * jobStatusId and the timestamps are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Action: ");
        sb.append("ID: ");
        sb.append(this.id);
        sb.append(", ");
        sb.append("action: ");
        sb.append(this.action.name);
        sb.append(", ");
        sb.append("status: ");
        sb.append(this.actionStatus.name);
        sb.append(", ");
        sb.append("Deployment ID: ");
        sb.append(this.deploymentId);
        sb.append(", ");
        sb.append("Prediction Environment ID: ");
        sb.append(this.predictionEnvironmentId);
        sb.append(", ");
        sb.append("Parameters: ");
        sb.append(this.parameters.toString());
        return sb.toString();
    }

    /**
     * Gson fills these private fields by matching their names to JSON keys, so renaming a field
     * changes which key is read.
     */
    public static class PEActionResponseStruct {
        private List<BosunPEActionResponseStruct> actions;
    }

    public static class PEGetActionResponseStruct {
        private int count;
        private int totalCount;
        private String next;
        private String previous;
        private List<BosunPEActionResponseStruct> data;
    }

    /**
     * Raw action record with action and status still as strings; the BosunPEAction constructor
     * converts them.
     */
    public static class BosunPEActionResponseStruct {
        private String id;
        private String action;
        private String actionStatus;
        private String deploymentId;
        private String predictionEnvironmentId;
        private String jobStatusId;
        private String created;
        private String updated;
        private Map<String, Object> parameters;
    }

    /**
     * One page of parsed actions plus the next-page URL exactly as the response gave it, which is
     * null when the key is absent.
     */
    public static class BosunPEActionPagination {
        private String nextPageUrl;
        List<BosunPEAction> peActionList;

        public BosunPEActionPagination(String nextPageUrl, List<BosunPEAction> peActionList) {
            this.nextPageUrl = nextPageUrl;
            this.peActionList = peActionList;
        }

        public List<BosunPEAction> getActionList() {
            return peActionList;
        }

        public String getNextPageUrl() {
            return nextPageUrl;
        }
    }
}
