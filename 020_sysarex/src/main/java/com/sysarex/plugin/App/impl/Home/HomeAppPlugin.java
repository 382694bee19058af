/*
 * Registers the Home app (context path /home, code HOME) and, when initialised, starts a
 * background thread that gathers strategy counts and running times from AllTimeStats. Every ten
 * seconds it builds a JSON object of these figures and queues it on the websocket manager for the
 * HOME target.
 */
package com.sysarex.plugin.App.impl.Home;

import com.sysarex.allTimeStats.AllTimeStats;
import com.sysarex.lib.SQTime;
import com.sysarex.pluginlib.annotations.Category;
import com.sysarex.pluginlib.annotations.License;
import com.sysarex.pluginlib.annotations.Name;
import com.sysarex.pluginlib.annotations.ShortDesc;
import com.sysarex.tradinglib.plugindef.app.IAppPlugin;
import com.sysarex.tradinglib.project.websocket.DataToSend;
import com.sysarex.tradinglib.project.websocket.SQWebSocketManager;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "Alex Example")
@Name(name = "Home")
@Category(name = "App")
@License(text = "")
@ShortDesc(text = "Short description")
@PluginImplementation
public class HomeAppPlugin implements IAppPlugin {
    public final static Logger Log = LoggerFactory.getLogger(HomeAppPlugin.class);

    @Override
    public String getName() { return "Home"; }

    @Override
    public String getProduct() { return "SQUANT"; }

    @Override
    public int getPreferredPosition() { return 10; }

    @Override
    public void initPlugin() throws Exception {
        // Each call starts another publisher thread, so a second call would double the updates.
        startStatsPublisher();
    }

    @Override
    public String getContextPath() {
        return "/home";
    }

    @Override
    public String getProject() {
        // Null here means no project, default task type or default task name is given.
        return null;
    }

    @Override
    public String getAppCode() {
        return "HOME";
    }

    @Override
    public String getDefaultTaskType() {
        return null;
    }

    @Override
    public String getDefaultTaskName() {
        return null;
    }

    @Override
    public String getTooltip() {
        return "Home screen";
    }

    // Pushes current and all-time statistics to the home screen every 10 seconds
    private void startStatsPublisher() {
        // The loop ends only when the thread is interrupted.
        Thread t = new Thread() {
            public void run() {
                // One DataToSend instance is reused each cycle; only its data object is replaced.
                DataToSend data = new DataToSend();
                data.setName("allTimeStats");
                while (true) {
                    JSONObject res = new JSONObject();
                    // all-time stat indexes: 0 = generated, 1 = accepted, 2 = running time
                    res.put("allTimeStrategiesGenerated", AllTimeStats.getInstance().getAllTimeStat(0) + AllTimeStats.getInstance().getStrategiesGenerated());
                    res.put("allTimeStrategiesAccepted", AllTimeStats.getInstance().getAllTimeStat(1) + AllTimeStats.getInstance().getStrategiesAccepted());
                    // The two running times are summed before formatting, so the formatted total
                    // covers both.
                    res.put("allTimeRunningTime", SQTime.formatDateTime(AllTimeStats.getInstance().getAllTimeStat(2)+ AllTimeStats.getInstance().getRunningTime()));

                    res.put("strategiesGenerated", AllTimeStats.getInstance().getStrategiesGenerated());
                    res.put("strategiesAccepted", AllTimeStats.getInstance().getStrategiesAccepted());
                    res.put("runningTime", SQTime.formatDateTime(AllTimeStats.getInstance().getRunningTime()));
                    data.setDataObject(res);

                    // The target "HOME" matches the code returned by getAppCode.
                    SQWebSocketManager.addToDataQueue(data, new String[]{"HOME"});

                    try {
                        // Sleeping 10000 ms sets the ten-second period; an interrupt returns from
                        // run and stops publishing.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) { return; }
                }
            }
        };
        t.start();
    }
}
