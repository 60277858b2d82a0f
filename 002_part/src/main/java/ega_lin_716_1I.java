/*
 * Upgrade hook that carries the previous agent jar's extra entries into a newly installed
 * eg_agent.jar, plus file, process and log helpers used during an upgrade. When a file named
 * eg_agent.jar is about to be replaced, filePreProcessing copies lib/eg_agent.jar to
 * eg_agent_old.jar and to a versioned copy. Once the new jar is in place, filePostProcessing
 * merges the old copy's entries into a temporary jar and copies it back over eg_agent.jar, so the
 * pre-processing step must run first. Every method reports through one append-only log under
 * agent/logs that is rolled at 1000000 bytes.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class ega_lin_716_1I implements UpgradeHelper {

    private boolean languageSupport = false;

    /**
     * When true, the jar merge carries over only old entries whose names end in "_ex.class",
     * instead of every entry the new jar lacks.
     */
    private boolean isItAFullPackage = false;

    private String langIniFile = null;

    private String egAgentLangPtr = null;

    private String egInstallDir = null;

    private String egAgentAutoUpgradeOut = null;

    public static final String fileSeparator = System.getProperty("file.separator");

    public ega_lin_716_1I(String EgInstallDir) {
        // Paths are built by plain concatenation, so the install directory must already end with a
        // separator, for example "<dir>/" giving "<dir>/agent/logs/autoupgrade.log".
        egInstallDir = EgInstallDir;

        egAgentAutoUpgradeOut = egInstallDir+"agent"+fileSeparator+"logs"+fileSeparator+"autoupgrade.log";
        // Holds the agent config directory path, ending with a separator.
        egAgentLangPtr = egInstallDir+"agent"+fileSeparator+"config"+fileSeparator;
    }

    public void preInstallProcessing() {
    }

    /**
     * The destination is resolved against the install directory, but only its file name is
     * compared, so any destination named eg_agent.jar triggers the backups; both backups always
     * read lib/eg_agent.jar. Their boolean results are not checked here.
     */
    public void filePreProcessing(String destination) {

        File tempFile = new File(egInstallDir+destination);
        if (tempFile.getName().equals("eg_agent.jar")) {
            saveExistingAgentJar();
            saveExistingAgentJarVersion();
        }
    }

    /**
     * Same name-only test as the pre-processing hook; the merge depends on the eg_agent_old.jar
     * written there.
     */
    public void filePostProcessing(String destination) {
        File tempFile = new File(egInstallDir+destination);
        if (tempFile.getName().equals("eg_agent.jar")) {
            updateEgAgentJar();
        }
    }

    /**
      * Backup the existing eg_agent.jar to eg_agent_old.jar
      *
      * return
      *   true if  the operation is success
      *   else false
      */
    private boolean saveExistingAgentJar()
    {

        // The backup is a byte copy, not a rename, so lib/eg_agent.jar stays in place for the
        // installer to overwrite.
        String existingAgentJar = egInstallDir+"lib"+fileSeparator+"eg_agent.jar";

        String existingAgentOldJar = egInstallDir+"lib"+fileSeparator+"eg_agent_old.jar";

        FileInputStream in = null;
        FileOutputStream out = null ;
        int c = 0;

        try
        {
            in = new FileInputStream(existingAgentJar);

            File oldJar = new File(existingAgentOldJar);
            try
             {
                // Any previous backup is removed first; a failure here is only printed and the
                // copy still goes ahead.
                if(oldJar.exists())
                    oldJar.delete();
              }
              catch(Exception e)
              {
                  System.out.println(e.toString());
              }
            out = new FileOutputStream(existingAgentOldJar);
            // A plain FileInputStream is unbuffered, so this reads and writes one byte per call
            // until read returns -1.
            while((c = in.read()) != -1)
            {
                out.write(c);
            }
            out.close();
            in.close();
            return true;
        }
        catch (Exception e)
        {
            // On any failure both streams are closed quietly, the error is logged and false is
            // returned; no exception reaches the caller.
            e.printStackTrace();

            try
            {
                if (out != null)
                {
                    out.close();
                }

                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
                //ignore
            }

            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :saveExistingAgentJar()",
                        "      Could not rename the existing eg_agent.jar");

            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :saveExistingAgentJar()",
                        "All IC tests will be lost ");

            return false;
        }
    }


    /*
     * Copies the existing eg_agent.jar to eg_agent_ega_lin_716_1I
     * in the lib directory.
     */

    private boolean saveExistingAgentJarVersion()
    {

        String existingAgentJar = egInstallDir+"lib"+fileSeparator+"eg_agent.jar";
        // The versioned copy has no extension and, unlike eg_agent_old.jar, is not deleted by the
        // merge, so it stays in lib after the upgrade.
        String existingAgentOldJar = egInstallDir+"lib"+fileSeparator+"eg_agent_ega_lin_716_1I";

        FileInputStream in = null;
        FileOutputStream out = null ;
        int c = 0;

        try
        {
            in = new FileInputStream(existingAgentJar);

            File oldJar = new File(existingAgentOldJar);
            try
             {
                if(oldJar.exists())
                    oldJar.delete();
              }
              catch(Exception e)
              {
                  System.out.println(e.toString());
              }
            out = new FileOutputStream(existingAgentOldJar);

            while((c = in.read()) != -1)
            {
                out.write(c);
            }
            out.close();
            in.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            try
            {
                if (out != null)
                {
                    out.close();
                }

                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex){ }

            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :saveExistingAgentJarVersion()",
                        "      Could not rename the existing eg_agent.jar");
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :saveExistingAgentJarVersion()",
                        "All IC tests will be lost ");

            return false;
        }
    }

    /**
     * Renames the file to the same name plus ".old", deleting an earlier ".old" first; if the
     * rename fails, the original stays and the log asks for a manual update.
     */
    private void backupTheFile(String fileName)
    {
        File fptr = new File(fileName+".old");
        File oldFptr = new File(fileName);

        if(fptr.exists())
            fptr.delete();
        if (oldFptr.renameTo(fptr))
            writeToAgentAutoUpgradeLog("", "", "Has been renamed to "+fptr.toString());
        else
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :backupTheFile()", "Could not rename existing "+oldFptr);
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :backupTheFile()", "Please manually update the file "+oldFptr);
        }
    }

    /**
      * Appends a line to the agent auto-upgrade log, renaming the log
      * to a ".1" file once it reaches 1000000 bytes.
      *
      * @param severity the severity of the message to be logged.
      *
      * @param title the title of the message to be logged
      *        it is used to identify each message
      *
      * @param message logs the details of the title which needs to be log
      */
    private synchronized void writeToAgentAutoUpgradeLog(String severity, String title, String message)
    {
        EgDateInfo date = new EgDateInfo() ;
        date.egetDate();
        EgConfigInfo obj = new EgConfigInfo("agent");

        File  OvoAgentLogFile = new File(egAgentAutoUpgradeOut);
        // Once the log reaches 1000000 bytes it is renamed to a ".1" file, so the append below
        // starts a new log.
        if ((OvoAgentLogFile.exists())
                && (OvoAgentLogFile.length() >= 1000000))
        {
            com.eg.EgInstallInfo.fileRename(egAgentAutoUpgradeOut, egAgentAutoUpgradeOut+".1");
        }

        PrintWriter writer;
	try
        {
            // Opened in append mode; if it cannot be opened, the message goes to standard error
            // and is dropped.
            writer = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
	}
        catch(Exception e)
        {
            System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
            return;
        }

        // Title and message are joined with no separator, so ("ERROR", "X:", "msg") gives "ERROR
        // X:msg", and an empty severity leaves a leading space.
        writer.println(new String (severity + " " + title + message ));
        writer.close();

    }

    private boolean updateEgAgentJar() {
        try
        {
            File egAgentTempJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent_tmp.jar");
            if (!egAgentTempJar.exists())
            {
                // Makes sure the temp jar exists; the JarOutputStream below truncates it anyway.
                egAgentTempJar.createNewFile();
            }

            File fileRemoteJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent_old.jar");

            // Without the old copy from pre-processing there is nothing to merge, and eg_agent.jar
            // is left as installed.
            if (!fileRemoteJar.exists())
            {
                writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()","  eg_agent_old.jar does not exist");
                return false;
            }
            Manifest manifest = null;
            JarFile oldJarFile = null;
            // The old jar's manifest is reused for the merged jar; if it cannot be read, the merge
            // still runs without a manifest.
            try
            {
                oldJarFile = new JarFile(new File(egInstallDir+"lib"+fileSeparator+"eg_agent_old.jar"));

                manifest = oldJarFile.getManifest();
            }
            catch(Exception e)
            {
                writeToAgentAutoUpgradeLog("ERROR", "AgentPackageInstaller:addICTestsToAgentJar()",""+e);
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (oldJarFile != null)
                    {
                        oldJarFile.close();
                        oldJarFile = null ;
                    }
                }
                catch (Exception e){}
            }
            JarInputStream agentAutoUpgradeIn ;

            agentAutoUpgradeIn = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent.jar"));

            // Records every entry name in the new jar, using the name as both key and value, so
            // old entries can be checked against it.
            Hashtable agentTable = new Hashtable();
            JarEntry obj = null;

            while ((obj = agentAutoUpgradeIn.getNextJarEntry()) != null) {
                String name = obj.getName();
                agentTable.put(name,name);
                agentAutoUpgradeIn.closeEntry();
            }

            agentAutoUpgradeIn.close();

            JarInputStream oldAutoUpgradeIn = null;

            oldAutoUpgradeIn = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent_old.jar"));

            JarOutputStream out = null;

            // JarOutputStream writes the given manifest as its first entry, which is why the copy
            // loops skip any MANIFEST.MF entry when a manifest was supplied.
            if(manifest != null)
            {
                out = new JarOutputStream(new FileOutputStream(egInstallDir+"lib"+fileSeparator+"eg_agent_tmp.jar"), manifest);
            }
            else
            {
                out = new JarOutputStream(new FileOutputStream(egInstallDir+"lib"+fileSeparator+"eg_agent_tmp.jar"));
            }

            // Carry over entries from the old jar that the new jar does not contain
            while ((obj = oldAutoUpgradeIn.getNextJarEntry()) != null)
            {
                String name = obj.getName();

                // In full-package mode only "_ex.class" entries come from the old jar; otherwise
                // any old entry whose name is absent from the new jar is kept.
                if(isItAFullPackage)
                {
                    if(name.endsWith("_ex.class"))
                    {
                        // Only the name is carried into the new entry, so the old entry's time and
                        // other header fields are not kept.
                        JarEntry e = new JarEntry(name);

                        if((manifest != null) && (e.getName().equals("META-INF/MANIFEST.MF")))
                            continue;

                        out.putNextEntry(e);

                          byte[] bbuf = new byte[1024];
                          int len = 0;

                          // Reads return -1 at the end of the current entry, not of the whole jar,
                          // so each pass copies exactly one entry in 1024-byte chunks.
                          while((len = oldAutoUpgradeIn.read(bbuf, 0, bbuf.length)) != -1) {
                              out.write(bbuf, 0, len);
                          }

                        oldAutoUpgradeIn.closeEntry();
                        out.closeEntry();
                    }
                }
                else if (agentTable.get(name) == null)
                {
                    JarEntry e = new JarEntry(name);
                    if((manifest != null) && (e.getName().equals("META-INF/MANIFEST.MF")))
                        continue;
                    out.putNextEntry(e);

                      byte[] bbuf = new byte[1024];
                      int len = 0;

                      while((len = oldAutoUpgradeIn.read(bbuf, 0, bbuf.length)) != -1) {
                          out.write(bbuf, 0, len);
                      }

                    oldAutoUpgradeIn.closeEntry();
                    out.closeEntry();
                }
            }
            oldAutoUpgradeIn.close();

            File egAgentJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent.jar");

            JarInputStream agent = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent.jar"));

            // The new jar's entries follow the carried-over ones. JarInputStream consumes a
            // leading manifest itself, so the new jar's manifest is not copied and the output
            // keeps the old jar's.
            while((obj = agent.getNextJarEntry()) != null)
            {
                String name = obj.getName();

                out.putNextEntry(new JarEntry(name));

                  byte[] bbuf = new byte[1024];
                  int len = 0;

                  while((len = agent.read(bbuf, 0, bbuf.length)) != -1) {
                      out.write(bbuf, 0, len);
                  }

                agent.closeEntry();
                out.closeEntry();
            }

            agent.close();

            out.close();

            // Appends the boolean result of the delete to the log text, e.g. "...true".
            writeToAgentAutoUpgradeLog("", "", "deleting eg_agent_old.jar file....."+fileRemoteJar.delete());

            FileInputStream fptr = null;
            FileOutputStream fuptr = null ;
            int c = 0;

            // The merged jar is copied byte by byte over eg_agent.jar, and the temp jar is removed
            // only after the copy succeeds.
            try
            {
                fptr = new FileInputStream(egAgentTempJar.toString());

                File fileLocalJar = new File(egAgentJar.toString());
                try
                 {
                    if(fileLocalJar.exists())
                        fileLocalJar.delete();
                  }
                  catch(Exception e)
                  {
                      System.out.println(e.toString());
                  }
                fuptr = new FileOutputStream(egAgentJar);
                while((c = fptr.read()) != -1)
                {
                    fuptr.write(c);
                }

                fuptr.close();
                fptr.close();

                if(egAgentTempJar.exists())
                        egAgentTempJar.delete();

                return true;
            }
            catch (Exception e)
            {
                // On failure the temp jar stays in lib, and the log names it for manual update.
                e.printStackTrace();

                try
                {
                    if (fuptr != null)
                    {
                        fuptr.close();
                    }

                    if (fptr != null)
                    {
                        fptr.close();
                    }
                }
                catch (Exception ex)
                {
                    //ignore
                }

                writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()",
                            "Could not rename existing "+egAgentTempJar);
                writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()",
                            "Please manually update the file "+egAgentTempJar);

                return false;
            }
        }
        catch ( InterruptedIOException ioe )
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()", ioe.toString());
            return false;
        }
        catch ( FileNotFoundException fe )
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()", fe.toString());
            return false;
        }
        catch ( IOException ioe )
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()", ioe.toString());
            return false;
        }
        catch ( Exception e )
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :updateEgAgentJar()", e.toString());
            return false;
        }
    }

    /**
     * Returns null when the file does not exist, an empty list on a read error, and otherwise each
     * non-empty line untrimmed, so whitespace-only lines are kept. It uses the platform's default
     * charset, while store writes UTF-8.
     */
    public ArrayList readFile(String fileName)
    {

        ArrayList list = new ArrayList();
        BufferedReader br = null;
        try
        {
            File egFile = new File(fileName);
            if(!egFile.exists())
            {
                return null;
            }
            InputStreamReader ins = new InputStreamReader( new FileInputStream(fileName));
            br = new BufferedReader(ins);

            String input = br.readLine();

            while(input != null)
            {
                if((input.equals("")) || (input.length() < 1))
                    {}
                else
                    list.add(input);
                input = br.readLine();
            }
            if(br != null)
            br.close();
            if(ins != null)
            ins.close();
        }

        catch(Exception e)
        {
            e.printStackTrace();
            try { if(br != null) br.close(); } catch (Exception ex) {}
            return new ArrayList();
        }
        return list;

    }

    /**
     * A null or empty list returns false without touching the file; otherwise the file is
     * overwritten with one line per element in UTF-8. A non-String element ends the write with
     * false after the earlier lines were written.
     */
    public boolean store(String fileName,ArrayList list)
    {

        BufferedWriter br = null;
        try
        {
            if((list == null) || (list.size() == 0))
            {
                return false;
            }

            OutputStreamWriter ops = new OutputStreamWriter(new FileOutputStream(fileName),"UTF-8");
            br = new BufferedWriter(ops);

            for(int loop = 0; loop < list.size(); loop++)
            {
                String str = (String)list.get(loop);
                br.write(str, 0, str.length());
                br.newLine();
            }
            if(br != null)
            br.close();
        }

        catch(Exception e)
        {
            e.printStackTrace();
            try { if(br != null) br.close(); } catch (Exception ex) {}
            return false;
        }
        return true;

    }

    /**
     * Only OS names starting with WINDOWS or containing VISTA, 2008 or 2012 are handled, and any
     * other OS yields null. A script lists processes; lines are compared in upper case, so "java"
     * matches "JAVA.EXE~4321", and the text after the last '~', here "4321", is kept if it parses
     * as a long.
     */
    public ArrayList getPid(String processName)
    {
        String pidData = "";
        String s_OS       = getOSName().toUpperCase();
        String processNam = processName.toUpperCase();
        writeToAgentAutoUpgradeLog("Upgrade", "getPid() ===> Return s_OS ===>",String.valueOf(s_OS));

        if(s_OS.startsWith("WINDOWS") || (s_OS.indexOf("VISTA") >= 0) || (s_OS.indexOf("2008") >= 0) || (s_OS.indexOf("2012") >= 0))
        {
            ArrayList pidVal = getCommandOutputLines("cscript "+EgInstallInfo.getInstallDir()+"/lib/AppPid.vbs");
            writeToAgentAutoUpgradeLog("Upgrade", "getPid() ===> Return pidVal ===>", String.valueOf(pidVal));
            if(pidVal == null)
                return null;
            int size = pidVal.size();
            ArrayList arr = new ArrayList();
            for(int i = 0 ; i < size ; i++)
            {
                pidData = (String)pidVal.get(i);
                if(pidData == null)
                    continue;

                pidData = pidData.trim();
                pidData = pidData.toUpperCase();
                if(pidData.indexOf(processNam) >= 0)
                {
                    if( (s_OS.startsWith("WINDOWS")) || (s_OS.indexOf("VISTA") >= 0) || (s_OS.indexOf("2008") >= 0) || (s_OS.indexOf("2012") >= 0))
                    {
                        // The pid follows the last '~' on the line
                        int index = pidData.lastIndexOf('~');
                        // The check requires index > 0, so a '~' at the very start of a line gives
                        // no pid.
                        if(index > 0)
                        {
                            try
                            {
                                String pid = pidData.substring(index+1);
                                pid.trim();
                                Long.parseLong(pid);
                                arr.add(pid);
                            }
                            catch(Exception e){}
                        }
                    }
                }
            }
            writeToAgentAutoUpgradeLog("Upgrade", "getPid() ===> Return pidVal ===>",String.valueOf(arr));
            return arr;
        }
        return null;

    }

    /**
     * Runs the install's processkill tool once per non-empty pid; its output is discarded, and
     * failures are ignored so the remaining pids are still tried.
     */
    public void killProcesses(ArrayList pids)
    {
        String command = "";

        if((pids == null) || (pids.size() < 1))
            return ;

        String s_OS       = getOSName().toUpperCase();
        writeToAgentAutoUpgradeLog("Upgrade", "killProcesses() Going to kill " , String.valueOf(pids));

        for(int i = 0 ; i < pids.size() ; i++)
        {
            String pid = (String)pids.get(i);
            if(pid == null || pid.length() == 0)
                continue;

            command = EgInstallInfo.getInstallDir()+"/bin/processkill -p "+pid;

            try
            {
                getCommandOutputLines(command);
            }
            catch(Exception e){}
        }
        writeToAgentAutoUpgradeLog("Upgrade", "killProcesses() PROCESS KILLED", "");

    }

    public String getOSName()
    {
        return System.getProperty("os.name");
    }

    /**
     * Runtime.exec(String) splits the command on whitespace, so a path containing spaces breaks
     * into separate arguments. Only standard output is read, until it closes, and the process exit
     * status is not checked. Errors are logged and the lines read so far are returned, so the
     * result is never null.
     */
    public ArrayList getCommandOutputLines(String command )
    {
        BufferedReader stdoutBuff = null;
        ArrayList list = new ArrayList();
        java.lang.Process p = null;
        Runtime rt = null ;
        try {
            rt = Runtime.getRuntime();
            writeToAgentAutoUpgradeLog("", "", "to execute the command "+command);
            p = rt.exec(command);
            stdoutBuff = new BufferedReader( new
                InputStreamReader(p.getInputStream()));

            String outLine = null;
            while( (outLine = stdoutBuff.readLine()) != null ) {
                list.add(outLine);
            }
            stdoutBuff.close();
        }
        catch (IOException e)
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :getCommandOutputLines()", e.toString());
        }
        catch (Exception e)
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I :getCommandOutputLines()", e.toString());
        }
        finally
        {
            try
            {
                if (stdoutBuff != null)
                {
                    stdoutBuff.close();
                }

                if (rt != null)
                {
                    rt = null ;
                }

                if (p != null)
                {
                    p = null ;
                }
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    /**
     * Walks the tree and replaces each file whose path ends with eg_btm.jar with
     * lib/apm/Java/eg_btm.jar, except in directories whose path ends with "Java". That also skips
     * the source itself, because its parent ends with "Java". The return value is the last copy
     * result at this level only: true for an empty or unlistable directory, false when nothing
     * matched, and results from subdirectories are ignored.
     */
    public boolean updateBTMJar(String dirPath)
    {
        boolean copy = false;
        File [] dirContent = new File(dirPath).listFiles();

        if(dirContent == null || dirContent.length == 0)
            return true;

        for(int i=0; i < dirContent.length; i++)
        {

            String name = dirContent[i].getName();
            String filename = "";
            if( dirPath!=null && ( dirPath.endsWith("/")) )
            {
                filename = dirPath + name;
            }
            else
            {
                filename = dirPath + "/" + name;
            }

            File f = new File(filename);

            if( f.isDirectory() )
            {
                updateBTMJar(filename);
            }
            else if(f.isFile() && ( filename.endsWith("eg_btm.jar")) )
            {
                if( dirPath!=null && (!(dirPath.endsWith("Java"))))
                {

                    System.out.println("tempPath --->> "+filename);
                    copy = EgInstallInfo.atomicFileCopy(egInstallDir+"/lib/apm/Java/eg_btm.jar",filename);
                }

            }

        }
        return copy;
    }

    /**
     * Removes this helper's class file from the install directory; the success message is logged
     * whether or not the delete worked.
     */
    public void postInstallProcessing()
    {
        writeToAgentAutoUpgradeLog("", "writeToAgentAutoUpgradeLog", "Going to delete the helper class");
      String filename = egInstallDir+"/ega_lin_716_1I.class";
        File fp = new File(filename);
        if(fp.exists())
            fp.delete();
        writeToAgentAutoUpgradeLog("", "writeToAgentAutoUpgradeLog", "Helper class deleted successfully");

    }

    /**
     * Recursively copies the tree, creating subdirectories and overwriting existing files. A file
     * that fails is logged and skipped, and results from subdirectories are ignored, so true is
     * returned even after per-file failures. False comes only from an error outside the per-file
     * copy.
     */
    public boolean copyFiles(String srcDirName, String destDirName)
    {
        try
        {
            File []files = new File(srcDirName).listFiles();
            if(files == null || files.length <= 0)
            {
                return true;
            }

            BufferedInputStream inBuff = null;
            BufferedOutputStream outBuff = null;

            for (int i = 0; i < files.length; i++)
            {
                writeToAgentAutoUpgradeLog("", "", "--------------------");
                if(files[i].isDirectory())
                {
                    String tempDir = destDirName+fileSeparator+files[i].getName();
                    createDirIfNeeded(tempDir);
                    String sourceDir = srcDirName+fileSeparator+files[i].getName();
                    String targetDir = destDirName+fileSeparator+files[i].getName();
                    copyFiles(sourceDir,targetDir);
                }
                else
                {
                    try
                    {
                        File targetFile = new File(destDirName+fileSeparator+files[i].getName());
                        writeToAgentAutoUpgradeLog("", "", destDirName+fileSeparator+files[i].getName());
                        if(!targetFile.exists())
                        {
                            targetFile.createNewFile();
                        }
                        outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
                        inBuff = new BufferedInputStream(new FileInputStream(srcDirName+fileSeparator+files[i].getName()));

                        byte[] buffer = new byte[1024];
                        int noOfBytesRead = 0;
                        while((noOfBytesRead = inBuff.read(buffer, 0, buffer.length)) != -1)
                        {
                            outBuff.write(buffer, 0, noOfBytesRead);
                        }
                        outBuff.flush();
                        outBuff.close();
                        inBuff.close();
                        writeToAgentAutoUpgradeLog("", "", destDirName+fileSeparator+files[i].getName()+" has been copied");
                    }
                    catch(Exception e)
                    {
                        writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
                        try { if(outBuff != null) outBuff.close(); } catch (Exception ex) {}
                        try { if(inBuff != null) inBuff.close(); } catch (Exception ex) {}
                    }
                }
            }
            return true;
        }
        catch(Exception exception)
        {
            writeToAgentAutoUpgradeLog("Error", "", exception.getMessage());
            return false;
        }
    }

    /**
     * The java -version command prints to standard error, which is why the error stream is read.
     * The result is "64bit" only if a line starting with "Java HotSpot" contains "64-Bit"; any
     * other output or failure, such as no cmd.exe, gives "32bit".
     */
    public String getOSInfo()
    {
        Runtime rt = null;
        Process p = null ;
        BufferedReader in = null;
        String javaVersionData = "";
        String versionData = "32bit";

        try
        {
            rt = Runtime.getRuntime();
            p = rt.exec("cmd.exe /c "+egInstallDir+"/jre/bin/java -version");

            in = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            while((javaVersionData = in.readLine()) != null)
            {
                if(javaVersionData.startsWith("Java HotSpot"))
                {
                    if(javaVersionData.indexOf("64-Bit") > -1)
                    {
                        versionData = "64bit";
                        break;
                    }
                }
            }

        }
        catch(Exception e)
        {
            versionData = "32bit";
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (p != null)
                {
                    p = null ;
                }

                if (rt != null)
                {
                    rt = null ;
                }
            }
            catch (Exception e)
            {
            }
        }

        return versionData;
    }

    /**
     * Returns true without checking the type when the path exists, even if it is a regular file;
     * otherwise it returns the mkdirs result.
     */
    public boolean createDirIfNeeded(String destn)
    {
        File dir = new File(destn);
        if(!dir.exists())
        {
            return dir.mkdirs();
        }

        return true;
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving that child,
     * later siblings and the parent in place.
     */
    public static boolean deleteDir(File deleteFile)
    {
        if(deleteFile.isDirectory())
        {
            String fileList[] = deleteFile.list();
            for(int i=0; i<fileList.length; i++)
            {
                boolean success = deleteDir(new File(deleteFile, fileList[i]));
                if(!success)
                {
                    return false;
                }
            }
        }
        return deleteFile.delete();
    }

    /**
     * Starts the command and returns without waiting for it or reading its output; only a failure
     * to start it is logged as an error.
     */
    private void executeCommand1(String command)
    {
        int exitVal = 0;
        try
        {
            Runtime rt = Runtime.getRuntime();
            rt.exec(command);
            exitVal = 0;
            writeToAgentAutoUpgradeLog("INFO", "exit value ", String.valueOf(exitVal));
            if(exitVal != 0)
            {
                writeToAgentAutoUpgradeLog("", "", "Unable to execute the command "+command);
            }
        }
        catch (IOException e)
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I:executeCommand1()", e.toString());
        }
        catch (Exception e)
        {
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_716_1I:executeCommand1()", e.toString());
        }
    }
}
