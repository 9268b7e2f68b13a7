package com.dorralin.mlops.bosun.core.status;

/** @class ModelReplacementActionInfo
 *  class represents a complete ActionInfo object on model replacement
 */
public class ModelReplacementActionInfo extends ActionInfo {
    /** @brief ModelReplacementActionInfo info
     *  This represents additional info that is reported with the action
     */
    private ActionInfoDetails info;

    /**
     * Nested so that Gson writes the flag as info.oldModelInUse.
     */
    public static class ActionInfoDetails {
        /** @brief oldModelInUse flag
         *  This represents whether the old model is in use
         */
        private boolean oldModelInUse;

        public ActionInfoDetails(boolean oldModelInUse) {
            this.oldModelInUse = oldModelInUse;
        }
    }

    public ModelReplacementActionInfo(String id, boolean oldModelInUse) {
        super(id);
        this.info = new ActionInfoDetails(oldModelInUse);
    }

    /**
     * Leaves info null, so no oldModelInUse is reported for this action.
     */
    public ModelReplacementActionInfo(String id) {
        super(id);
    }
}
