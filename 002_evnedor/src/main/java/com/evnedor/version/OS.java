/*
 * Lists the three operating systems used to tag release files and the detected platform.
 */
package com.evnedor.version;

import java.io.Serializable;

public enum OS implements Serializable {
    windows, linux, mac
}
