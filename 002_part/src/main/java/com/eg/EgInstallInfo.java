package com.eg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Facts about the agent's install and the file operations of its installer.
 */
public class EgInstallInfo {

    /**
     * The install directory, from the system property eg.install.dir that the installer sets.
     */
    public static String getInstallDir() {
        return System.getProperty("eg.install.dir");
    }

    /**
     * Renames from to to, replacing a file already named to.
     */
    public static boolean fileRename(String from, String to) {
        File target = new File(to);
        if (target.exists())
            target.delete();
        return new File(from).renameTo(target);
    }

    /**
     * Copies source to a temporary file beside target, then moves it over target in one step, so
     * target is never left partly written.
     */
    public static boolean atomicFileCopy(String source, String target) {
        File targetFile = new File(target).getAbsoluteFile();
        File temp = null;
        try
        {
            temp = File.createTempFile(targetFile.getName(), ".tmp", targetFile.getParentFile());
            Files.copy(new File(source).toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        }
        catch (Exception e)
        {
            if (temp != null)
                temp.delete();
            return false;
        }
    }
}
