package com.meldelio;

import com.meldelio.designer.DesignerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The SDK's line to the designer service: scripts go to the designer's page, function calls are
 * messages on its socket (socket.sendMessage(type, payload)), built by the call builder. The
 * completion action runs once, after the next script that the page runs.
 */
final class ScriptRunner implements EventSender {
    private final DesignerService designer;
    private final InstructionVisitor callBuilder;
    private ScriptAction completionAction;

    ScriptRunner(DesignerService designer, InstructionVisitor callBuilder) {
        this.designer = designer;
        this.callBuilder = callBuilder;
    }

    @Override
    public synchronized void setCompletionAction(ScriptAction action) {
        this.completionAction = action;
    }

    @Override
    public synchronized void evaluateScript(String script) {
        if (this.designer.evaluate(script) && this.completionAction != null) {
            ScriptAction action = this.completionAction;
            this.completionAction = null;
            action.run();
        }
    }

    @Override
    public synchronized void callFunction(String first, String second) {
        ArrayList<JsonInstruction> call = new ArrayList<JsonInstruction>();
        try {
            call.add(new JsonInstruction(new JSONObject().put("opcode", "name").put("value", "socket.sendMessage")));
            call.add(new JsonInstruction(new JSONObject().put("opcode", "args").put("arg0", first).put("arg1", second)));
        } catch (JSONException e) {
            return;
        }
        evaluateScript(this.callBuilder.buildCall(call));
    }
}
