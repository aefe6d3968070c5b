package com.drarivex.game.shared.engine.types;

import java.io.Serializable;

/**
 * One entry of an event's latest and top free-text lists.
 */
public class FreetextJson implements Serializable {
	private static final long serialVersionUID = 1L;
}
