package nl.bravara.robotsports;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import nl.bravara.robotsports.so.SO;

/**
 * The tests' SO store: the sample store of stubs/rbc, copied to a file of the
 * test's own.
 */
public final class TestStore
{
   public static final String SAMPLE = "stubs/rbc/so.txt";

   /** Resets the store of this JVM ($RBC_SO, set by the build) to the sample. */
   public static SO fresh() throws IOException
   {
      // Every test using fresh() shares this one file, so each reset undoes the previous test's
      // writes. If RBC_SO is unset, Paths.get throws a NullPointerException.
      Files.copy(Paths.get(SAMPLE), Paths.get(System.getenv("RBC_SO")),
                 StandardCopyOption.REPLACE_EXISTING);
      return new SO("");
   }

   /** A copy of the sample store in a new file in target/. */
   public static File copy() throws IOException
   {
      // Each call makes a new file, so separate processes never share a store. The target
      // directory must exist, or createTempFile throws.
      File store = File.createTempFile("so-", ".txt", new File("target"));
      Files.copy(Paths.get(SAMPLE), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return store;
   }

   /**
    * Starts a program of this build in a JVM of its own, with librbc's stand-in
    * and the store; what it prints goes to the store's name with .log added.
    */
   public static Process java(String mainClass, File store, Map<String, String> env)
      throws IOException
   {
      ProcessBuilder pb = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.library.path=target", "-cp", System.getProperty("java.class.path"), mainClass);
      // RBC_SO is put before env, so an entry in env can replace it.
      pb.environment().put("RBC_SO", store.getAbsolutePath());
      pb.environment().putAll(env);
      // stderr is merged into the log, which SoMainTest searches for the task's output.
      pb.redirectErrorStream(true);
      pb.redirectOutput(new File(store.getPath() + ".log"));
      return pb.start();
   }

   private TestStore()
   {
   }
}
