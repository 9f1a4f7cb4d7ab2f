/*
 * Starts one robot process. It reads an optional instance number from the command line, gets the
 * robot id through SO and loads a properties file, then registers the follow-path, simulation and
 * robot-to-robot communication tasks with JTaskManager. Received multicast messages pass through a
 * CompositeMessageListener to the simulation task and to a listener that stores them in a Rack,
 * filtered to teammates of this robot's current color. Outgoing DataComm messages go into one
 * bounded queue, and a dedicated sender thread drains it.
 */
package nl.bravara.robotsports;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.r2r.CompositeMessageListener;
import nl.bravara.robotsports.r2r.ConverterFactory;
import nl.bravara.robotsports.r2r.DataComm;
import nl.bravara.robotsports.r2r.MessageListener;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.r2r.MixedTeamCommHandler;
import nl.bravara.robotsports.r2r.MultiCastMessageReceiver;
import nl.bravara.robotsports.r2r.MultiCastMessageSender;
import nl.bravara.robotsports.r2r.R2RComm;
import nl.bravara.robotsports.rts.JTaskManager;
import nl.bravara.robotsports.rts.comm.JMixedTeamCommTask;
import nl.bravara.robotsports.rts.comm.JRTRCommTask;
import nl.bravara.robotsports.rts.jfp.JFollowPathTask;
import nl.bravara.robotsports.rts.sim.JSimulationTask;
import nl.bravara.robotsports.rts.util.Rack;
import nl.bravara.robotsports.rts.util.RackFilter;
import nl.bravara.robotsports.so.SO;
import nl.bravara.robotsports.so.SOConstants;

/**
 * This class defines the "main" of the software, i.e. it initializes and kicks
 * off the real-time tasks as well as initializing the system objects.
 */
public class Main
{
   static
   {
      // Runs once when the class initializes, before main. If the library cannot be found, class
      // initialization fails with UnsatisfiedLinkError.
      System.loadLibrary("rbc");
   }
   private static final Logger LOG = Logger.getLogger(Main.class.getName());
   
   public static void main(String[] args)
   {
      // The list is copied into an ArrayList because extractInstance removes the arguments it
      // consumes, and the fixed-size list from Arrays.asList would throw on remove.
      List<String> argsList = new ArrayList<String>(Arrays.asList(args));
      
      // First, determine what the robot number is supposed to be for this
      // instance. If there are multiple instances the instance number is used to
      // determine which properties file will be loaded (robot0.properties etc).
      int instance = extractInstance(argsList);
      SO so = new SO("", instance);
      int robotId = so.readInteger("robot");
      // read properties
      String fileName = 
         instance < 0 ? "robot.properties" : "robot" + instance + ".properties";
      
      // With "--instance 2" this loads robot2.properties. Without the flag, instance is -1 and
      // robot.properties is used.
      Map<String, String> props = loadProperties(fileName);
      
      CompositeMessageListener listener = new CompositeMessageListener();
      
      JTaskManager.registerTask(new JFollowPathTask());
      JSimulationTask simulationTask = new JSimulationTask(robotId);
      JTaskManager.registerTask(simulationTask);
      // The simulation task joins the listener before createJRTRCommTask starts the receiver
      // thread, so it sees messages from the first one received.
      listener.add(simulationTask);
      JRTRCommTask rtrCommTask = createJRTRCommTask(robotId, props, listener);
      rtrCommTask.setSimInfoProvider(simulationTask);
      JTaskManager.registerTask(rtrCommTask);
   }
   
   public static Map<String, String> loadProperties(String fileName)
   {
      Properties props = new Properties();
      File f = new File(fileName);
      // Only a relative name missing from the working directory is retried under the config folder
      // of the ROBOTSPORTS environment variable. Absolute paths are used as given.
      if (!f.exists() && !f.isAbsolute())
      {
         f = new File(System.getenv("ROBOTSPORTS") + File.separator
                 + "config" + File.separator + fileName);
      }
      try
      {   
         LOG.log(Level.INFO, "Reading properties from {0}", f.getAbsolutePath());
         try (FileInputStream in = new FileInputStream(f))
         {
            props.load(in);
         }
      }
      catch (IOException ex)
      {
         // Read errors are only logged, so the method can return an empty map and callers then get
         // null for every key.
         LOG.log(Level.SEVERE, ex.getMessage(), ex);
      }
      
      Map<String, String> result = new HashMap<String, String>();
      for (Map.Entry<Object, Object> entry : props.entrySet()) 
      {
         result.put(entry.getKey().toString(), entry.getValue().toString());
      }
      
      return result;
   }
   /**
    * Uses the first "--instance" that has an element after it. For example, ["--instance","3","x"]
    * returns 3 and leaves ["x"]. A trailing flag with no value is left in place and -1 is
    * returned. A non-numeric value throws NumberFormatException.
    */
   private static int extractInstance(List<String> argsList)
   {
      int instance = -1;
      int i = argsList.indexOf("--instance");
      if ( i > -1 && i < argsList.size() - 1)
      {
         instance = Integer.parseInt(argsList.get(i + 1));
         // Both removals use index i because, after the flag is removed, its value shifts into
         // that index.
         argsList.remove(i);
         argsList.remove(i);
      }
      
      return instance;
   }
   
   private static JRTRCommTask 
   createJRTRCommTask(int robotId, Map<String, String> props, 
                      CompositeMessageListener listener)
   {
      // This capacity-10 queue is shared by JMixedTeamCommTask, JRTRCommTask and the QSender
      // thread that drains it.
      BlockingQueue<DataComm> sendq = new ArrayBlockingQueue<DataComm>(10);
      // The second argument is one billion, computed in long arithmetic.
      Rack<Integer, R2RComm> rack = 
         new Rack<Integer, R2RComm>(SOConstants.NR_WM_SHARED_OBJ, 1000L * 1000 * 1000);
      // Rejects everything until MyMessageListener learns this robot's team color and replaces the
      // filter.
      rack.setFilter(new RackFilter<R2RComm>() {
         public boolean accept(R2RComm t)
         {
            return false;
         }
      });
      
      String ifName = props.get("r2rcomm.interface");
      LOG.log(Level.INFO, "Starting communications on {0}", ifName);
      
      
      listener.add(new MyMessageListener(robotId, rack));
      MultiCastMessageReceiver receiver = 
         new MultiCastMessageReceiver(ifName, new MixedTeamCommHandler(listener));
      new Thread(receiver, "multicast-receiver").start();
      
      MultiCastMessageSender sender = new MultiCastMessageSender(ifName, 
               2005, ConverterFactory.Type.EXTENDED);
      QSender queueSender = new QSender(sender, sendq);
      new Thread(queueSender, "multicast-sender").start();
      
      
      JTaskManager.registerTask(new JMixedTeamCommTask(sendq));
      
      // If the r2rcomm.divider key is missing, parseInt receives null and throws
      // NumberFormatException.
      int divider = Integer.parseInt(props.get("r2rcomm.divider"));
      return new JRTRCommTask(sendq, rack, divider);
   }
   //======================================================
   private static class MyMessageListener implements MessageListener
   {
      private final int robotId;
      private final Rack<Integer, R2RComm> rack;
      /**
       * Starts null, so the first own message with a non-null color installs a real filter.
       */
      private WTeamColor robotColor;
      public MyMessageListener(int robotId, Rack<Integer, R2RComm> rack)
      {
         this.robotId = robotId;
         this.rack = rack;
      }
      
      /**
       * Mixed-team messages are ignored by this listener.
       */
      public void handle(MixedTeamComm message)
      {
      }      
      public void handle(R2RComm message)
      {
         // A filter swap happens only when this robot's own message reports a color different from
         // the last one seen.
         if (message.getRobotId() == this.robotId
              && message.getTeamColor() != robotColor)
         {
            robotColor = message.getTeamColor();
            // Copied into a final local so the anonymous filter keeps this color until the next
            // change.
            final WTeamColor myColor = robotColor;
            LOG.log(Level.INFO, "Robot changed teams to ''{0}''."
                                 + " Updating shared data filter.", robotColor);
            rack.setFilter(new RackFilter<R2RComm>() {
               public boolean accept(R2RComm t)
               {
                  // Accepts other robots on the same team and excludes this robot's own reports.
                  return t.getRobotId() != robotId 
                     && t.getTeamColor() == myColor;
               }
            });
         }
         // Every message is delivered under its sender's id. A new filter is set before this call,
         // so it already applies to the message that triggered it.
         rack.deliver(message.getRobotId(), message);
      }
   }
   
   //======================================================
   
   private static class QSender implements Runnable
   {
      private final MultiCastMessageSender sender;
      private final BlockingQueue<DataComm> queue;
      /**
       * Volatile so that a stop call from another thread is seen by the run loop.
       */
      private volatile boolean isRunning;
      private Thread runThread;
      
      QSender(MultiCastMessageSender sender, BlockingQueue<DataComm> queue)
      {
         this.sender = sender;
         this.queue = queue;
      }
      public void stop()
      {
         isRunning = false;
         // The interrupt wakes a thread blocked in take, letting the loop end without waiting for
         // another message.
         runThread.interrupt();
      }
      public void run()
      {
         runThread = Thread.currentThread();
         isRunning = true;
         
         while (isRunning)
         {
            try
            {
               // take blocks until a message is queued, then sends it over multicast.
               sender.sendMessage(queue.take());
            }
            catch (InterruptedException ex)
            {
               // An interrupt during take ends the loop, just as stop does.
               isRunning = false;
            }
         }
      }
   }
}
//======================================================
