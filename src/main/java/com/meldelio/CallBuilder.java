package com.meldelio;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds a script call string from JSON instructions: "name" gives the function, "args" its
 * arguments (keys arg0, arg1, ...), "value" a value to assign to name instead of a call.
 */
final class CallBuilder implements InstructionVisitor {
    private String opcode;
    private String name;
    private Object value;
    private Object[] args = new Object[0];
    private Object result;

    @Override
    public String getOpcode() {
        return this.opcode;
    }

    @Override
    public Object getResult() {
        return this.result;
    }

    @Override
    public void setArgs(Object[] args) {
        this.args = args;
    }

    @Override
    public Object[] getArgs() {
        return this.args;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String buildCall(ArrayList<JsonInstruction> instructions) {
        this.name = null;
        this.value = null;
        this.args = new Object[0];
        for (JsonInstruction instruction : instructions) {
            this.opcode = instruction.getOpcode();
            if ("name".equals(this.opcode)) {
                setName(instruction.getValue());
            } else if ("value".equals(this.opcode)) {
                setValue(instruction.getValue());
            } else if ("args".equals(this.opcode)) {
                Object[] callArgs = new Object[instruction.getArgCount()];
                for (int i = 0; i < callArgs.length; i++) {
                    callArgs[i] = instruction.getParam("arg" + i);
                }
                setArgs(callArgs);
            }
        }
        StringBuilder call = new StringBuilder(this.name);
        if (this.value != null) {
            call.append(" = ").append(literal(this.value));
        } else {
            call.append('(');
            for (int i = 0; i < this.args.length; i++) {
                call.append(i == 0 ? "" : ", ").append(literal(this.args[i]));
            }
            call.append(')');
        }
        this.result = call.append(';').toString();
        return (String) this.result;
    }

    private static String literal(Object value) {
        return value == null ? "null" : JSONObject.quote(value.toString());
    }
}
