/*
 * Mouse adapter that overrides nothing, so it ignores every mouse event.
 */
package com.evnedor;

import java.awt.event.MouseAdapter;

class PreviewClickAdapter extends MouseAdapter {
	}
