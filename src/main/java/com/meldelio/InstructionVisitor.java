/*
 * Contract for an instruction handler that receives args, a name and a value, exposes an opcode
 * and result, and builds a call string from a JsonInstruction list.
 */
package com.meldelio;

import java.util.ArrayList;

public abstract interface InstructionVisitor {
    public abstract String getOpcode();

    public abstract Object getResult();

    public abstract void setArgs(Object[] args);

    public abstract Object[] getArgs();

    public abstract void setName(String name);

    public abstract void setValue(Object value);

    public abstract String buildCall(ArrayList<JsonInstruction> instructions);
}
