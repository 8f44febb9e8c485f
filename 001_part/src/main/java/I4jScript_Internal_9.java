/*
 * Answers an install4j condition with a boxed boolean, true only while sys.responseFile is unset.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_9 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // do not execute the action if a response file was provided
        if (context.getVariable("sys.responseFile") == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects the InstallerContext at index 0 and the InstallAction at index 1; any other types
     * make the casts throw ClassCastException.
     */
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
