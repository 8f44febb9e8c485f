/*
 * Enumerates the two processor word sizes that a release file can target.
 */
package com.evnedor.version;

import java.io.Serializable;

public enum Architecture implements Serializable {
    x32, x64
}
