package com.install4j.api.actions;

/**
 * Stand-in for the install4j runtime API: an installer action handed to condition scripts.
 */
public interface InstallAction {
}
