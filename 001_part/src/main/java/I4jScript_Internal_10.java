import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_10 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // execute the action only if the launcher action was requested and the installer is not unattended
        if (context.getBooleanVariable("executeLauncherAction") && !context.isUnattended()) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        // Callers must pass the InstallerContext at index 0 and the InstallAction at index 1, or
        // the casts throw ClassCastException.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
