/*
 * Collects CPU, memory, swap and run-queue metrics for a host by running vmstat, and adds
 * per-processor CPU rows from mpstat when mpstat is available. It records them in result sets
 * keyed by keyPrefix plus "Summary" or "Processor_N". The constructor parses the host, the
 * duration and optional flags. executeTest then either replays a recent cached set of eight-value
 * rows, or parses vmstat's header to locate columns and reads one data row; free memory is
 * overridden from `free -m`, swap comes from /proc/meminfo or swapinfo, and mpstat rows are added
 * when present. Cached rows live in a static table guarded by the dsync lock and shared by all
 * instances; stopTest clears it, and the value -5 marks a metric that could not be read.
 */
import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * SystemTest.java
 * 
 * Agent test.
 * Get vmstat info (and mpstat info per processor, if mpstat is available)
 * reports % cpu utilization, % system cpu, r, b, used swap, free mem, scan, steal
 */

class SystemTest extends EgTest
{
	/**
	 * Sample count passed to RunVmstat and to mpstat. With 2 samples, the vmstat parser reads the
	 * second data row and the mpstat parser reads the last interval.
	 */
	private int repeat = 2;
	/**
	 * Seconds between samples, taken from -duration; also used as mpstat's interval argument.
	 */
	private int period;
	private double cpuUtil = 0.0;
	private double run = 0.0;
	private double block = 0.0;
	private double swap = 0.0;
	private double free = 0.0;
	private double scan = 0.0;
	private double sysCpu = 0.0;
	/**
	 * Starts at -5 and is assigned only when vmstat shows an "st" column, so it keeps the value
	 * from the last run that had one.
	 */
	private double steal = -5.0;

	private String keyPrefix;
	
	/**
	 * Each index is a metric's field position in the result set and its position in every cached
	 * eight-Double list. Cache replay relies on list index i matching these.
	 */
	private static int cpuUtilIndex = 0;
	private static int sysCpuIndex = 1;
	private static int runIndex = 2;
	private static int blockIndex = 3;
	private static int swapIndex = 4;
	private static int freeIndex = 5;
	private static int scanIndex = 6;
	private static int stealIndex = 7;
	
	/**
	 * Bytes per megabyte, used to convert the single-line swap format.
	 */
	private static long mb = 1024 * 1024;
	/**
	 * Static, so one positive mpstat probe serves every instance. Once true, nothing here sets it
	 * back to false.
	 */
	private static boolean isMpStatExist = false;
	private EgUtilities egutil = null;
	
	/**
	 * Time of the last cache write, compared with minMeasurePeriod/3 to decide whether to replay.
	 */
	private static long lastCacheTime = 0;
	/**
	 * Time of the last `which mpstat` probe, which paces re-probing while mpstat is absent.
	 */
	private static long lastRunTime = 0;
        /**
         * Minimum gap between mpstat probes.
         */
        private long mpstatRunTime = 1*60*60*1000;  // 1 hr
	/**
	 * Maps each full info key to its list of eight Doubles in index order. It is read, cleared and
	 * replaced only while holding dsync.
	 */
	private static Hashtable lastResults = new Hashtable();
	/**
	 * Lock object shared by all instances for lastResults and lastCacheTime.
	 */
	private static String dsync = new String("dt");
	/**
	 * Collects the key suffix of rows whose CPU utilization came out positive. The suffix runs
	 * from the last infoFieldSeparator onward, separator included.
	 */
	public ArrayList cpuDDList = new ArrayList();
	/**
	 * Collects the same kind of key suffix for rows whose free memory came out positive.
	 */
	public ArrayList memDDList = new ArrayList();
	/**
	 * Set by -enable_memory_diagnosis in the constructor; defaults to true.
	 */
	public boolean isEnabledFreeMemDD = true;
    /**
     * Within this code these two flags are only reset, by freeTest.
     */
    public boolean isDoneCpuDD = false;
    public boolean isDoneMemDD = false;
    /**
     * When true, CPU utilization is 100 minus idle instead of the sum of the busy columns.
     */
    public boolean isCpuFromIdle = false;
    public boolean use_top_forDD = false;
	
	/**
	 * Replaces both DD lists with new empty ones and clears the done flags, so the next
	 * executeTest collects keys from scratch.
	 */
	public void freeTest() {

        cpuDDList = new ArrayList();
        memDDList = new ArrayList();
        isDoneCpuDD = false;
        isDoneMemDD = false;

        	
	}
	
    @Override
    public void stopTest()
    {
		// Only when caching is on, this empties the shared cache and zeroes its time, so the next
		// executeTest on any instance must measure afresh.
		if (cacheTestResults)
		{
			synchronized(dsync 	)
			{
				lastResults.clear();
				lastCacheTime = 0;
			}
		}
    }


    /**
     * Runs the test twice, one second apart. With caching on, the second run may replay the first
     * run's values, since the cache is then about a second old.
     */
    public static void main(String[] args)
   {
	SystemTest gt = new SystemTest(args);
       gt.executeTest();
       try {Thread.sleep(1*1000);} catch (Exception ie) {}
       gt.executeTest();
   }

	 
    public SystemTest(String [] args)
    {
    	super(args);
        // Arguments must start "-host <host> -duration <seconds>". Otherwise the object is left
        // without targetHost, period, keyPrefix, egutil or numOutputFields.
        if (args.length < 4 || !args[0].equalsIgnoreCase("-host") || !args[2].equalsIgnoreCase("-duration")) { return; }
    	// One field per index constant, cpuUtilIndex through stealIndex.
    	numOutputFields = 8;  // for cached value array

        targetHost = new String(args[1]);	//host
        
        // Integer.parseInt throws on a non-numeric duration, so construction fails there.
        period = Integer.parseInt(args[3]);  // in seconds
        String temp = "";

        // Scans every argument for the optional flags, each of which takes the next argument as
        // its value. "True", "Yes" or "Y" in any case turn the flag on, and any other value turns
        // it off. A flag given as the last argument has no value, so it is ignored and keeps its
        // default.
        for(int m=0; m<args.length; m++)
           {
               if (args[m].equalsIgnoreCase("-enable_memory_diagnosis") && (m+1 < args.length))
               {
                   temp = args[m+1];
                   temp = temp.trim();
                   if(temp !=null && (temp.equalsIgnoreCase("True") || temp.equalsIgnoreCase("Yes") || temp.equalsIgnoreCase("Y")))
                       isEnabledFreeMemDD = true;
                   else
                       isEnabledFreeMemDD = false;
               }
               else if (args[m].equalsIgnoreCase("-include_wait") && (m+1 < args.length))
               {
            	   temp = args[m+1];
            	   temp = temp.trim();
            	   if(temp !=null && (temp.equalsIgnoreCase("True") || temp.equalsIgnoreCase("Yes") || temp.equalsIgnoreCase("Y")))
            	       isCpuFromIdle = true;
            	   else
            	       isCpuFromIdle = false;
               }
               else if (args[m].equalsIgnoreCase("-use_top_for_DD") && (m+1 < args.length))
               {
                   temp = args[m+1];
                   temp = temp.trim();
                   if(temp !=null && (temp.equalsIgnoreCase("True") || temp.equalsIgnoreCase("Yes") || temp.equalsIgnoreCase("Y")))
                       use_top_forDD = true;
                   else
                       use_top_forDD = false;
               }
           }

    
	// Full keys are this prefix followed by "Summary" or "Processor_N".
	keyPrefix = new String(siteName + siteAndInfoSeparator + infoFieldSeparator);

      // The RunVmstat object is not kept; executeTest reads vmstat output later through the static
      // RunVmstat.runCmd().
      new RunVmstat(repeat, period);
	  egutil = EgUtilities.createInstance();
}

   /**
    * Splits on whitespace. When addExtraField is set, it makes the second token an AM/PM marker so
    * that mpstat's CPU column always lands at index 2. For example, "10:00:01 PM all 5.0" stays
    * [10:00:01, PM, all, 5.0], while "22:00:01 all 5.0" becomes [22:00:01, AM, all, 5.0].
    */
   private ArrayList myTokenizer(String oneLine, boolean addExtraField)
   {
	   StringTokenizer st = new StringTokenizer(oneLine);
	   ArrayList lineTokenList = new ArrayList();
	   int tkIndex = 0;
	   while (st.hasMoreTokens()) {
		  if (tkIndex == 1 && addExtraField) {
			  String newtk = st.nextToken();
			  if (newtk.equalsIgnoreCase("am") || newtk.equalsIgnoreCase("pm")) {
				  lineTokenList.add(newtk);
			  } else {
				  lineTokenList.add("AM"); // add space for AM/PM:
				  lineTokenList.add(newtk);
			  }
		  } else {
		      lineTokenList.add(st.nextToken());
		  }
		  tkIndex++;
	   }
	   
	   return lineTokenList;
   }
   
   /**
    * Returns the lines mpstat prints for all processors. It returns null when mpstat is absent or
    * the command result has fewer than two elements. While mpstat is not known to exist, it is
    * re-probed only after mpstatRunTime has passed since lastRunTime; lastRunTime starts at 0, so
    * the first call always probes.
    */
   private ArrayList getMpstatOutput()
   {
	   if (!isMpStatExist) {
	      if (System.currentTimeMillis() - lastRunTime > mpstatRunTime) {
		      isMpStatExist = isMpstatExist();
		  }
		  if (!isMpStatExist) {
		      return null;
		  }
	   }
	   
	   // For example, period 10 and repeat 2 give "mpstat -P ALL 10 2".
	   String cmd = new String("mpstat -P ALL " + period + " " + repeat);
	   ArrayList outputList = egutil.getExecOutputLines(cmd);

	   // parse output:
	   if (outputList == null || outputList.size() < 2) {
	       return null;
	   }

	   // The first element of the command result is taken as the list of output lines.
	   return (ArrayList) outputList.get(0);
   }
   
   /**
    * Treats mpstat as present only when `which mpstat` yields a non-empty first output list; any
    * exception counts as absent. The finally block stamps lastRunTime on every outcome, which sets
    * the time of the next probe.
    */
   private boolean isMpstatExist()
   {
	   try {
	       ArrayList outputList = egutil.getExecOutputLines("which mpstat");
		   if (outputList == null || outputList.size() <= 1) {
		       System.out.println("SystemTest: No mpstat found in current path!");
		       return false;
		   } else {
		       ArrayList temp = (ArrayList) outputList.get(0);
			   if (temp == null || temp.size() <= 0) {
			       System.out.println("SystemTest: No mpstat found in current path!");
			       return false;
			   } else {
			       return true;
			   }
		   }
	   } catch (Exception e) {
	       System.out.println("SystemTest: No mpstat found in current path!");
		   return false;
	   } finally {
		   lastRunTime = System.currentTimeMillis();
	   }
   }

	@Override
	public boolean executeTest()
	{
       initTest();
	   
       // Agentless or container runs mark the test dynamic and passive and push the result sets
       // without measuring anything.
       if(meAgentless || isContainerApp == true)
	   {
	       isDynamicInfoTest = true;
		   isPassive = true;
		   updateAllResultSets();
		   return true;
	   }

	    // The cache is replayed when caching is on, the table is non-empty and it is younger than
	    // a third of minMeasurePeriod. For example, 300000 allows reuse for under 100000 ms.
	    try {
            
			// check if cache test is enabled or if cache is available.
            if (cacheTestResults && lastResults != null && lastResults.size() > 0 &&
			     (System.currentTimeMillis() - lastCacheTime) < minMeasurePeriod/3) {
	          Hashtable tempResults = null;
			  // The replay works on a clone taken under the lock, so another instance can replace
			  // or clear the shared table while this one iterates.
			  synchronized(dsync) {
			      tempResults = (Hashtable) lastResults.clone();
		      }
			  Enumeration e = tempResults.keys();
			  while (e.hasMoreElements()) {
			      String infoKey = (String) e.nextElement();
				  ArrayList result = (ArrayList) tempResults.get(infoKey);
				  if (result != null) {
				      for (int i=0; i < result.size(); i++) {
					      double temp1 = ((Double)result.get(i)).doubleValue();
					      // A positive cached Summary value registers the key in the DD list just
					      // as a live run would.
					      if ((i==cpuUtilIndex) && temp1 > 0 && infoKey.endsWith("Summary")) 
					      {
					    	  int tempindex = infoKey.lastIndexOf(infoFieldSeparator);
					    	  if (tempindex >= 0) {
					    	      String key = infoKey.substring(tempindex);
					    	      cpuDDList.add(key);
					    	  }
					      }	                        
					      else if ((i==freeIndex) && temp1 > 0) 
					      {
					    	  // Per-processor rows cache -5 at freeIndex, so in practice only
					    	  // Summary keys reach memDDList here, matching live runs.
					    	  int tempindex = infoKey.lastIndexOf(infoFieldSeparator);
					    	  if (tempindex >= 0) {
					    	      String key = infoKey.substring(tempindex);
					    	      memDDList.add(key);
					    	  }
					      }
					      
						  // Position i in the cached list is the metric index, so each value goes
						  // back to the field it came from.
						  addValueToResultSet(infoKey, i, temp1);
					  }
				  }
			  }
			  updateAllResultSets();
              return true;
			}

            // mpstat output is fetched first. A null result leads to the vmstat-only Summary path
            // below.
            ArrayList mpStatOutput = getMpstatOutput();
			
			ArrayList alist = RunVmstat.runCmd();
            // Defaults to 1, so free values with a K suffix are scaled only when the first line
            // carries a page size.
            double pageSize = 1.0;
			int dataLineIndex = 3;
			// The runCmd result must have at least two elements; the first is taken as vmstat's
			// output lines.
			if (alist!=null && alist.size() >=2) 
		    {
		        ArrayList vmstatOutputList = (ArrayList) alist.get(0);
				String tempstr = "";
				if (vmstatOutputList == null || vmstatOutputList.size() <= 0) {
					errorMsg = new String("Failed to run vmstat");
					stopTest();
					updateAllResultSets();
					return false;
				}
				tempstr = (String) vmstatOutputList.get(0);
				// A first line ending in "(pagesize = 4096)" has the ")" stripped, and its last
				// token, 4096, becomes the page size. A value that fails to parse leaves 1.
				if (tempstr.indexOf("pagesize =") >= 1 && tempstr.endsWith(")")) {
					tempstr = tempstr.substring(0, tempstr.length()-1);
					int ind = tempstr.lastIndexOf(" ");
					if (ind >= 0) {
					    tempstr = tempstr.substring(ind+1);
						try {
						    pageSize = Double.parseDouble(tempstr);
						} catch (Exception e) {
						}
					}
				}
				tempstr = (String) vmstatOutputList.get(1);
				if (tempstr.toLowerCase().indexOf("procs") >= 0) {
				    tempstr = (String) vmstatOutputList.get(2);
					dataLineIndex = 4;
				}
		        
		        ArrayList headerList = myTokenizer(tempstr.trim(), false);
				// A missing label gives index -1, which never equals a column counter, so that
				// metric keeps its initial value.
				int rIndex = headerList.indexOf("r");
				int bIndex = headerList.indexOf("b");
				int wIndex = headerList.indexOf("w");
				int freeCol = headerList.indexOf("free");
				if (freeCol < 0) {
				    freeCol = headerList.indexOf("fre");
				}
				// When neither "free" nor "fre" is present, "frs" is taken as the free column and
				// "su" replaces "sy" for system CPU.
				int isFreeBSD = 0;
				if (freeCol < 0) {
				    freeCol = headerList.indexOf("frs");
					isFreeBSD = 1;
				}
				// lastIndexOf makes a label that appears more than once in the header resolve to
				// its final occurrence.
				int usIndex = headerList.lastIndexOf("us");
				int syIndex = isFreeBSD == 0?headerList.lastIndexOf("sy"):headerList.lastIndexOf("su");
				int idIndex = headerList.lastIndexOf("id");
				int stIndex = headerList.lastIndexOf("st");
				int srIndex = headerList.indexOf("sr");
				tempstr = (String) vmstatOutputList.get(dataLineIndex);

		        StringTokenizer st = new StringTokenizer(tempstr);
			    String [] values = new String[st.countTokens()];
			    int count = st.countTokens();

                // On OSF1 swap is reported as -5 without probing.
                if (!EgAgentCommon.isOsf1) {
                    this.swap = getUsedSwap();
                } else {
                    this.swap = -5.0;
                }

				// Resetting to -5 each run makes columns absent from the header report -5. The CPU
				// parts start at 0 instead.
				scan = -5.0;
			    run = -5.0;
			    free = -5.0;  
			    block = -5.0;  //initialize
			    double usCpu = 0.0;
				sysCpu = 0.0;
				double idCpu = 0.0;
				for (int cc = 0; cc < count; cc++)
				{
					values[cc] = st.nextToken();
					if (cc == rIndex)
						run = Double.parseDouble(values[cc]);
					else if (cc == bIndex)
						block = Double.parseDouble(values[cc]);
					else if (cc == freeCol)
					{
						// A K suffix is scaled by the page size: "1200K" with pageSize 4096 gives
						// 1200*4096/1024 = 4800. A plain value is divided by 1024, so "2048000"
						// gives 2000.
						if (values[cc].endsWith("K"))
						{
							values[cc] = values[cc].substring(0, values[cc].length()-1);
							free = Double.parseDouble(values[cc]);
							free = free*pageSize/1024.0;
						} else {
							free = Double.parseDouble(values[cc])/1024.0;
							}
					}
					else if (cc == syIndex)
						sysCpu = Double.parseDouble(values[cc]);
					else if (cc == usIndex) {
						usCpu = Double.parseDouble(values[cc]);
                    } else if (cc == idIndex) {
                        idCpu = Double.parseDouble(values[cc]);
                    } else if (cc == stIndex) {
                        steal = Double.parseDouble(values[cc]);
                    } else if (cc == srIndex) {
                        scan = Double.parseDouble(values[cc]);
                    }
				}
                 // With idle 3, utilization is 97. Otherwise us 40 plus sy 15 gives 55. All CPU
                 // values are then capped at 100.
                 if(isCpuFromIdle) {
                	 if (idCpu > 100) {
                		 idCpu = 100;
                	 }
                	 this.cpuUtil = (100-idCpu);
                 }
                 else {
                        cpuUtil = sysCpu + usCpu;
                  }

                 if (cpuUtil > 100) cpuUtil = 100;
                 if (sysCpu > 100) sysCpu = 100;
                 if (usCpu > 100) usCpu = 100;
                  
                // The `free -m` figure replaces vmstat's free value only when it is positive, and
                // it is never consulted on FreeBSD.
                double realFreeMem = 0.0;
                if (!EgAgentCommon.isFreeBsd) {
                    realFreeMem = getRealFreeMem();
                }
                if (realFreeMem > 0) {     // real free main memory
                    free = realFreeMem;
                }

				if (mpStatOutput != null && mpStatOutput.size() != 0) // use mpstat
				{
				    Hashtable tempResults = new Hashtable();
					int counter = 0;
					// The header search below stops before the last line, while the data loop
					// starts at the last line.
					int outputLines = mpStatOutput.size() - 1;
					ArrayList keyList = new ArrayList();
					// Default positions used when no header line is found. For the optional
					// columns, 0 means absent, since index 0 holds the timestamp.
					int usrCol = 3;
					int niceCol = 0;
					int sysMPCol = 5;
					int iowaitCol = 0;
					int irqCol = 0;
					int softCol = 0;
					int stealCol = 0;
					int guestCol = 0;
					int idlCol = 6;
					int intCol = 0;
					// Finds the first header line and tokenizes it the same way as data rows, so
					// the positions line up. It records each known column's index and stops after
					// that line.
					for (int i = 0; i < outputLines; i++) {
					    String oneLine = (String) mpStatOutput.get(i);
						oneLine = oneLine.trim();
						if (oneLine.length() == 0 || oneLine.startsWith("Average")) continue;
						if (oneLine.indexOf("intr/s") >= 0 || oneLine.indexOf("%usr")>=0 || oneLine.indexOf("%user")>=0 || oneLine.indexOf("%sys")>=0) {
						    ArrayList dataLine = myTokenizer(oneLine, true);
							if (dataLine.size() < 7) continue;

							for (int j = 0; j < dataLine.size(); j++) {
				    			String token = (String) dataLine.get(j);
					    		if (token.equalsIgnoreCase("%usr") || token.equalsIgnoreCase("%user")) {
						    	    usrCol = j;
						    	} else if (token.equalsIgnoreCase("%sys") || token.equalsIgnoreCase("%system")) {
						    	    sysMPCol = j;
						    	} else if (token.equalsIgnoreCase("%idl") || token.equalsIgnoreCase("%idle")) {
                                    idlCol = j;
                                } else if (token.equalsIgnoreCase("%nice")) {
                                    niceCol = j;
                                } else if (token.equalsIgnoreCase("%iowait")) {
                                    iowaitCol = j;
                                } else if (token.equalsIgnoreCase("%irq")) {
                                    irqCol = j;
                                } else if (token.equalsIgnoreCase("%soft")) {
                                    softCol = j;
                                } else if (token.equalsIgnoreCase("%steal")) {
                                    stealCol = j;
                                } else if (token.equalsIgnoreCase("%guest")) {
                                    guestCol = j;
                                }
						    }
							break;
						}
					}
					
					// Walks the output from the end, so the last interval is read first. Once a
					// key repeats, an earlier interval has begun and the loop stops. Rows whose
					// CPU token is neither "all" nor an integer are skipped.
					for (int i = outputLines; i >= 0; i--) {
					    String oneLine = (String) mpStatOutput.get(i);
						oneLine = oneLine.trim();
						if (oneLine.length() == 0 || oneLine.startsWith("Average")) continue;
						if (oneLine.indexOf("intr/s") >= 0 || oneLine.indexOf("%usr")>=0 || oneLine.indexOf("%user")>=0 || oneLine.indexOf("%sys")>=0) continue;
						ArrayList dataLine = myTokenizer(oneLine, true);
						if (dataLine.size() < 7) continue;
						String cpuNumStr = (String) dataLine.get(2);
						boolean issummary = false;
						String cpuTitle;
						if (cpuNumStr.equalsIgnoreCase("all")) {
						    cpuTitle = "Summary";
							issummary = true;
						} else {
						    try {
						        Integer.parseInt(cpuNumStr);
							} catch (Exception e) {
							    continue;
							}
							cpuTitle = "Processor_" + cpuNumStr;
						}
                        
				        String dataStr = (String) dataLine.get(usrCol);
						String dataStrSys = (String) dataLine.get(sysMPCol);
						String dataStrIdle = (String) dataLine.get(idlCol);

                        // get all columns
                        double nice = 0;
                        double iowait = 0;
                        double irq = 0;
                        double soft = 0;
                        // This local shadows the field. It holds mpstat's %steal for the row,
                        // while this.steal keeps vmstat's value.
                        double steal = 0;
                        double guest = 0;
                        
                        String tempStr;
                        if (niceCol > 0) {
                        	 tempStr= (String) dataLine.get(niceCol);
                        	if(tempStr!= null && tempStr.length()>0)
                        		nice = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        if (iowaitCol > 0) {
                        	tempStr = (String) dataLine.get(iowaitCol);
                        	if(tempStr!=null && tempStr.length()>0)
                        		iowait = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        if (irqCol > 0) {
                        	tempStr = (String) dataLine.get(irqCol);
                        	if(tempStr!=null && tempStr.length()>0)
                        		irq = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        if (softCol > 0) {
                        	tempStr =(String) dataLine.get(softCol);
                        	if(tempStr!= null && tempStr.length()>0)
                        		soft = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        if (stealCol > 0) {
                        	tempStr = (String) dataLine.get(stealCol);
                        	if(tempStr!= null && tempStr.length()>0)
                        		steal = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        if (guestCol > 0) {
                        	tempStr =(String) dataLine.get(guestCol);
                        	if(tempStr!=null && tempStr.length()>0)
                        		guest = EgLangInfo.getDoubleValue(tempStr.trim());
                        }
                        
                        // If parsing fails, sysCpu stays -1, busytime -1 and idle 0. When busytime
                        // stays -1 in summing mode, cpuUtil is not recomputed and keeps whatever
                        // value it held.
                        sysCpu = -1;
                        double busytime = -1;
                        double idletime = 0;
                        try {
                            sysCpu = Double.parseDouble(dataStrSys);
                        } catch (Exception e) { }
                        try {
                            busytime = Double.parseDouble(dataStr);
                        } catch (Exception e) { }
                        
                        try {
                            idletime = Double.parseDouble(dataStrIdle);
                        } catch (Exception e) { }
                        
                        if(isCpuFromIdle)
                        {
                    		if (idletime > 100) {
                    			idletime = 100;
                    		}
                    		cpuUtil = (100-idletime);
                        }
                        else
                        {
                            if (busytime >= 0) {
                                // For example, usr 20 + sys 5 + iowait 3 with the other columns at
                                // 0 gives 28, capped at 100 below.
                                cpuUtil = busytime + sysCpu + nice+iowait+irq+soft+steal+guest;
                            }
                         }
                        
                        if (cpuUtil > 100) {
                        	cpuUtil = 100;
                        }
                        if (sysCpu> 100) {
                        	sysCpu = 100;
                        }
                        if (busytime > 100) {
                        	busytime = 100;
                        }
                        String myKey = keyPrefix + cpuTitle;
                        // The first repeated key marks the start of the previous interval, so the
                        // loop breaks there and only the latest interval is recorded.
                        if (!keyList.contains(myKey)) {
                        	keyList.add(myKey);
                        } else {
                        	break;
                        }
						
						addValueToResultSet(myKey, cpuUtilIndex, cpuUtil);
						addValueToResultSet(myKey, sysCpuIndex, sysCpu);

			            if (!issummary)   // per-processor rows only carry cpu values
			            { 
	                        addValueToResultSet(myKey, runIndex, -5.0);
                            addValueToResultSet(myKey, blockIndex, -5.0);
	                        addValueToResultSet(myKey, swapIndex, -5.0);
			                addValueToResultSet(myKey, freeIndex, -5.0);
			                addValueToResultSet(myKey, scanIndex, -5.0);
                            addValueToResultSet(myKey, stealIndex, -5.0);
							// The cached list for a processor row holds CPU and system CPU, then
							// six -5 values, in index order.
							if (cacheTestResults) {
							    synchronized(dsync) {
							        Double mydd = new Double(cpuUtil);
					                ArrayList al = new ArrayList();
					  			    al.add(mydd);
                                    mydd = new Double(sysCpu);
					                al.add(mydd);
                                    mydd = new Double(-5);
				                    al.add(mydd);
                                    mydd = new Double(-5);
				                    al.add(mydd);
                                    mydd = new Double(-5);
				                    al.add(mydd);
									mydd = new Double(-5);
				                    al.add(mydd);
                                    mydd = new Double(-5);
				                    al.add(mydd);
                                    mydd = new Double(-5);
				                    al.add(mydd);
									tempResults.put(myKey, al);
								}
							}
						} else {
                            // The Summary row takes CPU from mpstat's "all" row, and run queue,
                            // block, swap, free and scan from the vmstat, `free` and swap probes.
                            if(cpuUtil >0)
                            {
                                int tempindex = myKey.lastIndexOf(infoFieldSeparator);
                                if (tempindex >= 0) {
                                    String key = myKey.substring(tempindex);
                                    cpuDDList.add(key);
                                }
                            }
							addValueToResultSet(myKey, runIndex, run);
							addValueToResultSet(myKey, blockIndex, block);
							addValueToResultSet(myKey, swapIndex, swap);
							addValueToResultSet(myKey, freeIndex, free);
                            if (free>0) {
                                int tempindex = myKey.lastIndexOf(infoFieldSeparator);
                                if (tempindex >= 0) {
                                    String key = myKey.substring(tempindex);
                                    memDDList.add(key);
                                }
                            }
							addValueToResultSet(myKey, scanIndex, scan);
                            // Steal comes from mpstat's column when one was found, otherwise from
                            // vmstat's value.
                            if (stealCol > 0) {
							    addValueToResultSet(myKey, stealIndex, steal);
                            } else {
							    addValueToResultSet(myKey, stealIndex, this.steal);
                            }
							if (cacheTestResults) {
							    synchronized(dsync) {
							        Double mydd = new Double(cpuUtil);
					                ArrayList al = new ArrayList();
					  			    al.add(mydd);
									mydd = new Double(sysCpu);
					                al.add(mydd);
									mydd = new Double(run);
					                al.add(mydd);
                                    mydd = new Double(block);
				                    al.add(mydd);
                                    mydd = new Double(swap);
				                    al.add(mydd);
                                    mydd = new Double(free);
				                    al.add(mydd);
                                    mydd = new Double(scan);
				                    al.add(mydd);
                                    if (stealCol > 0) {
                                        mydd = new Double(steal);
                                    } else {
                                        mydd = new Double(this.steal);
                                    }
				                    al.add(mydd);
									tempResults.put(myKey, al);
								}
							}
						}
					}  // mpstatout
					
					// The whole cache is replaced by this run's rows, so processors no longer
					// reported drop out of it.
					if (cacheTestResults) {
					    synchronized(dsync) {
						    lastResults = tempResults;
							lastCacheTime = System.currentTimeMillis();
						}
					}
			        updateAllResultSets();					
                    return true;
			    }  // end mpstat case
					
				// vmstat-only path: a single Summary row carries every metric.
				String myKey = keyPrefix + "Summary";
                
				addValueToResultSet(myKey, cpuUtilIndex, cpuUtil);
				if(cpuUtil >0)
                            {
                                int tempindex = myKey.lastIndexOf(infoFieldSeparator);
                                if (tempindex >= 0) {
                                    String key = myKey.substring(tempindex);
                                    cpuDDList.add(key);
                                }
                            }
				addValueToResultSet(myKey, sysCpuIndex, sysCpu);
				addValueToResultSet(myKey, runIndex, run);
				addValueToResultSet(myKey, blockIndex, block);
				addValueToResultSet(myKey, swapIndex, swap);
				addValueToResultSet(myKey, freeIndex, free);
				if (free>0) {
                                int tempindex = myKey.lastIndexOf(infoFieldSeparator);
                                if (tempindex >= 0) {
                                    String key = myKey.substring(tempindex);
                                    memDDList.add(key);
                                }
                            }
				addValueToResultSet(myKey, scanIndex, scan);
				addValueToResultSet(myKey, stealIndex, this.steal);

				// This path adds or replaces only the Summary entry. Any other keys already in the
				// cache remain.
				if (cacheTestResults) {
				    synchronized(dsync) {
					    ArrayList al = new ArrayList();
					    Double mydd = new Double(cpuUtil);
					    al.add(mydd);
					    mydd = new Double(sysCpu);
					    al.add(mydd);
					    mydd = new Double(run);
					    al.add(mydd);
					    mydd = new Double(block);
					    al.add(mydd);
					    mydd = new Double(swap);
					    al.add(mydd);
					    mydd = new Double(free);
					    al.add(mydd);
					    mydd = new Double(scan);
					    al.add(mydd);
					    mydd = new Double(this.steal);
					    al.add(mydd);
						lastResults.put(myKey, al);
						lastCacheTime = System.currentTimeMillis();
					}
				}
			    updateAllResultSets();
			    return true;
			
            }
            else
            {
				// Reached when runCmd returns fewer than two elements. The error is recorded, the
				// result sets are pushed and the cache is cleared.
				errorMsg = new String("Failed to run vmstat");
				updateAllResultSets();
				stopTest();
				return false;
            }
       }
       catch (Exception e)
       {
			// Any exception during parsing records an error, clears the cache and returns false
			// without pushing the result sets.
			errorMsg = new String("Exception in SystemTest");
			stopTest();
			return false;
       }
	}


    /**
     * Returns used swap, or -5 when it cannot be read. The presence of /proc/meminfo selects the
     * meminfo path. Otherwise FreeBSD uses swapinfo, and every other system gets -5.
     */
    private double getUsedSwap() {
        boolean isLinux = new File("/proc/meminfo").exists();
        double usedSwap = -5.0;
        if (!isLinux) {     // non-Linux
            if (EgAgentCommon.isFreeBsd) {    //freeBSD case: "swapinfo"
               ArrayList outputList = egutil.getExecOutputLines("swapinfo");
               if (outputList == null || outputList.size() < 2) {
                   return usedSwap;
               }
               ArrayList alist = (ArrayList) outputList.get(0);
               if(alist == null || alist.size() == 0){
                   return usedSwap;
               }
               int linecount = alist.size();
               String str = null;
               for(int i=0; i<linecount; i++){
                   str = (String)alist.get(i);
                   if(str == null || str.length() == 0){
                       continue;
                   } else {
                       str = str.trim();
                       // Header lines are skipped. The first other line supplies the value, taken
                       // as is with no unit conversion.
                       if(str.startsWith("Device") || str.indexOf("Used") > -1 || str.indexOf("Avail") > -1){
                           continue;
                       } else {
                           System.out.println("[SystemTest] line ==>"+str);
                           StringTokenizer st = new StringTokenizer(str);
                           // The device and size tokens are skipped and the third token is used.
                           // For example, "/dev/ada0p3 4194304 1024 4193280 0%" gives 1024.
                           st.nextToken();
                           st.nextToken();
                           String value = st.nextToken();
                           st.nextToken();
                           usedSwap = Double.parseDouble(value);
                           break;
                       }
                   }
               }
            }

            System.out.println("[SystemTest] swap memory "+usedSwap);

            return usedSwap;
        }

        String temp = "";
        BufferedReader br = null;
        StringTokenizer startval = null;
        // Every meminfo line containing "Swap" is read. If the command cannot start, the result is
        // -5.
        if((br = executeProgram1(new String[] {"/bin/sh", "-c", "cat /proc/meminfo | grep Swap"})) == null)
        {
            return usedSwap;
        }
        try
        {

            if((temp = br.readLine())==null) return usedSwap;

            startval = new StringTokenizer(temp);
            // In the single-line format the third token is used swap in bytes: 536870912 / mb =
            // 512.
            if (startval.countTokens() >= 4) {
                startval.nextToken();
                startval.nextToken();
                usedSwap = Double.parseDouble(startval.nextToken());
                usedSwap = usedSwap/mb;                //convert it in MB
                while(br.readLine()!=null){} // drain the remaining output
                br.close();
                br = null;

                return usedSwap;
            }
            else // total and free swap are given on separate lines
            {
                // For example, SwapTotal 2097152 kB and SwapFree 1572864 kB give
                // (2097152-1572864)/1024 = 512 MB. Lines such as SwapCached match neither prefix
                // and are passed over. A total of 0 or a negative result gives -5.
                double total = 0.0;
                double free = 0.0;
                while (temp != null) {
                    if (temp.startsWith("SwapTotal")) {
                        int id = temp.indexOf(':');
                        if (id >= 0) {
                            String tstr = temp.substring(id+1).trim();
                            StringTokenizer st = new StringTokenizer(tstr);
                            // For "2097152 kB", only the number is kept.
                            if (st.countTokens() > 1) {
                                tstr = st.nextToken();
                            }
                            try {
                                total = Double.parseDouble(tstr.trim());
                            } catch (Exception e) {
                                return usedSwap;
                            }
                        }
                    } else if (temp.startsWith("SwapFree")) {
                        int id = temp.indexOf(':');
                        if (id >= 0) {
                            String tstr = temp.substring(id+1).trim();
                            StringTokenizer st = new StringTokenizer(tstr);
                            if (st.countTokens() > 1) {
                                tstr = st.nextToken();
                            }
                            try {
                                free = Double.parseDouble(tstr.trim());
                            } catch (Exception e) {
                                return usedSwap;
                            }
                        }
                    }
                    
                    if ((temp=br.readLine())==null) break;
                }
                
                if (total > 0) {
                    usedSwap = total-free;
                    usedSwap = usedSwap/1024.0;  //convert it in MB
                    if (usedSwap < 0) {
                        usedSwap = -5.0;
                    }
                }   
            }
            br.close();
            br = null;
            return usedSwap;
        }
        catch (Exception ioe)
        {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e1) {
                }
            }
            return usedSwap;
        }
    }

    /**
     * Starts the command array directly and returns a reader over its standard output, or null if
     * exec fails. The process is not waited on; callers read until end of stream.
     */
    public static BufferedReader executeProgram1(String[] args)
    {
        Runtime rt = Runtime.getRuntime();
        Process p = null;
        BufferedReader result = null;
        try
        {
            p = rt.exec(args);
            if (p == null) {
                return null;
            } else {
                result = new BufferedReader(new InputStreamReader(p.getInputStream()));
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return result;
    }

    /**
     * Parses `free -m` output, in megabytes, into a free-memory figure. Any failure, including an
     * exception partway through, returns -5, because the result is assigned only after the loop.
     */
    private double getRealFreeMem() {
        double realFreeMem = -5;

        try {
            EgUtilities egutil = EgUtilities.createInstance();
            ArrayList outputList = egutil.getExecOutputLines("free -m");

            if (outputList == null || outputList.size() <= 0) {
                return realFreeMem;
            }

            ArrayList alist = (ArrayList) outputList.get(0);
            double total = -5;
            double used = -5;
            double free = -5;

            String str = null;
            if (alist != null && alist.size() > 0) {
                 int count = alist.size();
                 str = "";
                 int beforeu = 0;
                 int aftLine = 0;
                 for (int i=0; i<count; i++) {
                     str = (String)alist.get(i);
                     if (str == null || str.trim().length() == 0) {
                         continue;
                     } else {
                         str = str.trim();
                         // A header containing "buff/cache" or "buffers/cache" enables parsing of
                         // the Mem: line, and "available" selects the seven-column layout below.
                         if (str.indexOf("total") >= 0 && ((str.indexOf("buff/cache") > 0) || (str.indexOf("buffers/cache") > 0))) {
                             beforeu = 1;
                             if(str.indexOf("available") > 0){
                                 aftLine = 1;
                             }
                         } else if (str.startsWith("Mem:") || str.indexOf("Mem:") >= 0) {
                             StringTokenizer st = new StringTokenizer(str);
                             if (beforeu != 0) {
                                 int cnt = st.countTokens();
                                 if(cnt == 7){
                                     st.nextToken();
                                     st.nextToken();
                                     // With the seven-column layout the fourth and sixth tokens
                                     // are added. "Mem: 7900 3000 1200 200 3700 4400" gives 1200 +
                                     // 3700 = 4900. If one of them is negative, only the other is
                                     // used.
                                     if(aftLine != 0){
                                         st.nextToken();
                                         double availVal = EgLangInfo.getDoubleValue(st.nextToken().trim());
                                         st.nextToken();
                                         double shareVal = EgLangInfo.getDoubleValue(st.nextToken().trim());
                                         if(availVal >= 0 && shareVal >= 0){
                                             free = (availVal + shareVal);
                                         } else if(availVal >= 0 && shareVal < 0){
                                             free = availVal;
                                         } else if(availVal < 0 && shareVal >= 0){
                                             free = shareVal;
                                         }
                                     } else {
                                         // Without "available" in the header, the seventh token is
                                         // used.
                                         st.nextToken();
                                         st.nextToken();
                                         st.nextToken();
                                         st.nextToken();
                                         String freeStr = st.nextToken().trim();
                                         free = EgLangInfo.getDoubleValue(freeStr);
                                     }
                                 }                                 

                                 // With eight or more tokens, the ninth token is used.
                                 if(cnt >= 8){
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     st.nextToken();
                                     String freeStr = st.nextToken().trim();
                                     free = EgLangInfo.getDoubleValue(freeStr);
                                 }
							 }
						 } else if (str.indexOf("-/+ buffers/cache:") >= 0 || str.indexOf("buffers/cache:") > -1) {
                             // On "-/+ buffers/cache: 2500 5400" the fourth token, 5400, is used.
                             // This line comes after Mem:, so its value wins.
                             StringTokenizer st = new StringTokenizer(str);
                             st.nextToken();
                             st.nextToken();
                             st.nextToken();
                             String freeStr = st.nextToken();
                             free = Double.parseDouble(freeStr);
                         }
                     }
                 }
			}

			realFreeMem = free;
		} catch (Exception e) {
		}

        return realFreeMem;
    }
	
	/**
	 * Runs one batch iteration of top and returns its output lines. It returns null when the
	 * command result has fewer than two elements.
	 */
	public ArrayList getTopCommandOutput(){

		String cmd = new String("top -b -n 1");
		ArrayList alist = egutil.getExecOutputLines(cmd);

		// parse output:
		if (alist == null || alist.size() < 2){
			return null;
		}

		return (ArrayList) alist.get(0);
				
	}
	
		
}
