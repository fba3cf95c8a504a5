/*
 * Tests run the applet inside a real AWT Frame, with a Host object acting as both its AppletStub
 * and AppletContext, so that parameters, status text and opened links can be checked. writeImages
 * runs once and writes a two-tone background PNG and a small green overlay PNG into a fresh temp
 * directory, which getDocumentBase points at. applet() builds each applet with the credits and
 * image parameters preset, and closeFrames disposes its frames after each test. Most tests call
 * init, or readParameters, then frame() to draw one updateLight plus paintFrame offscreen, and
 * check fields and pixels.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the applet under a real display (Xvfb), with this class doing the host's part. */
public class DS_BackLightTest
{
   /**
    * Every applet gets this credits text by default; initNeverReturns replaces it or removes it to
    * show that init then blocks.
    */
   static final String CREDITS = "Applet by Carlo Occhicca (www.lightfx.example)";
   /**
    * The colours carry an opaque alpha byte because getRGB on a TYPE_INT_RGB image returns alpha
    * FF, so they compare directly with drawn pixels.
    */
   static final int BG_LEFT = 0xFF604020, BG_RIGHT = 0xFF204060, GREEN = 0xFF00FF00;
   /**
    * Set once by writeImages and shared by all tests and by Host.getDocumentBase.
    */
   static File dir;
   /**
    * Each frame made by applet() is collected here so closeFrames can dispose it after every test.
    */
   final List<Frame> frames = new ArrayList<Frame>();

   /** The host: parameters, document base, status line and showDocument. */
   static class Host implements AppletStub, AppletContext
   {
      final Map<String, String> params = new HashMap<String, String>();
      /**
       * Volatile because initNeverReturns reads it on the test thread while init writes it on
       * another thread.
       */
      volatile String status;
      /**
       * Records each showDocument call, in order, as the URL or as the URL, a space and the
       * target.
       */
      final List<String> shown = new ArrayList<String>();

      public boolean isActive() { return true; }
      public URL getDocumentBase()
      {
         // A file URL of the temp directory, so relative names such as bg.png resolve to the
         // images that writeImages wrote.
         try { return new URL("file://localhost" + dir.toURI().getPath()); }
         catch (Exception e) { throw new RuntimeException(e); }
      }
      public URL getCodeBase() { return getDocumentBase(); }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return this; }
      public void appletResize(int width, int height) { }
      public AudioClip getAudioClip(URL url) { return null; }
      public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
      public Applet getApplet(String name) { return null; }
      public Enumeration<Applet> getApplets() { return Collections.enumeration(new ArrayList<Applet>()); }
      public void showDocument(URL url) { shown.add(url.toString()); }
      public void showDocument(URL url, String target) { shown.add(url + " " + target); }
      public void showStatus(String s) { status = s; }
      public void setStream(String key, InputStream stream) { }
      public InputStream getStream(String key) { return null; }
      public Iterator<String> getStreamKeys() { return null; }
   }

   @BeforeClass
   public static void writeImages() throws Exception
   {
      // The nanoTime suffix gives each run its own directory.
      dir = new File(System.getProperty("java.io.tmpdir"), "backlight-test-" + System.nanoTime());
      dir.mkdirs();
      // Columns 0 to 39 get BG_LEFT and the rest get BG_RIGHT, so after scaling to 160 wide, x=10
      // still falls on the left colour and x=150 on the right.
      BufferedImage bg = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 60; y++)
         for (int x = 0; x < 80; x++)
            bg.setRGB(x, y, x < 40 ? BG_LEFT : BG_RIGHT);
      ImageIO.write(bg, "png", new File(dir, "bg.png"));
      BufferedImage over = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 10; y++)
         for (int x = 0; x < 20; x++)
            over.setRGB(x, y, GREEN);
      ImageIO.write(over, "png", new File(dir, "over.png"));
   }

   @After
   public void closeFrames()
   {
      for (Frame f : frames) f.dispose();
   }

   /** An applet of the given size in a frame with a peer, its parameters as name, value pairs. */
   DS_BackLight applet(int w, int h, String... nameValues)
   {
      Host host = new Host();
      host.params.put("credits", CREDITS);
      host.params.put("image", "bg.png");
      // Arguments are read in name, value pairs; an odd count would index past the end and throw.
      for (int i = 0; i < nameValues.length; i += 2)
         host.params.put(nameValues[i], nameValues[i + 1]);
      DS_BackLight a = new DS_BackLight();
      // The stub is set before the applet is added, so getParameter and getAppletContext already
      // work when init runs.
      a.setStub(host);
      Frame f = new Frame();
      frames.add(f);
      // With a null layout, setBounds alone fixes the applet's size.
      f.setLayout(null);
      f.add(a);
      a.setBounds(0, 0, w, h);
      // Creates the native peers, making the applet displayable without showing the frame.
      f.addNotify();
      return a;
   }

   static Host host(DS_BackLight a)
   {
      // The cast holds because Host.getAppletContext returns the Host itself.
      return (Host) a.getAppletContext();
   }

   /** One frame as the animator draws it: updateLight, then paintFrame; returns what was shown. */
   static BufferedImage frame(DS_BackLight a)
   {
      a.updateLight();
      BufferedImage shown = new BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_RGB);
      a.paintFrame(shown.getGraphics());
      return shown;
   }

   static void mouse(DS_BackLight a, int id, int x, int y)
   {
      // Modifiers 0, click count 1, no popup trigger; dispatchEvent delivers the event to the
      // applet's listeners on the calling thread.
      a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), 0, x, y, 1, false));
   }

   static int brightness(int rgb)
   {
      // Sums the red, green and blue channels, giving 0 to 765; the masks drop the alpha byte.
      return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
   }

   @Test
   public void lightShinesOnTheScaledPictureAndMovesAlongItsOrbit()
   {
      DS_BackLight a = applet(160, 120, "speedx", "2", "speedy", "3");
      a.init();
      assertEquals(BG_LEFT, a.bkgPixels[10 + 60 * 160]);
      assertEquals(BG_RIGHT, a.bkgPixels[150 + 60 * 160]);
      int[] before = null;
      for (int n = 1; n <= 20; n++)
      {
         BufferedImage shown = frame(a);
         // The light follows a table-driven orbit around the centre. For n=1: cos(2π·2/256)·70 ≈
         // 69.9, truncated to 69, so lx0=149; sin(2π·3/256)·53 ≈ 3.9, truncated to 3, so ly0=63.
         assertEquals(80 + (int) (Math.cos(2 * Math.PI * 2 * n / 256) * 70), a.lx0);
         assertEquals(60 + (int) (Math.sin(2 * Math.PI * 3 * n / 256) * 53), a.ly0);
         long sum = 0;
         for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++)
               sum += brightness(shown.getRGB(x, y));
         // The pixel two to the left of the light must be brighter than the frame's average
         // brightness.
         assertTrue(brightness(shown.getRGB(a.lx0 - 2, a.ly0)) > sum / (160 * 120));
         // On the first pass before is null, and Arrays.equals(null, array) is false, so the first
         // frame passes.
         assertFalse(java.util.Arrays.equals(before, a.pixels));
         before = a.pixels.clone();
      }
   }

   @Test
   public void tallAppletStartsAndDrawsItsLight()
   {
      DS_BackLight a = applet(120, 600);
      a.init();
      BufferedImage shown = frame(a);
      assertTrue(brightness(shown.getRGB(a.lx0 - 2, a.ly0)) > 0);
   }

   @Test
   public void pointerSteersTheLightOnlyWhenInteractive()
   {
      // null adds no interactive parameter at all, so the default case is checked as well as YES.
      for (String interactive : new String[] { null, "YES" })
      {
         DS_BackLight a = interactive == null ? applet(160, 120) : applet(160, 120, "interactive", interactive);
         a.init();
         mouse(a, MouseEvent.MOUSE_ENTERED, 30, 40);
         mouse(a, MouseEvent.MOUSE_MOVED, 30, 40);
         frame(a);
         // While the pointer is inside, the light sits exactly at the pointer.
         assertEquals(30, a.lx0);
         assertEquals(40, a.ly0);
         mouse(a, MouseEvent.MOUSE_EXITED, 30, 40);
         frame(a);
         // After the pointer leaves, the light returns to the orbit, at the tables TC and SC
         // indexed by rx and ry.
         assertEquals(80 + a.TC[a.rx], a.lx0);
         assertEquals(60 + a.SC[a.ry], a.ly0);
      }
      // With NO the pointer is ignored even while it is inside.
      DS_BackLight a = applet(160, 120, "interactive", "NO");
      a.init();
      mouse(a, MouseEvent.MOUSE_ENTERED, 30, 40);
      mouse(a, MouseEvent.MOUSE_MOVED, 30, 40);
      frame(a);
      assertEquals(80 + a.TC[a.rx], a.lx0);
      assertEquals(60 + a.SC[a.ry], a.ly0);
   }

   @Test
   public void textsScrollOneAfterTheOther()
   {
      // Text 1 uses the default type at speed 3; text 2 scrolls right at speed 4 with y set to 50.
      DS_BackLight a = applet(160, 120, "overtext1", "Hello", "overtextspeed1", "3",
            "overtext2", "World", "overTextType2", "scrollright", "overtextspeed2", "4", "overtexty2", "50");
      a.init();
      // The first text starts just past the right edge.
      assertEquals(160, a.oTX);
      boolean drawn = false;
      // Runs frames until the applet moves on to the second text; n<200 fails the test instead of
      // looping forever.
      for (int n = 0; a.oTextNum == 0; n++)
      {
         assertTrue(n < 200);
         int x = a.oTX;
         BufferedImage shown = frame(a);
         // The 3-pixel step is checked only while the first text is still current.
         if (a.oTextNum == 0) assertEquals(x - 3, a.oTX);
         // Searches the top 40 rows for a pure white pixel, the default text colour, to show the
         // text was drawn at some point.
         for (int y = 0; y < 40 && !drawn; y++)
            for (int i = 0; i < 160 && !drawn; i++)
               drawn = shown.getRGB(i, y) == 0xFFFFFFFF;
      }
      assertTrue(drawn);
      // The second text starts one text width left of the applet and then moves right by its speed
      // of 4.
      assertEquals(-a.owi, a.oTX);
      frame(a);
      assertEquals(-a.owi + 4, a.oTX);
      assertTrue(a.oTY > 50);
   }

   static boolean overlayAt(BufferedImage shown, int x, int y)
   {
      // Green top-left and bottom-right corners with non-green pixels just outside the left and
      // right edges pin the 20x10 overlay to exactly (x, y).
      return shown.getRGB(x, y) == GREEN && shown.getRGB(x + 19, y + 9) == GREEN
            && shown.getRGB(x - 1, y) != GREEN && shown.getRGB(x + 20, y + 9) != GREEN;
   }

   @Test
   public void overlayImageIsDrawnWhereItIsPutOrCentred()
   {
      DS_BackLight a = applet(160, 120, "OverImage", "over.png", "OverImageX", "5", "OverImageY", "7");
      a.init();
      assertTrue(overlayAt(frame(a), 5, 7));
      a = applet(160, 120, "OverImage", "over.png");
      a.init();
      // Without a position the overlay is centred: (160-20)/2=70 and (120-10)/2=55.
      assertTrue(overlayAt(frame(a), 70, 55));
   }

   static int linkBoxPixels(BufferedImage shown)
   {
      int blue = 0;
      // Counts pure blue pixels in the band x 17..143, y 53..67, where the link box is expected.
      for (int y = 53; y < 68; y++)
         for (int x = 17; x < 144; x++)
            if (shown.getRGB(x, y) == 0xFF0000FF) blue++;
      return blue;
   }

   @Test
   public void unregisteredAppletShowsAndOpensItsLink()
   {
      // The same checks hold with no key and with the given key and link.
      for (String key : new String[] { null, "Ab3-xyzZ9q*kLmn.example" })
      {
         DS_BackLight a = key == null ? applet(160, 120) : applet(160, 120, "regkey", key, "reglink", "example.org");
         a.init();
         // No box is drawn before the pointer enters.
         assertEquals(0, linkBoxPixels(frame(a)));
         mouse(a, MouseEvent.MOUSE_ENTERED, 30, 40);
         mouse(a, MouseEvent.MOUSE_MOVED, 30, 40);
         assertTrue(linkBoxPixels(frame(a)) > 500);
         mouse(a, MouseEvent.MOUSE_PRESSED, 30, 40);
         // Pressing opens the credits link in a _blank target, exactly once.
         assertEquals(Collections.singletonList("http://www.lightfx.example _blank"), host(a).shown);
         mouse(a, MouseEvent.MOUSE_EXITED, 30, 40);
         assertEquals(0, linkBoxPixels(frame(a)));
      }
   }

   @Test
   public void parametersAreClampedOrFallBack()
   {
      DS_BackLight a = applet(160, 120);
      a.readParameters();
      // Defaults when the parameters are absent.
      assertArrayEquals(new int[] { 2, 2, 1, 2 }, new int[] { a.lightsize, a.intensity, a.speedx, a.speedy });
      a = applet(160, 120, "lightsize", "0", "intensity", "9", "speedx", "0", "speedy", "7");
      a.readParameters();
      // Values below range are raised and values above are lowered: lightsize and intensity to
      // 1..3, speedx and speedy to 1..4.
      assertArrayEquals(new int[] { 1, 3, 1, 4 }, new int[] { a.lightsize, a.intensity, a.speedx, a.speedy });
      a = applet(160, 120, "lightsize", "9", "intensity", "0", "speedx", "9", "speedy", "-1");
      a.readParameters();
      assertArrayEquals(new int[] { 3, 1, 4, 1 }, new int[] { a.lightsize, a.intensity, a.speedx, a.speedy });

      // Text 4 has no text 3 before it, so only two texts count; speeds 9 and 0 both become 2;
      // malformed colours become white and 00ff00 is read as green.
      a = applet(160, 120, "overtext1", "a", "overtextspeed1", "9", "overtextcol1", "12345", "overtextcols1", "00ff00",
            "overtext2", "b", "overtextspeed2", "0", "overtextcol2", "GGGGGG", "overtext4", "gap");
      a.init();
      assertEquals(2, a.oTextNumMax);
      assertArrayEquals(new int[] { 2, 2 }, a.overtextspeed);
      assertEquals(0xFFFFFFFF, a.overtextcol[0].getRGB());
      assertEquals(0xFFFFFFFF, a.overtextcol[1].getRGB());
      assertEquals(GREEN, a.overtextcols[0].getRGB());
   }

   @Test
   public void scaleImageTakesTheNearestPixel()
   {
      DS_BackLight a = new DS_BackLight();
      int[] src = { 1, 2, 3, 4 };
      // A 2x2 source scaled to 4x3: columns map 0,0,1,1 and rows map 0,0,1, giving rows 1122,
      // 1122, 3344.
      assertArrayEquals(new int[] { 1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4 }, a.scaleImage(new int[12], 4, 3, src, 2, 2));
      // Scaled to 1x1, only the top-left source pixel is kept.
      assertArrayEquals(new int[] { 1 }, a.scaleImage(new int[1], 1, 1, src, 2, 2));
   }

   @Test
   public void imageCOLAvgWeighsEachChannelAndClamps()
   {
      DS_BackLight a = new DS_BackLight();
      // Each expected channel (202, 102, 52) is two above the first colour's channel (200, 100,
      // 50); the second case must clamp every channel at 255.
      assertEquals(0xFFCA6634, a.imageCOLAvg(0x00C86432, 255, 0x00646464, 8));
      assertEquals(0xFFFFFFFF, a.imageCOLAvg(0x00FFFFFF, 255, 0x00FFFFFF, 255));
   }

   /** init on a daemon thread, with no credits when no parameters are given: it must still be
    * running, showing status, after a while. */
   @SuppressWarnings("deprecation")
   void initNeverReturns(String status, String... nameValues) throws Exception
   {
      final DS_BackLight a = applet(160, 120, nameValues);
      // With no arguments the credits parameter is removed too, so init sees no credits at all.
      if (nameValues.length == 0) host(a).params.remove("credits");
      Thread t = new Thread(new Runnable() { public void run() { a.init(); } });
      t.setDaemon(true);
      t.start();
      // Waits up to 1.5 seconds; init must still be blocked afterwards.
      t.join(1500);
      assertTrue(t.isAlive());
      assertEquals(status, host(a).status);
      // The thread is a daemon, so the JVM can still exit even if stop does not end it.
      t.stop();
   }

   @Test
   public void wrongCreditsStopInit() throws Exception
   {
      String alert = "Don't remove Carlo Occhicca's credits line";
      initNeverReturns(alert, "credits", "Applet by somebody else");
      initNeverReturns(alert);
   }

   /**
    * The timeout turns a hanging init into a failure.
    */
   @Test(timeout = 10000)
   public void missingImageEndsInitAndShowsTheError()
   {
      DS_BackLight a = applet(160, 120, "image", "missing.png");
      a.init();
      assertEquals("Error loading image ", host(a).status);
      assertEquals(0, a.loaded);
      // paintFrame must not throw when the image failed to load.
      a.paintFrame(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB).getGraphics());
   }
}
