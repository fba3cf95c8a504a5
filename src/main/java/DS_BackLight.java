/*
 * Renders an animated light over a background image as an applet: init reads parameters and
 * images, initLight precomputes a fan of rays from one corner that together cover a
 * width-by-height quadrant, and the run thread then repeats updateLight, paintFrame and
 * waitForFrame. Each frame, updateLight moves the light centre (lx0, ly0) along a path taken from
 * the TC/SC tables, or to the mouse. renderRays then walks every ray mirrored into the four
 * quadrants around that centre, carrying a colour blended from bkgPixels and writing lit pixels
 * into lighttable. The result is copied into pixels, the buffer behind the MemoryImageSource img,
 * and becomes backimg. paintFrame composes backimg, optional scrolling text lines and an optional
 * overlay image into an offscreen buffer before copying it to the screen. init also runs string
 * and parameter checks whose failure path calls xCaz, and loaded becomes 1 only after every step
 * up to initLight completes.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;


/**
 * Runs its own animation thread through Runnable; start and stop create and end that thread.
 */
public class DS_BackLight extends Applet implements Runnable {
   Thread animator;
   /**
    * Target frame period in milliseconds that waitForFrame sleeps towards.
    */
   final static int MILLIS = 10;
   /**
    * Set to 1 at the end of init only when lbac holds the value checkSiteCredits gives it; while
    * 0, run skips updateLight and paintFrame draws an error text.
    */
   int loaded=0;
   Font font = new Font("Helvetica", Font.BOLD, 12);
   int width;
   int height;
   /**
    * Background as ARGB, already scaled to width*height and row-major; renderRays reads it on
    * every pass.
    */
   int[] bkgPixels;
   /**
    * Backing array of img; updateLight copies lighttable into it every frame.
    */
   int[] pixels;
   MemoryImageSource img;
   Image backimg;
   /**
    * Counts frames since the last System.gc call in run.
    */
   int framesSinceGc = 0;
   long tim;
   String CRED = "Applet by Carlo Occhicca";
   String EMAIL = "info@lightfx.example";


   int OVERTYPE = 0; //0-none, 1-text, 2-image, 3-text+image

   /**
    * Pixel width of URL in font, used to centre it inside the hover box.
    */
   int cwidth;
   String URL = "www.lightfx.example";
   String alertString = "Don't remove Carlo Occhicca's credits line";
   /**
    * Exact value the credits parameter must equal for checkCredits to return.
    */
   String ccpr = CRED+ " (" + URL + ")";
   boolean _overText = false;
   boolean _overImage = false;
   Image offscreen;
   Graphics offg;

   // overlay image
   Image img2 = null;

   /**
    * Top-left position of the overlay image; defaults to centred in loadOverImage.
    */
   int ox2, oy2;
   int owi2, ohe2;

   /**
    * Index of the text line now scrolling; it wraps to 0 after oTextNumMax-1.
    */
   int oTextNum = 0;
   int oTextNumMax;
   /**
    * Current draw position of the text line, and that line's pixel width and height, all set by
    * resetOverText.
    */
   int oTX, oTY, owi, ohe;
   /**
    * Flags set to 1 by checkCredits and checkAuthor; checkSiteCredits calls xCaz if either is
    * still 0.
    */
   int ckd, eositd;
   /**
    * lbac is set by checkSiteCredits and tested in init; _mx/_my hold the last mouse position.
    */
   int lbac, _mx, _my;

   String INTPS = "BackLight started";
   //circle
   int[] TC = new int[256];
   int[] SC = new int[256];

   /**
    * Table indices advanced by speedx and speedy each frame modulo 256; with different speeds, x
    * and y cycle at different rates.
    */
   int rx = 0;
   int ry = 0;
   int speedx, speedy;

   boolean interactive;
   /**
    * True while the pointer is inside the applet; it switches the light to the mouse and shows the
    * hover box.
    */
   boolean flagMouse = false;

   //light parameters
   int lightsize;

   int intensity;
   /**
    * Mapped from intensity in initLight: 1 gives 0.8, 2 gives 0.5, 3 gives 0.2.
    */
   double intens;// light's ray inverse falloff

   /**
    * Mapped from lightsize in initLight: 1 gives 0.9, 2 gives 0.6, 3 gives 0.3.
    */
   double alsize;//light's ray falloff

   /**
    * Output ARGB per pixel built by renderRays; pixels the passes do not write keep their value
    * from earlier frames.
    */
   int[] lighttable;

   int lx0, ly0; //light x,y
   /**
    * Upper bound on the step index renderRays walks along a ray.
    */
   int ml; //max length

   Ray[] rays;
   /**
    * Per quadrant pixel, firstRay holds the first ray that reached it (-1 if none) and lastRay the
    * latest one during construction.
    */
   int[] firstRay;
   int[] lastRay;

   int w2;
   int h2;
   /**
    * Number of rays, width+height-1.
    */
   int tot;
   int mls;
   String RKEY = "";
   URL RURL;
   String RTG = "_blank";
   String INTROTXT = "Applet by Carlo Occhicca";
   URL HURL;
   /**
    * Set true only by checkRegistration; it hides the hover box and switches the click target.
    */
   boolean OKC = false;
   byte[] B1;
   byte[] B2;

   //text overlay parameters
   String[] overtext;
   Color[] overtextcol;
   Color[] overtextcols;
   Font[] overtextfont;
   /**
    * Metrics of each line's font, taken from offg.
    */
   FontMetrics[] fm;
   String[] overTextType;
   int[] overtextspeed;
   /**
    * Baseline offset used by horizontal scroll types.
    */
   int[] overtexty;

   public String getAppletInfo()
   {
      return "DS BackLight v1.0\nby Carlo Occhicca\ninfo@lightfx.example\nwww.lightfx.example";
   }


public void init() {
   // If the credits parameter is missing or differs from ccpr, xCaz is called and never returns,
   // so the rest of init does not run.
   checkCredits();
   showStatus("Please wait ...");

   FontMetrics fmw = getFontMetrics(font);
   cwidth=fmw.stringWidth(URL);


   // Size is read once here; every buffer and table below is sized from it.
   width = size().width;
   height = size().height;
   // Must follow checkCredits because it calls xCaz while ckd is still 0.
   checkAuthor();

   pixels = new int[width * height];
   // The source reads the same pixels array, so later writes to pixels show up in images created
   // from img.
   img = new MemoryImageSource(width, height, pixels, 0, width);

   // offscreen buffer -------------------------------------
    offscreen = createImage(width, height);
    offg = offscreen.getGraphics();

   loadOverText();
   loadOverImage();
   // Maps the two flags to OVERTYPE; for example, text lines with no overlay image give 1.
   if ((_overText == false) && (_overImage == false)) OVERTYPE = 0; else

   if ((_overText == true) && (_overImage == false)) OVERTYPE = 1; else
   if ((_overText == false) && (_overImage == true)) OVERTYPE = 2; else
OVERTYPE = 3;

   // params --------------------------------------
   readParameters();
   // Runs after readParameters because it reads RKEY, which readParameters fills.
   checkRegistration();

   // bkg ------------------------------------------
   if (loadBackground() == false)
   {
      showStatus("Error loading image ");
      return;
   }
   checkSiteCredits();
   // Needs intensity and lightsize from readParameters.
   initLight();

   if (lbac == 0xFF000000) loaded=1;


}

public void start() {
  // A fresh thread per start; run loops while animator is non-null.
  animator = new Thread(this);
  animator.start();
}

public void stop() {
  if (animator != null) {
    // Clearing animator also ends run's loop condition.
    animator.stop();
    animator = null;
  }
}

/**
 * Shows the start status, then loops until stop clears animator.
 */
public void run() {
   showStatus(INTPS);
   System.gc();

   // One Graphics taken from the component is used for every frame.
   Graphics dg = getGraphics();
   tim = System.currentTimeMillis();


  while (animator != null) {
  if (loaded==1)
  {
         updateLight();
  }

   paintFrame(dg);
  waitForFrame();
  // Post-increment means the test first passes when the count was 11, so gc runs every 12th frame
  // and the count restarts at 0.
  if (framesSinceGc++ > 10)
  {
      System.gc();
      framesSinceGc = 0;
  }
  }
}

synchronized void waitForFrame()
{
   Thread.yield();
   getToolkit().sync();

   // Sleeps for what is left of MILLIS since the last wait; if the frame took 4 ms the delay is 6,
   // and if it took 15 ms it sleeps 1 ms instead.
   long delay = (MILLIS - ( System.currentTimeMillis() - tim));
   if (delay>0)
   {
      try { Thread.sleep(delay); }
         catch (InterruptedException e) { }
   }
   else
   {
      try { Thread.sleep(1); }
         catch (InterruptedException e) { }
   }
   // tim marks the end of this wait, so the next delay is measured over updateLight and painting.
   tim = System.currentTimeMillis();
}

/**
 * Draws nothing, so repaint requests do not clear or redraw the area; only run's paintFrame puts
 * frames on screen.
 */
public void update(Graphics g) {

}

/**
 * Composes the frame in offg, then copies offg's buffer to g in one drawImage call.
 */
void paintFrame(Graphics g)
{
   int width2 = width>>1;
   int height2 = height>>1;

   // Before a successful init the error text is drawn straight onto g and the offscreen buffer is
   // not used.
   if (loaded == 0)
   {
      g.drawString("Error ...", 10,10);
      return;
   } else
   {
      // backimg is null until the first updateLight, so early frames may show only the hover box
      // over an empty buffer.
      if (backimg!=null)
      {
         if (OVERTYPE == 0)
         offg.drawImage(backimg, 0, 0, this);
         else if (OVERTYPE == 1)
         {
            offg.drawImage(backimg, 0, 0, this);
            if (_overText) paintOverText(offg);
         }
         else
         if (OVERTYPE == 2)
         {
            offg.drawImage(backimg, 0, 0, this);
            offg.drawImage(img2, ox2, oy2, this);
         }else
         {
            // Text is drawn before the image, so the image covers the text where they overlap.
            offg.drawImage(backimg, 0, 0, this);
            if (_overText) paintOverText(offg);
            offg.drawImage(img2, ox2, oy2, this);
         }
      }


      // Draws a 128 by 16 pixel box with a white frame around the centre of the applet, holding
      // URL centred with cwidth; it is shown only while the mouse is in and OKC is false.
      if (flagMouse && !OKC)
      {
         offg.setColor(Color.white);
         offg.drawLine(width2-64,height2-8,width2+64,height2-8);
         offg.drawLine(width2-64,height2+8,width2+64,height2+8);
         offg.drawLine(width2-64,height2-8,width2-64,height2+8);
         offg.drawLine(width2+64,height2-8,width2+64,height2+8);
         offg.setColor(Color.blue);
         offg.fillRect(width2-63,height2-7,127,15);
         offg.setFont(font);
         offg.setColor(Color.yellow);
         offg.drawString(URL, width2-(cwidth>>1), height2+5);
      }
      g.drawImage(offscreen, 0, 0, this);
   }

}


/**
 * Loops forever setting the status text, so the calling method never returns.
 */
private final void xCaz()
{
   while(true)
   {
      showStatus(alertString);
   }

}



/**
 * Enter shows INTROTXT, and exit clears the status and the flag.
 */
public final boolean mouseEnter(Event evt, int x, int y) {
   showStatus(INTROTXT);
   flagMouse = true;
   return true;
}

public final boolean mouseExit(Event evt, int x, int y) {
   flagMouse = false;
   showStatus("");
   return true;
}

public final boolean mouseMove(Event evt, int x, int y) {
   // updateLight uses this position as the light centre when interactive is set.
   _mx=x;
   _my=y;

   flagMouse=true;
   return true;
}


void checkCredits()
{
   String m = null;
   m = getParameter("credits");
   if (m!=null)
   {
      if (!m.equals(ccpr)) xCaz();
   }
   else xCaz();
   // Reached only when the parameter matched, since xCaz never returns.
   ckd = 1;
}


void checkAuthor()
{
      eositd=1;
   // Compares the first 11 characters of EMAIL and CRED position by position; any matching
   // position calls xCaz.
   for(int i = 0; i <11; i++)
   {
      if ((EMAIL.charAt(i)==CRED.charAt(i)) || (ckd==0))
      {
         xCaz();
      }
   }
   // Clears OKC before checkRegistration, which runs later in init and may set it.
   OKC=false;
   return;
}

void checkSiteCredits()
{
      if ((ckd == 0) || (eositd == 0)) xCaz();
      // Compares the first 17 characters of EMAIL and URL position by position.
      for(int i = 0; i < 17; i++)
      {
         if (EMAIL.charAt(i)==URL.charAt(i)) xCaz();
      }

   lbac=0xFF000000;
   // Checks six fixed character positions of CRED; lbac has been set just above, but xCaz on a
   // mismatch keeps init from going on.
   if (CRED.charAt(1)!='p' || CRED.charAt(7)!='b' || CRED.charAt(21)!='c' || CRED.charAt(17)!='c' || CRED.charAt(12)!='r' || CRED.charAt(11)!='a') xCaz();
}



/**
 * Nearest-neighbour scale from sw x sh to ww x wh, written row-major into idest, which is returned
 * and must hold ww*wh ints; for example, a 200-wide source into 100 columns maps column 3 to
 * source column 6.
 */
int[] scaleImage(int[] idest,int ww,int wh,int[] isource,int sw,int sh)
{
         int xf = 0;
         double tox = (double)sw/ww;
         double toy = (double)sh/wh;
      int m=0;
      int n=0;
         for (int y = 0; y < wh; y++)
            for(int x = 0; x < ww; x++)
            {
               xf = (int)(x*tox);
               n = (int)(y*toy);
               idest[m++] = isource[n*sw+xf];
            }

return idest;
}


/**
 * Loads the image parameter, grabs its pixels at their own size, and scales them to the applet
 * size only when the sizes differ.
 */
boolean loadBackground()
{
   int w=0,h=0;
   Image img = loadImage(getParameter("image"));
   if (img == null)
   {
      showStatus("Error loading image ");
      return false;
   }
   // The MediaTracker in loadImage has already waited, so the sizes are known here.
   w = img.getWidth(this);
   h = img.getHeight(this);
   bkgPixels = new int[width*height];
   if (w!=width || h!=height)
   {
      int[] tmp = new int[w*h];
      if (!grabPixels(img,tmp,w,h)) return false;

      bkgPixels=scaleImage(bkgPixels,width,height,tmp,w,h);
   } else
   {
      if (!grabPixels(img,bkgPixels,width,height)) return false;
   }
   // The Image is released once its pixels are in bkgPixels.
   img.flush();img=null;
   System.gc();
   return true;
}

/**
 * Resolves name against the document base and blocks on a MediaTracker until loading ends; it
 * returns null on a malformed URL, interruption, or a tracker error.
 */
Image loadImage(String name)
{
   showStatus("Loading Image ...");
   Image img = null;
   MediaTracker tracker = new MediaTracker(this);
   URL url = null;
   try
   {
      url = new URL(getDocumentBase(),name);
   }
   catch (MalformedURLException ex)
   {
      return null;
   }
   try
   {
      img = getImage(url);
      tracker.addImage(img, 1);
      tracker.waitForID(1);
   }
   catch (InterruptedException ex)
   {
          img = null;
   }
   if (tracker.isErrorID(1)) img = null;
   return img;

}

/**
 * Copies w x h ARGB pixels into imgPixels with row stride w; failure, interruption and abort each
 * show a status message and return false.
 */
boolean grabPixels(Image img, int[] imgPixels,int w,int h)
{
   PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, imgPixels, 0, w);
   try
   {
      if (pg.grabPixels() == false)
      {
         showStatus("Image error");
         return false;
      }
   }
   catch (InterruptedException e)
   {
      showStatus("Image error");
      return false;
   }
   if ((pg.status() & ImageObserver.ABORT) != 0)
   {
      showStatus("Image error");
      return false;
   }

   return true;

}

/**
 * Accepts only six hex digits such as FF8000, giving Color(0xFF8000); other lengths, such as seven
 * with a leading #, and bad digits keep the default c.
 */
Color getColorParam(String name, Color c)
{
   String tmp = getParameter(name);
   if ((tmp != null) && (tmp.length() == 6)){
      try { c = new Color(Integer.parseInt(tmp, 16)); }
      catch (NumberFormatException e) {}
   }
   return c;
}


/**
 * Integer values are clamped into range; for example, lightsize 5 becomes 3 and 0 becomes 1. A
 * non-numeric value makes Integer.valueOf throw NumberFormatException, which is not caught here.
 */
void readParameters()
{
   String tt;
   tt=getParameter("lightsize");
   if (tt==null) tt="2";
   lightsize=Integer.valueOf(tt).intValue();
   lightsize=(lightsize>=1?(lightsize<=3?lightsize:3):1);

   tt=getParameter("intensity");
   if (tt==null) tt="2";
   intensity=Integer.valueOf(tt).intValue();
   intensity=(intensity>=1?(intensity<=3?intensity:3):1);

   // Missing means interactive; any value other than YES, in any case, turns mouse following off.
   tt=getParameter("interactive");
   if (tt==null)
   {
      interactive=true;
   }
   else
   {
      if(tt.equalsIgnoreCase("YES")) interactive=true; else interactive=false;
   }
   tt=getParameter("speedx");
   if (tt==null)
      tt="1";
   speedx=Integer.valueOf(tt).intValue();
   speedx=(speedx>=1?(speedx<=4?speedx:4):1);

   tt=getParameter("speedy");
   if (tt==null)
      tt="2";
   speedy=Integer.valueOf(tt).intValue();
   speedy=(speedy>=1?(speedy<=4?speedy:4):1);

   // INTROTXT stays CRED unless a regkey is given together with regstatusmsg.
   INTROTXT = CRED;
   tt=getParameter("regkey");
   if (tt!=null)
   {
      RKEY=tt;

      tt=getParameter("reglink");
      if (tt!=null)
      {
         try
         {
            RURL=new URL("http://"+tt);
         }
         catch (MalformedURLException e)
         {
            RURL=null;
         }
         tt=getParameter("regtarget");
         if (tt!=null)
            RTG=tt;
      }
      tt=getParameter("regstatusmsg");
      if (tt!=null)
         INTROTXT=tt;
   }
}

void initLight()
{
   if (intensity==1) intens=0.8;
   else if (intensity==2) intens=0.5;
   else intens=0.2;

   if (lightsize==1) alsize=0.9;
   else if (lightsize==2) alsize=0.6;
   else alsize=0.3;


   // These locals shadow the fields w2/h2, which are set below with this.
   int w2=width>>1;
   int h2=height>>1;
   _mx=w2;
   lx0=w2;
   _my=h2;
   ly0=h2;
   double prh = 2*Math.PI/256;
   // The path radii are 7/8 of the half size; width 400 gives w2 200 and or 200-25=175.
   int or = w2-(w2>>3);
   int ord = h2-(h2>>3);
   double c;
   for (int i = 0; i<256; i++)
   {
      c = i*prh;
      TC[i]=(int)(Math.cos(c)*or);
      SC[i]=(int)(Math.sin(c)*ord);
   }

   mls = Math.max(width,height);
   tot = width+height-1;
   rays = new Ray[tot];

   for (int i = 0; i<tot; i++) rays[i] = new Ray(mls);

   ml = Math.max(width,height);
   int arrwh=width*height;


   lighttable = new int[arrwh];
   firstRay = new int[arrwh];
   lastRay = new int[arrwh];

   int ix=0;
   for (int i = 0; i<arrwh; i++)
   {
      // Every pixel starts opaque black and unclaimed by any ray.
      firstRay[i]=-1; lighttable[i]=0xFF000000;
   }

   // Builds tot = width+height-1 rays from (0,0): height-1 to the right edge from top to bottom,
   // then width to the bottom edge. Together they cover one quadrant. The order fixes which ray
   // claims a shared pixel first; in this order every ray owns at least its own end pixel.
   for (int i = 0; i<height-1; i++)
   {
     drawLine(ix++,0,0,width-1,i);
   }

   for (int i = 0; i<width; i++)
   {
     drawLine(ix++,0,0,i,height-1);
   }
   // lastRay is only needed while the rays are built; renderRays reads firstRay.
   lastRay = null;

   // this. is needed because the locals w2/h2 above hide these fields.
   this.w2=width<<1;
   this.h2=height<<1;
   lx0=width>>1;
   ly0=height>>1;

}

//----------------------------- Update -----------------------------

void updateLight()
{
   // Wraps the table index; speedx 3 at rx 254 gives 1.
   rx=(rx+speedx)%256;
   ry=(ry+speedy)%256;
   if (interactive)
   {
      if (!flagMouse)
      {
         lx0=(width>>1)+TC[rx];
         ly0=(height>>1)+SC[ry];
      }
      else
      {
         // Follows the mouse only in interactive mode while the pointer is inside.
         lx0=_mx;
         ly0=_my;
      }
   }
   else
   {
      lx0=(width>>1)+TC[rx];
      ly0=(height>>1)+SC[ry];
   }

   // lighttable must be complete before it is copied to pixels.
   renderRays();

   for (int i = 0; i<width*height; i++)
   {
      pixels[i]=lighttable[i];
   }

   // A new Image is made from img each frame so paintFrame draws this frame's pixels.
   backimg = createImage(img);

}

/**
 * Per channel, (from*s>>8)+(to*sb>>8) is clamped to 255, and alpha is set opaque. For example, red
 * 200 at s 255 gives 199, red 100 at sb 8 gives 3, so 202. With s 255 the first term drops by at
 * most 1.
 */
int imageCOLAvg(int from, int s,int to,int sb)
{
    int tmp1 = (((from >> 16) & 0xff)*s)>>8;
          int tmpB1 = (((to >> 16) & 0xff)*sb)>>8;
        int tmp2 = (((from >> 8) & 0xff)*s)>>8;
    int  tmpB2 = (((to >> 8) & 0xff)*sb)>>8;
        int  tmp3 = ((from & 0xff)*s)>>8;
    int  tmpb3 = ((to & 0xff)*sb)>>8;

         tmp1 = tmp1+tmpB1;
         if (tmp1>255) tmp1=255;
         tmp2 = tmp2+tmpB2;
         if (tmp2>255) tmp2=255;

         tmp3 = tmp3+tmpb3;
         if (tmp3>255) tmp3=255;

    return 0xFF000000 | tmp1 << 16 | tmp2 << 8 | tmp3;
}

// Bresenham line from (xa,ya) to (xb,yb), recording the points of ray num
void drawLine(int num,int xa, int ya, int xb,int yb)
{

   // px/py hold the previous point, so areWeThere can store the step back to it; at the first step
   // they equal the start.
   int k=0;
   int px=xa;
   int py=ya;
   int x=xa;
   int y=ya;


   int dx = Math.abs(xb-x);
   int dy = Math.abs(yb-y);
   // -1 means the ray has not yet reached a pixel it claims.
   int p = -1;

   int yinc1;
   if (y > yb) yinc1 = -1; else yinc1 = 1;
   int xinc1;
   if (x > xb) xinc1 = -1; else xinc1 = 1;

   // Rays start at (0,0), so the major-axis coordinate passed as the step index st equals the step
   // number.
   if (dx < dy)
   {
      // steep line: y is the major axis
      int dyxd = dx << 1;
      int dxyd = dyxd - (dy << 1);
      int den = dyxd - dy;
      // Runs dy+1 times, so both end points are visited; dy 3 gives four steps.
      while (dy-- >= 0)
      {
         p = areWeThere(px,py,num,y,x,y,p);

         px = x;
         py = y;

         if (den>0)
         {
            den += dxyd;
            x += xinc1;
            y += yinc1;
         }
         else
         {
            den += dyxd;
            y += yinc1;
         }
      }
      return;
   }

   // shallow line: x is the major axis
   int dyxd = dy << 1;
   int dxyd = dyxd - (dx << 1);
   int den = dyxd - dx;
   // Same as the steep case with x as the step index; dx+1 steps in all.
   while (dx-- >= 0)
   {
      p = areWeThere(px,py,num,x,x,y,p);

      px = x;
      py = y;

      if (den>0)
      {
         den += dxyd;
         x += xinc1;
         y += yinc1;
      }
      else
      {
         den += dyxd;
         x += xinc1;
      }
   }
}




int areWeThere(int xa, int ya, int num, int st, int xb, int yb, int p)
{
   // Index of (xb,yb) in the unmirrored quadrant.
   int indd = xb+yb*width;
   // p is -1 until the ray reaches a pixel no earlier ray has claimed. That step becomes the ray's
   // start, and prevDx/prevDy store the offset back to the previous pixel, so renderRays can seed
   // the ray from whichever ray owns that pixel.
   if (p==-1 && firstRay[indd]==-1)
   {
      firstRay[indd]=num;
      lastRay[indd]=num;
      rays[num].start=st;
      rays[num].prevDx=xa-xb;
      rays[num].prevDy=ya-yb;
      p=1;
      rays[num].owns[st]=1;
   } else
   if (p==1)
   {
      // After its start, a ray owns each step, and if the pixel was reached before, ownership
      // moves from the previous last ray; each reached pixel therefore ends with exactly one
      // owning step.
      rays[num].owns[st]=1;
      if (firstRay[indd]==-1)
      {
         firstRay[indd]=num;
         lastRay[indd]=num;
      }
      else
      {
         // pixel already reached by another ray: this ray takes it over
         rays[lastRay[indd]].takenOver[st]++;
         rays[lastRay[indd]].owns[st]=0;
         lastRay[indd]=num;
      }

   } else
   {
      // Steps before the start lie on pixels other rays own, so they never write lighttable.
      rays[num].owns[st]=0;
   }
      // Coordinates are stored for every step; renderRays mirrors them per quadrant.
      rays[num].x[st]=xb;
      rays[num].y[st]=yb;
      // Light factor for this step is 256 minus (intens times squared distance from the ray
      // origin) raised to alsize, never below 1. With intens 0.5, alsize 0.6 and (xb,yb) = (10,0):
      // 50 to the 0.6 is about 10.5, so light is 246.
      rays[num].light[st]=Math.max(256-(int)(Math.pow(intens*(xb*xb+yb*yb),alsize)),1);
      // weight is light/32, 0 to 8, and is the weight the background gets when mixed into the colour
      // carried along the ray.
      rays[num].weight[st] = rays[num].light[st]>>5;

      // The caller passes p back in, so the started state persists along the ray.
      return p;
}

//------------------------------------------

// propagates the light along every ray, once per quadrant around (lx0,ly0)
final void renderRays()
{
   // The four passes below mirror the same rays into +x+y, +x-y, -x-y and -x+y around (lx0,ly0);
   // pixels on the light's row and column are written by more than one pass, and the later write
   // stays.
   int indd;
   int xtemp,ytemp;

   //1
   for (int ii=0;ii<tot;ii++)
   {

      Ray ray = rays[ii];

      int on = ray.start;
      // Ray 0 starts at (0,0) and has no seed; every later ray starts at step 1 or more because
      // ray 0 claims (0,0). Its start colour is seeded from the ray that first claimed the
      // previous pixel, which was built earlier, has a lower index and has already been updated in
      // this pass.
      if (ii>0)
      {
         xtemp=ray.x[on];
         ytemp=ray.y[on];
         int startX = xtemp+lx0;
         int startY = ytemp+ly0;
         // Offsets are not negative in this quadrant, so only the far edges are tested.
         if (startX<width && startY<height)
         {
            indd = startX+startY*width;
            ray.color[on] = imageCOLAvg(rays[firstRay[xtemp+ray.prevDx+(ytemp+ray.prevDy)*width]].color[on-1],255,bkgPixels[indd],ray.weight[on]);
            if (ray.owns[on]==1) lighttable[indd] = imageCOLAvg(bkgPixels[indd],ray.light[on],ray.color[on],255);
         }
      }
      // Ray coordinates never decrease, so the first step that leaves the image ends the walk.
      for (int o = on+1; o<ml; o++)
      {
         int xx = ray.x[o];
         int yy = ray.y[o];
         int _x = xx+lx0;
         int _y = yy+ly0;
         if (_x>=width || _y>=height) break;
         int ind = _x+_y*width;
         int c = bkgPixels[ind];
         // Carries the colour along the ray: the previous colour at full weight plus the
         // background at the step's weight. Only steps the ray owns write lighttable.
         ray.color[o] = imageCOLAvg(ray.color[o-1],255,c,ray.weight[o]);
         if (ray.owns[o]==1)
         {
            lighttable[ind] = imageCOLAvg(c,ray.light[o],ray.color[o],255);
         }
      } // for
   }//1

   //2
   for (int ii=0;ii<tot;ii++)
   {
      Ray ray = rays[ii];

      int on = ray.start;
      if (ii>0)
      {
         xtemp=ray.x[on];
         ytemp=ray.y[on];
         int startX = xtemp+lx0;
         int startY = -ytemp+ly0;
         if (startX<width && startY>-1)
         {
            indd = startX+startY*width;
            int c = bkgPixels[indd];
            ray.color[on] = imageCOLAvg(rays[firstRay[xtemp+ray.prevDx+(ytemp+ray.prevDy)*width]].color[on-1],255,c,ray.weight[on]);
            if (ray.owns[on]==1) lighttable[indd] = imageCOLAvg(c,ray.light[on],ray.color[on],255);
         }
      }

      for (int o = on+1; o<ml; o++)
      {
         int xx = ray.x[o];
         int yy = -ray.y[o];
         int _x = xx+lx0;
         int _y = yy+ly0;
         if (_x>=width || _y<0) break;
         int ind = _x+_y*width;
         int c = bkgPixels[ind];
         ray.color[o] = imageCOLAvg(ray.color[o-1],255,c,ray.weight[o]);
         if (ray.owns[o]==1)
         {
            lighttable[ind] = imageCOLAvg(c,ray.light[o],ray.color[o],255);
         }

      }
   } //for
   //fine 2


   //3
   for (int ii=0;ii<tot;ii++)
   {
      Ray ray = rays[ii];

      int on = ray.start;
      if (ii>0)
      {
         xtemp=ray.x[on];
         ytemp=ray.y[on];
         int startX = -xtemp+lx0;
         int startY = -ytemp+ly0;
         indd = startX+startY*width;
         if (startX>-1 && startY>-1)
         {
            ray.color[on] = imageCOLAvg(rays[firstRay[xtemp+ray.prevDx+(ytemp+ray.prevDy)*width]].color[on-1],255,bkgPixels[indd],ray.weight[on]);
            if (ray.owns[on]==1) lighttable[indd] = imageCOLAvg(bkgPixels[indd],ray.light[on],ray.color[on],255);
         }
      }

      for (int o = on+1; o<ml; o++)
      {
         int xx = -ray.x[o];
         int yy = -ray.y[o];
         int _x = xx+lx0;
         int _y = yy+ly0;
         if (_x<0 || _y<0) break;
         int ind = _x+_y*width;
         int c = bkgPixels[ind];
         ray.color[o] = imageCOLAvg(ray.color[o-1],255,c,ray.weight[o]);
         if (ray.owns[o]==1)
         {
            lighttable[ind] = imageCOLAvg(c,ray.light[o],ray.color[o],255);
         }

      }
   } //for
   //fine 3
   //4
   for (int ii=0;ii<tot;ii++)
   {
      Ray ray = rays[ii];

      int on = ray.start;
      if (ii>0)
      {
         xtemp=ray.x[on];
         ytemp=ray.y[on];
         int startX = -xtemp+lx0;
         int startY = ytemp+ly0;
         indd = startX+startY*width;
         if (startX>-1 && startY<height)
         {
            ray.color[on] = imageCOLAvg(rays[firstRay[xtemp+ray.prevDx+(ytemp+ray.prevDy)*width]].color[on-1],255,bkgPixels[indd],ray.weight[on]);
            if (ray.owns[on]==1) lighttable[indd] = imageCOLAvg(bkgPixels[indd],ray.light[on],ray.color[on],255);
         }
      }

      for (int o = on+1; o<ml; o++)
      {
         int xx = -ray.x[o];
         int yy = ray.y[o];
         int _x = xx+lx0;
         int _y = yy+ly0;
         if (_x<0 || _y>=height) break;
         int ind = _x+_y*width;
         int c = bkgPixels[ind];
         ray.color[o] = imageCOLAvg(ray.color[o-1],255,c,ray.weight[o]);
         if (ray.owns[o]==1)
         {
            lighttable[ind] = imageCOLAvg(c,ray.light[o],ray.color[o],255);
         }

      }
   } //for

}
//------------------END update

// validates the registration key against the host of the document
void checkRegistration()
{
   String host=null;
   host = getDocumentBase().getHost();
      // Key checking runs only for a non-empty host and a key longer than 9 characters; md2 is the
      // key length minus 9.
      if (host.length()>0 && RKEY.length()>9)
      {
         int md2 = RKEY.length()-9;
         int md22 = md2+9;
         B1 = new byte[md2];
         // Copies the low byte of key characters 1 to md2 into B1; B2 gets the whole key.
         RKEY.getBytes(1,md2+1,B1,0);
         B2 = new byte[md22];
         RKEY.getBytes(0,md22,B2,0);
         // at is the per-character shift, and it changes by bat modulo 7 after each character.
         int at = md2%7;
         int bat = md2%3;
         for (int o=0; o<md2; o++)
         {
            byte c = B1[o];
            int c2 = c + at;
            // Digits, upper case and lower case each wrap within their own range; two punctuation
            // codes are swapped for others.
            if (c >=48 && c<=57)
            {
               if (c2<=57) B1[o] = (byte)c2;
               else B1[o] = (byte)(c2-10);
            } else if (c>=65 && c<=90)
            {
               if (c2<=90) B1[o] = (byte)c2;
               else B1[o] = (byte)(c2-26);
            } else if (c>=97 && c<=122)
            {
               if (c2<=122) B1[o] = (byte)c2;
               else B1[o] = (byte)(c2-26);
            } else if (c==0x2A)
               B1[o] = (byte)(0x2D);
            else if (c==0x2D)
               B1[o] = (byte)(0x2E);
            at=(at+bat)%7;
         }

         // at and bat are reset, so the second loop uses the same shift sequence in reverse
         // direction, writing into B2 from index 1.
         at = md2%7;
         bat = md2%3;
         for (int o=0; o<md2; o++)
         {
            byte c = B1[o];
            int c2 = c - at;
            if (c >=48 && c<=57)
            {
               if (c2>=48) B2[o+1] = (byte)c2;
               else B2[o+1] = (byte)(c2+10);
            } else if (c>=65 && c<=90)
            {
               if (c2>=65) B2[o+1] = (byte)c2;
               else B2[o+1] = (byte)(c2+26);
            } else if (c>=97 && c<=122)
            {
               if (c2>=97) B2[o+1] = (byte)c2;
               else B2[o+1] = (byte)(c2+26);
            } else if (c==0x2D)
               B2[o+1] = (byte)(0x2A);
            else if (c==0x2E)
               B2[o+1] = (byte)(0x2D);
            at=(at+bat)%7;
         }
         // temp is B1 without its first four bytes, or a single byte when B1 is too short.
         byte[] temp;
         if (md2>4)
         {
            temp = new byte[md2-4];
            for (int o = 0; o<md2-4; o++)
               temp[o] = B1[o+4];
         }
         else
         {
            temp = new byte[1];
         }

         // Compares the nine trailing bytes of B2 with fixed positions and values derived from at
         // and bat.
         if (B2[0]==B2[md2>>1] && B2[1+md2]==B2[1]&& B2[2+md2]==B2[md2>>1] && B2[3+md2]==97+at && B2[4+md2]=='-' && B2[5+md2]==122-bat && B2[6+md2]==110+at && B2[7+md2]==B2[1] && B2[8+md2]==B2[md2])
         {
            // new String(bytes, 0) makes each char from one byte with a zero high byte; the host
            // may match either form, ignoring case.
            if (host.equalsIgnoreCase(new String(B1,0)) || host.equalsIgnoreCase(new String(temp,0)))
            {
               OKC=true;
            }
         }
      }

   try
   {
      // HURL is built whether or not a key was given.
      HURL = new URL("http://"+URL);
   }
   catch (MalformedURLException e)
   {
      HURL=null;
   }
}

public final boolean mouseDown(Event evt, int x, int y)
{
     // Without a valid key, clicks open HURL in a new window; otherwise RURL opens in RTG when
     // reglink was set.
     if (OKC == false)
         getAppletContext().showDocument(HURL, "_blank");
   else if (RURL != null)
   {
      if (RTG != null)
         getAppletContext().showDocument(RURL,RTG);
      else
         getAppletContext().showDocument(RURL);
   }
   return true;
}

void loadOverText()
{
   int num=0;
   String tmp;
   do
   {
      // Counts consecutive overtextN parameters from 1, so overtext1, overtext2 and overtext4 give
      // 2 lines.
      num++;
      tmp = getParameter("overtext"+num);
   } while (tmp!=null);
   num--;
   if (num>0)
   {
      _overText = true;
      int aa=0;
      oTextNumMax = num;
      overtext = new String[oTextNumMax];
      overtextcol = new Color[oTextNumMax];
      overtextcols = new Color[oTextNumMax];
      overtextfont = new Font[oTextNumMax];
      fm = new FontMetrics[oTextNumMax];
      overTextType = new String[oTextNumMax];
      overtextspeed = new int[oTextNumMax];
      overtexty = new int[oTextNumMax];

      for (int i=0; i<overtext.length; i++)
      {
         overtext[i] = getParameter("overtext"+String.valueOf(i+1));

         overtextcol[i] = getColorParam("overtextcol"+String.valueOf(i+1), Color.white);
         overtextcols[i] = getColorParam("overtextcols"+String.valueOf(i+1), Color.black);

         tmp = getParameter("overtexty"+String.valueOf(i+1));
         // Defaults: y offset 10, font Helvetica plain, size 24, type scrollleft, speed 2.
         if (tmp == null) overtexty[i] = 10; else overtexty[i] = Integer.parseInt(tmp);

         String name; int fsize;
         name = getParameter("overTextFont"+String.valueOf(i+1));
         if (name == null) name = "Helvetica";
         tmp = getParameter("overTextStyle"+String.valueOf(i+1));
         if (tmp == null) aa = Font.PLAIN;
         else
         if (tmp.equalsIgnoreCase("PLAIN")) aa = Font.PLAIN; else
         if (tmp.equalsIgnoreCase("BOLD")) aa = Font.BOLD; else
         if (tmp.equalsIgnoreCase("ITALIC")) aa = Font.ITALIC; else
         if (tmp.equalsIgnoreCase("BOLD ITALIC")) aa = Font.BOLD+Font.ITALIC; else
         aa = Font.PLAIN;

         tmp = getParameter("overTextSize"+String.valueOf(i+1));
         if ( tmp == null) fsize = 24;
         else fsize = Integer.parseInt(tmp);

         overtextfont[i] = new Font(name, aa, fsize);
         fm[i] = offg.getFontMetrics(overtextfont[i]);

         overTextType[i]= getParameter("overTextType"+String.valueOf(i+1));
         if (overTextType[i] == null) overTextType[i] = "scrollleft";

         tmp = getParameter("overtextspeed"+String.valueOf(i+1));
         if (tmp == null) overtextspeed[i] = 2;
         else
         {
            overtextspeed[i] = Integer.valueOf(tmp).intValue();
            // Speeds outside 1 to 4 fall back to 2 rather than being clamped.
            if (overtextspeed[i]<1 || overtextspeed[i]>4) overtextspeed[i]=2;
         }

      } //for i

      resetOverText();

   } //if num>0
}

/**
 * Places the current line at its entry edge; any type other than the three named behaves as
 * scrollleft. Horizontal types use a baseline of overtexty plus ohe/2 plus ohe/8, so ohe 28 gives
 * 10+14+3=27.
 */
void resetOverText()
{
   owi = fm[oTextNum].stringWidth(overtext[oTextNum]);
   ohe = fm[oTextNum].getHeight();
   if (overTextType[oTextNum].equalsIgnoreCase("scrolldown"))
   {
      oTX=(width-owi)>>1;
      oTY=0;
   } else
   if(overTextType[oTextNum].equalsIgnoreCase("scrollup"))
   {
      oTX=(width-owi)>>1;
      oTY=height+ohe;
   } else
   if(overTextType[oTextNum].equalsIgnoreCase("scrollright"))
   {
      oTX=-owi;
      oTY=overtexty[oTextNum]+(ohe>>1)+(ohe>>3);
   } else
   {//scrollleft
      oTX=width;
      oTY=overtexty[oTextNum]+(ohe>>1)+(ohe>>3);
   }
}
/**
 * Draws a shadow one pixel down-right, then the text, then moves it by its speed; once it passes
 * beyond its exit edge, the next line, wrapping to 0, is placed by resetOverText. For scrollleft
 * at width 400, text width 100 and speed 2, that takes 251 frames.
 */
void paintOverText(Graphics g)
{
   g.setFont(overtextfont[oTextNum]);
   g.setColor(overtextcols[oTextNum]);
   g.drawString(overtext[oTextNum],oTX+1,oTY+1);//shadow
   g.setColor(overtextcol[oTextNum]);
   g.drawString(overtext[oTextNum],oTX,oTY);//text

   if (overTextType[oTextNum].equalsIgnoreCase("scrolldown"))
   {
      oTY=oTY+overtextspeed[oTextNum];
   } else
   if(overTextType[oTextNum].equalsIgnoreCase("scrollup"))
   {
      oTY=oTY-overtextspeed[oTextNum];
   } else
   if(overTextType[oTextNum].equalsIgnoreCase("scrollright"))
   {
      oTX=oTX+overtextspeed[oTextNum];
   } else
   {//scrollleft
      oTX=oTX-overtextspeed[oTextNum];
   }

   if (oTY>height+ohe || oTY<-ohe || oTX>width || oTX<-owi)
   {
      oTextNum++;
      if (oTextNum>=oTextNumMax) oTextNum=0;
      resetOverText();
   }
}

void loadOverImage()
{
   // Without OverImage, or when loading fails, img2 stays null and _overImage stays false.
   String tmp = getParameter("OverImage");
   if (tmp!=null)
   {
      img2 = loadImage(tmp);
   }
   if (img2==null) return;
   _overImage = true;
   owi2 = img2.getWidth(this);
   ohe2 = img2.getHeight(this);

   tmp = getParameter("OverImageX");
   // Missing coordinates centre the image; width 400 and image width 100 give 150.
   if (tmp == null) ox2 = (width>>1)-(owi2>>1);
   else ox2 = Integer.valueOf(tmp).intValue();

   tmp = getParameter("OverImageY");
   if (tmp == null) oy2 = (height>>1)-(ohe2>>1);
   else oy2 = Integer.valueOf(tmp).intValue();
}




}
