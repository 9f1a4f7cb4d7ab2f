/*
 * Runs Main in a JVM of its own against a copy of the sample store and checks the result end to
 * end. A multicast receiver on the loopback interface sorts the robot's MixedTeamComm and R2RComm
 * messages into two queues. The test then rereads the store file until the follow-path task has
 * written its target velocity. The finally block destroys the robot process and stops the
 * receiver, even when an assertion fails.
 */
package nl.bravara.robotsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import nl.bravara.robotsports.r2r.MessageListener;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.r2r.MixedTeamCommHandler;
import nl.bravara.robotsports.r2r.MultiCastMessageReceiver;
import nl.bravara.robotsports.r2r.R2RComm;

public class MainTest
{
   @Test
   public void robotMulticastsItsMessagesAndDrivesFromItsStore() throws Exception
   {
      final BlockingQueue<MixedTeamComm> mixed = new LinkedBlockingQueue<MixedTeamComm>();
      final BlockingQueue<R2RComm> shared = new LinkedBlockingQueue<R2RComm>();
      // The listener puts each decoded message into the queue for its type; the receiver runs on
      // its own thread until stop is called in the finally block.
      MultiCastMessageReceiver receiver = new MultiCastMessageReceiver("lo",
         new MixedTeamCommHandler(new MessageListener()
         {
            public void handle(MixedTeamComm mtc)
            {
               mixed.add(mtc);
            }

            public void handle(R2RComm rrc)
            {
               shared.add(rrc);
            }
         }));
      new Thread(receiver).start();

      File store = TestStore.copy();
      Map<String, String> env = new HashMap<String, String>();
      env.put("ROBOTSPORTS", new File(".").getAbsolutePath());
      // These four tasks produce what the asserts below look for: both kinds of message, the sim
      // info, and the target velocity in the store.
      env.put("RBC_TASKS", "jrtrcomm,jmixedteam,jsimulation,jfollowpath");
      env.put("RBC_PERIOD_MS", "50");
      Process robot = TestStore.java(Main.class.getName(), store, env);
      try
      {
         MixedTeamComm mtc = mixed.poll(20, TimeUnit.SECONDS);
         assertNotNull(mtc);
         assertEquals(1, mtc.getRobotId());
         R2RComm rrc = shared.poll(20, TimeUnit.SECONDS);
         assertNotNull(rrc);
         assertEquals(1, rrc.getRobotId());
         // A non-null sim info shows the robot sends the extended format; ConverterDefault cuts
         // the sim info off, as ConverterTest shows.
         assertNotNull(rrc.getSimInfo());
         String text = "";
         // The store is reread every 100 ms for up to 100 tries, about ten seconds. 0.447214 is
         // 1/sqrt(5), the x velocity FollowPathTest derives on the sample store for self at (1,
         // -2) heading for (2, 0).
         for (int i = 0; i < 100 && !text.contains("hw.motion.target_vel_ec.x 0.447214"); i++)
         {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(store.toPath()), "UTF-8");
         }
         assertTrue(text, text.contains("hw.motion.target_vel_ec.x 0.447214"));
      }
      finally
      {
         robot.destroy();
         receiver.stop();
      }
   }
}
