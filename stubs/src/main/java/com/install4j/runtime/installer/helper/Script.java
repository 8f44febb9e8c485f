package com.install4j.runtime.installer.helper;

/**
 * Stand-in for the install4j runtime API: a compiled script the installer evaluates.
 */
public abstract class Script {

    public Script() {
    }

    protected abstract Object evaluate(Object[] args) throws Exception;
}
