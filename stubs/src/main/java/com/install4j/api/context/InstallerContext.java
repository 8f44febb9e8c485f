package com.install4j.api.context;

/**
 * Stand-in for the install4j runtime API: the installer's variables and its mode.
 */
public interface InstallerContext {

    Object getVariable(String name);

    boolean getBooleanVariable(String name);

    boolean isUnattended();
}
