package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * The push server's answer to a registration: whether it stored the device.
 */
public class GcmRegisterJson
{
    @JsonParsableAttribute(required = false) public boolean stored;
}
