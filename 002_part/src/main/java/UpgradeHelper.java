/**
 * The hooks that the agent installer calls on an upgrade helper: before the install, around each
 * file it writes (destination is relative to the install directory) and after the install.
 */
public interface UpgradeHelper {

    public void preInstallProcessing();

    public void filePreProcessing(String destination);

    public void filePostProcessing(String destination);

    public void postInstallProcessing();
}
