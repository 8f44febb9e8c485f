/*
 * Seven named figure kinds, plain constants with no fields or behaviour.
 */
package com.evnedor.about;

public enum FigureType {
	trident, line, lineR, lineL, block, blockR, blockL
}
