/*
 * Wires a live viewer for robot-to-robot multicast traffic. `main` reads the arguments, opens a
 * sender on port 2005 and builds a composite listener. It starts the GUI and its refresh thread,
 * registers the GUI's listener (plus a stdout printer if asked), and only then starts the receiver
 * thread. The receiver feeds decoded messages into that listener. The GUI pulls robots, obstacles,
 * balls and paths from `GuiListener`, which keeps the newest `R2RComm` per robot. Mouse clicks in
 * the GUI go out through the same sender as `R2RComm` messages carrying a ball position.
 */
package nl.bravara.robotsports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.gui.Gui;
import nl.bravara.robotsports.gui.GuiAdapter;
import nl.bravara.robotsports.gui.GuiInput;
import nl.bravara.robotsports.gui.TargetListener;
import nl.bravara.robotsports.r2r.CompositeMessageListener;
import nl.bravara.robotsports.r2r.ConverterFactory;
import nl.bravara.robotsports.r2r.MessageListener;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.r2r.MixedTeamCommHandler;
import nl.bravara.robotsports.r2r.MultiCastMessageReceiver;
import nl.bravara.robotsports.r2r.MultiCastMessageSender;
import nl.bravara.robotsports.r2r.PacketListener;
import nl.bravara.robotsports.r2r.R2RComm;

public class GuiMain
{
   private static final Logger LOG = 
      Logger.getLogger(GuiMain.class.getName());
   /**
    * Converts `System.nanoTime()` to seconds, e.g. 12345000000000 ns times 1.0e-9 gives 12345.0,
    * printed by `StdoutListener`.
    */
   private static final double NANO_SEC = 1.0e-9;
   
   public static void main(String[] args) 
   {
      // Set first, before any socket is created, because the JVM reads this property when
      // networking initialises.
      System.setProperty("java.net.preferIPv4Stack", "true");
      startLogging();
      boolean stdout = false;
      ConverterFactory.Type messageType = ConverterFactory.Type.EXTENDED;
      String ifName = "lo";
      // For example, `--stdout eth0` gives `stdout` true, interface `eth0` and the `EXTENDED`
      // type; unrecognised dash arguments are ignored.
      for (String arg : args)
      {
         if ("--stdout".equals(arg))
         {
            stdout = true;
         }
         if ("--default".equals(arg))
         {
            messageType = ConverterFactory.Type.DEFAULT;
         }
         if (!arg.startsWith("-"))
         {
            // Every argument without a leading dash overwrites the interface name, so the last one
            // wins.
            ifName = arg;
         }
      }
      // ... to send messages
      MultiCastMessageSender sender = 
         new MultiCastMessageSender(ifName, 2005, messageType);
      
      // ... and to receive them
      CompositeMessageListener listener = new CompositeMessageListener();
      PathProvider pathProvider = new PathProvider();
      
      // start the gui first
      System.out.println("Starting GUI");
      GuiListener guiListener = new GuiListener(pathProvider);
      TargetListener targetListener = 
              new BallTargetListener(sender);
      // The GUI is running before `guiListener` joins the composite listener, and both happen
      // before the receiver thread starts.
      startGui(guiListener, targetListener);
      listener.add(guiListener);
      
      if (stdout)
      {
         System.out.println("Starting stdout");
         listener.add(new StdoutListener());
      }
      PacketListener handler = 
         new MixedTeamCommHandler(listener, messageType);
      MultiCastMessageReceiver receiver = 
         new MultiCastMessageReceiver(ifName, handler);
      // Started last so that every listener is already registered when reception begins.
      new Thread(receiver).start();
   }

   private static void startGui(
      final GuiInput input, 
      final TargetListener targetListener)
   {
      final Gui gui = new Gui();
      gui.setup(input, true);
      gui.setGuiListener(
              new GuiAdapter()
              {
                 public void exit()
                 {
                    System.exit(0);
                 }
              });
      gui.setTargetListener(targetListener);
      // Refreshes the GUI about every 150 ms for the life of the process; the loop has no exit, so
      // the program ends only through `System.exit` in the exit callback.
      new Thread(new Runnable()
      {
         public void run()
         {
            while (true)
            {
               // Any exception, including an interrupt during the sleep, is swallowed and the loop
               // simply continues.
               try
               {
                  gui.refresh();
                  Thread.sleep(150);
               }
               catch (Exception e)
               {
                  // ignore
               }
            }
         }
      }).start();
   }
   
   /**
    * Attaches a file handler to the package-level logger, so records from loggers under this
    * package also reach the file through parent propagation. On failure the stack trace is printed
    * and the program runs without file logging.
    */
   private static void startLogging()
   {
      // Log to a file in addition to the default handlers
      Logger logger = Logger.getLogger(GuiMain.class.getPackage().getName());
      FileHandler fh;
      try {
         // Relative name, so the file is created in the working directory.
         fh = new FileHandler("mixedteam.log");
         logger.addHandler(fh);
         SimpleFormatter formatter = new SimpleFormatter();
         fh.setFormatter(formatter);
      } catch (SecurityException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Receives messages on the receiver thread and answers the GUI's queries on another; every
    * method is synchronized on the instance so the `HashMap` is never read while being written.
    */
   private static class GuiListener implements MessageListener, GuiInput
   {
      private final PathProvider pathProvider;
      
      /**
       * Keyed by robot id as text, holding only the latest message per robot.
       */
      private Map<String, R2RComm> data =
         new HashMap<String, R2RComm>();
      
      GuiListener(PathProvider pathProvider)
      {
         this.pathProvider = pathProvider;
      }
      
      /**
       * `MixedTeamComm` messages are deliberately ignored here; only `R2RComm` feeds the display.
       */
      public synchronized void handle(MixedTeamComm message)
      {
      }
      
      public synchronized void handle(R2RComm message)
      {
         // Replaces any earlier entry, e.g. two messages from robot 3 leave only the second.
         data.put("" + message.getRobotId(), message);
      }

      public synchronized List<WObject> getRobots()
      {
         ArrayList<WObject> result = new ArrayList<WObject>();
         if (data == null)
         {
            return result;
         }
         // One self object per robot that reported one; robots whose self is null are skipped.
         for (Map.Entry<String, R2RComm> entry : data.entrySet()) 
         {
            WObject self = entry.getValue().getSelf();
            if (self != null)
            {
               result.add(self);
            }
         }
         return result;
      }
      public synchronized List<WObject> getObstacles()
      {
         ArrayList<WObject> result = new ArrayList<WObject>();
         if (data == null)
         {
            return result;
         }
         for (Map.Entry<String, R2RComm> entry : data.entrySet()) 
         {
            // Concatenates every robot's obstacle array without merging, so an obstacle seen by
            // two robots appears twice.
            result.addAll(Arrays.asList(entry.getValue().getObstacles()));
         }
         return result;
      }
      public synchronized List<WObject> getBalls()
      {
         ArrayList<WObject> result = new ArrayList<WObject>();
         if (data == null)
         {
            return result;
         }
         for (Map.Entry<String, R2RComm> entry : data.entrySet()) 
         {
            WObject ball = entry.getValue().getBall();
            if (ball != null)
            {
               result.add(ball);
            }
         }
         return result;
      }
      public synchronized List<List<WPosition>> getPaths()
      {
         ArrayList<List<WPosition>> result = new ArrayList<List<WPosition>>();
         if (data == null)
         {
            return result;
         }
         for (Map.Entry<String, R2RComm> entry : data.entrySet()) 
         {
            // Produces one path list per stored robot, including empty ones.
            List<WPosition> path = Arrays.asList(entry.getValue().getPath());
            if (path != null)
            {
               result.add(path);
            }
         }
         return result;
      }
   }
   
   /**
    * Prints each `MixedTeamComm` with a seconds timestamp; `R2RComm` messages are dropped.
    */
   private static class StdoutListener implements MessageListener
   {
      public void handle(MixedTeamComm message)
      {
         System.out.println(String.format("%7.1f: %s",
                            System.nanoTime() * NANO_SEC, message));
      }
      
      public void handle(R2RComm message)
      {
      }
   }
   
    /**
     * Turns a GUI mouse click into an outgoing `R2RComm` that reports a ball at the clicked field
     * coordinates.
     */
    private static class BallTargetListener implements TargetListener
   {
      final int ROBOTID = 127;
      final MultiCastMessageSender mcSender;
      
      public BallTargetListener(MultiCastMessageSender s)
      {
         mcSender = s;
      }
      public void mouseClick(double x, double y)
      {
         // The sender's own object is at the origin with all values zero.
         WObjectImpl self = new WObjectImpl(ROBOTID,0,0,0,0,0,0,0,0);
         // Click coordinates are narrowed from double to float to fit `WObjectImpl`.
         WObjectImpl ball = new WObjectImpl(ROBOTID,(float)x,(float)y,0,0,0,0,
                 0,1);
         WPosition[] path = new WPosition[]{};
         // The same self object fills both self slots, and the path is empty.
         R2RComm rrc = new R2RComm(0, WTeamColor.CYAN,56,
                 ROBOTID,
                 false,ball,
                 null,self,self,path);
         mcSender.sendMessage(rrc);
      }
   }
}
