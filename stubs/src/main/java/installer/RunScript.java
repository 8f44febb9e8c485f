package installer;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the install4j installer runtime's part in running a condition script: creates the
 * script named on the command line, evaluates it with a context holding the given variables and an
 * action, and prints the answer.
 * Usage: RunScript SCRIPT_CLASS [name=value ...] [unattended]
 */
public class RunScript {

    public static Object run(String scriptClass, final Map<String, Object> variables, final boolean unattended) throws Exception {
        InstallerContext context = new InstallerContext() {
            public Object getVariable(String name) {
                return variables.get(name);
            }

            public boolean getBooleanVariable(String name) {
                Object value = variables.get(name);
                return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
            }

            public boolean isUnattended() {
                return unattended;
            }
        };
        InstallAction action = new InstallAction() {
        };
        Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
        Method evaluate = Script.class.getDeclaredMethod("evaluate", Object[].class);
        evaluate.setAccessible(true);
        return evaluate.invoke(script, new Object[]{new Object[]{context, action}});
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();
        boolean unattended = false;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else if (args[i].equals("unattended")) {
                unattended = true;
            }
        }
        System.out.println(run(args[0], variables, unattended));
    }
}
