/*
 * Marker interface that adds no members beyond those of SQPlugin.
 */
package com.sysarex.plugin.Function;

import com.sysarex.lib.plugin.SQPlugin;

public interface ProgramFunctionPlugin extends SQPlugin {

}
