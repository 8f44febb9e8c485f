/*
 * Checks two condition scripts that RunScript.run evaluates with a variable map and a boolean
 * flag. One holds only when executeLauncherAction is true and the flag is false. The other holds
 * only when sys.responseFile is not among the variables.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import installer.RunScript;

public class ConditionScriptsTest {

    /**
     * Builds a new mutable map with exactly one variable, so each assertion runs its script
     * against that single name and value.
     */
    private static Map<String, Object> vars(String name, Object value) {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put(name, value);
        return variables;
    }

    @Test
    public void launcherActionOnlyWhenRequestedAndAttended() throws Exception {
        // Only the first case, with the variable true and the flag false, yields true. Setting the
        // flag or clearing the variable makes the script return false.
        assertEquals(true, RunScript.run("I4jScript_Internal_10", vars("executeLauncherAction", true), false));
        assertEquals(false, RunScript.run("I4jScript_Internal_10", vars("executeLauncherAction", true), true));
        assertEquals(false, RunScript.run("I4jScript_Internal_10", vars("executeLauncherAction", false), false));
    }

    @Test
    public void actionOnlyWithoutResponseFile() throws Exception {
        // An unrelated variable leaves the script true. Supplying any sys.responseFile value turns
        // it false.
        assertEquals(true, RunScript.run("I4jScript_Internal_9", vars("other", "x"), false));
        assertEquals(false, RunScript.run("I4jScript_Internal_9", vars("sys.responseFile", "/tmp/response.varfile"), false));
    }
}
