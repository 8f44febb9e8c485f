/*
 * Single-method callback whose tick() takes no arguments and returns nothing.
 */
package com.evnedor.about;

public interface TickListener {
	void tick();
}
