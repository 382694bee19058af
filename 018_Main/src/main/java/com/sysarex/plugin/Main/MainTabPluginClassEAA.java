/*
 * Abstract base for the main-tab plugins of the "EAA" product. It holds a task panel that
 * subclasses create, and forwards global change events to that panel only once it exists. It
 * declares the fixed set of event names it wants to receive.
 */
package com.sysarex.plugin.Main;

import com.sysarex.core.gui.panels.TaskPanelEAA;
import com.sysarex.lib.plugins.SQGlobalEventMsg;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public abstract class MainTabPluginClassEAA implements MainTabPlugin {
    /**
     * Stays null until a subclass assigns it, and changeEvent silently drops events until then.
     */
    protected TaskPanelEAA panel = null;

    public MainTabPluginClassEAA() {
    }

    public void init(){
    }

    public void changeEvent(String eventName, Object eventData) {
        if (panel != null) {
            panel.changeEvent(eventName, eventData);
        }
    }

    /**
     * Subscribes to these eight event names, passed through SQGlobalEventMsg.getListOfEvents to
     * build the returned string.
     */
    public String registerForChangeEvents() {
        return SQGlobalEventMsg.getListOfEvents(new String[]{
                "LoadFinished", "ResultTypeChange", "DatabankResultSelected", "ReloadCustomClasses",
                "TaskChanged", "DatabankResultsDeleted", "ApplicationStart", "ApplicationQuit"
        });
    }

    public void manageMenuToolbar(JMenuBar menuBar, JToolBar toolBar) {

    }

    @Override
    public String getProduct() {
        return "EAA";
    }

}
