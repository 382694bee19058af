package com.sysarex.lib.snippets.MoneyManagementSim;

/** Results of a money management simulation (only named by the MoneyManagement plugin types). */
public class MoneyManagementSimResults {
}
