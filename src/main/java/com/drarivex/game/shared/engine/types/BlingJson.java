package com.drarivex.game.shared.engine.types;

import java.io.Serializable;

/**
 * The force_buzzer block of a poll's data.
 */
public class BlingJson implements Serializable {
	private static final long serialVersionUID = 1L;
}
