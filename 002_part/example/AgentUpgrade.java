import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Does the agent installer's part around the upgrade helper: installs a new lib/eg_agent.jar
 * into an install directory, calling the helper's hooks before, around and after the copy.
 *
 * java -cp 002_part/target/classes 002_part/example/AgentUpgrade.java INSTALL_DIR NEW_EG_AGENT_JAR
 */
public class AgentUpgrade {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: AgentUpgrade INSTALL_DIR NEW_EG_AGENT_JAR");
            System.exit(2);
        }
        String installDir = args[0];
        if (!installDir.endsWith(File.separator))
            installDir = installDir + File.separator;
        System.setProperty("eg.install.dir", installDir);

        UpgradeHelper helper = new ega_lin_716_1I(installDir);
        helper.preInstallProcessing();
        helper.filePreProcessing("lib/eg_agent.jar");
        Files.copy(new File(args[1]).toPath(), new File(installDir + "lib/eg_agent.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        helper.filePostProcessing("lib/eg_agent.jar");
        helper.postInstallProcessing();
        System.out.println("Installed " + args[1] + " as " + installDir + "lib/eg_agent.jar");
        System.out.println("Log: " + installDir + "agent/logs/autoupgrade.log");
    }
}
