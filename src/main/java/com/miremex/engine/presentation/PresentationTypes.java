/*
 * Groups small package-level presentation helpers: plain field bundles for activity scheduling,
 * model element labels and flags, array names and indexed labels, two enums, and two static checks
 * that tell whether an agent or an agent list has model elements.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;

/**
 * Container of small presentation helper types.
 */
@MireMexInternalAPI
final class PresentationTypes {

    @MireMexInternalAPI
    static class ScheduledActivity {

        ActivityState state;
        double time;

    }

    static enum ActivityState {
        INACTIVE, SCHEDULED, CURRENT,
    }

    @MireMexInternalAPI
    static class ModelElementsInfo {

        String label = null;
        String tooltip = null;
        boolean visible, enabled;

        static boolean hasModelElements(Agent organization) {
            // True only when the model elements shape exists and holds at least one element; its
            // getter is called twice.
            if (organization.getModelElementsShape() != null && organization.getModelElementsShape().size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        // Checks only the first agent of the list
        static boolean listHasModelElements(AgentList<?> agentList) {
            // An empty list gives false without calling get(0), so index 0 is only read when it
            // exists.
            if (!agentList.isEmpty() && hasModelElements(agentList.get(0))) {
                return true;
            } else {
                return false;
            }
        }
    }

    @MireMexInternalAPI
    static class ArrayValueHolder {
        boolean enabled;
        String[] names;
    }

    @MireMexInternalAPI
    enum ExitStatus {
        NORMAL,

        CANNOT_ACCEPT,

        READY_TO_EXIT,

        ERROR,
    }

    @MireMexInternalAPI
    static class IndexedLabel {
        int index;
        String label;
    }

}
