/*
 * Holds an ARGB_8888 bitmap that covers a window of the laid-out content, between one page and
 * maxPages pages tall. The JNI_ drawing calls paint into it in content coordinates, shifted up by
 * bitmapOffset. draw copies the canvas clip region out of the bitmap. When the clip leaves the
 * buffered window, draw moves bitmapOffset, queues UilControl.postRender on the dispatch thread
 * and waits on a semaphore until that job calls unpark. onNewActivity takes the page size from the
 * default display once. setSize reallocates the bitmap as the content height changes. Font, color
 * and clip state persist on the shared bufferPaint and bufferCanvas between calls.
 */
package com.ixnotec.nmc.sihome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/* UilDisplay
 * 
 * Off-screen bitmap that the native UIL renderer draws into, and which is
 * copied to the activity's canvas on demand.
 */
public final class UilDisplay
{
  private static UilDisplay _instance = null;

  /* The maximum height of the bitmap buffer is maxPages multiplied by the
   * page height
   */
  private final int maxPages = 2;

  /**
   * Holds the clip bounds of the previous draw. Comparing tops tells draw whether the view
   * scrolled down or up.
   */
  private Rect previousBounds; // bounding rectangle used to calculate offset
  
  private int bitmapWidth = 0; // width of the drawable region
  /**
   * The height actually allocated. setSize keeps it between pageHeight and maxBitmapHeight, so it
   * can be smaller than contentHeight.
   */
  private int bitmapHeight = 0;
  private int contentHeight = 0; // total height of content from UIL layout and render
  private int maxBitmapHeight = 0; // the maximum height available
  
  /**
   * Every JNI_ drawing call subtracts this from y so content coordinates land inside the bitmap.
   * setSize resets it to 0 whenever it allocates.
   */
  private int bitmapOffset = 0; // offset into the content that the display region starts at
  
  /**
   * The size of the current mode, copied from the fs or nfs values by setFullscreen. It is the
   * minimum bitmap height and the strip width in ShowStripArea.
   */
  private int pageWidth = 0;
  private int pageHeight = 0;
  
  // Cache fullscreen and non-fullscreen values so we can
  // swap between them
  private int fsWidth = 0;
  private int fsHeight = 0;
  
  private int nfsWidth = 0;
  private int nfsHeight = 0;

  private boolean fullscreen = false;
  
  public static final int SI_STYLUS_UP   = 0;
  public static final int SI_STYLUS_DOWN = 1;
  public static final int SI_STYLUS_DRAG = 2;

  /**
   * Read by showStripArea to choose which edge of an oversized strip stays on screen.
   */
  public AtomicInteger currentKeyCode = new AtomicInteger(0);
  
  private Canvas bufferCanvas = null;
  private Bitmap bufferBitmap = null;

  /**
   * Shared by all drawing calls. Fill calls switch it to FILL and restore STROKE afterwards, and
   * font calls change it for all later text.
   */
  private Paint bufferPaint = null;

  /**
   * Used only by JNI_DrawText. Shapes take their color on each call.
   */
  private int fgcolor = 0;
  
  /**
   * Used by JNI_SetCurrentFont when it is given size 0.
   */
  private int defaultFontSize; // these vary according to device

  /**
   * Starts with zero permits, so each park blocks until a matching unpark.
   */
  private Semaphore mutex = new Semaphore(0);

  /////////////////////////////////////////////////////
  private static final String textWithSpaces = "A quick brown fox jump over a lazy dog. " +
                                               "A QUICK BROWN FOX JUMP OVER A LAZY DOG.";
  private static final String textWithoutSpace = "Aquickbrownfoxjumpoveralazydog." +
                                                 "AQUICKBROWNFOXJUMPOVERALAZYDOG.";
  /**
   * The length difference counts the spaces: 9 in the first sentence, including the trailing one,
   * plus 8 in the second, giving 17.
   */
  private static final int spaceCount = textWithSpaces.length() - textWithoutSpace.length();

  private native boolean Init();
  private native void Uninit();
  private native void SetTrace(boolean trace);
  public native void OnTouchEvent(int x, int y, int stylusStatus);

  /**
   * The default text size here comes from a fresh Paint. onNewActivity replaces it with the small
   * text appearance size.
   */
  private UilDisplay() 
  {
    Init();
    SetTrace(false);

    bufferPaint = new Paint();
    bufferPaint.setAntiAlias(true);
    bufferPaint.setStyle(Paint.Style.STROKE);
    defaultFontSize = (int) bufferPaint.getTextSize();
  }

  /**
   * Creates the single instance on first call, which runs native Init.
   */
  public static UilDisplay getInstance()
  {
    if (_instance == null)
    {
      _instance = new UilDisplay();
    }
    return _instance;
  }

  /**
   * Returns the cached size of the current mode. It matches pageWidth and pageHeight once
   * setFullscreen has run.
   */
  public int getWidth()
  {
    return (fullscreen ? fsWidth : nfsWidth);
  }

  public int getHeight()
  {
    return (fullscreen ? fsHeight : nfsHeight);
  }

  /**
   * returns the actual layout content height as reported by the UIL
   * @return the content height
   */
  public int getContentHeight()
  {
    return contentHeight;
  }

  /**
   * The renderer may (and usually does) constrain the height of the render to 
   * something less than the contentHeight. This method returns that value
   * or the content height
   * @return the renderer height used by the UILDisplay
   */
  public int getBitmapHeight()
  {
    return bitmapHeight;
  }

  /**
   * Shrinks the non-fullscreen size; larger heights are ignored
   * @param height
   * @param width
   * @return the status of the request to change the size
   */
  public boolean setNonFullscreenSize(int height, int width) 
  {
    boolean result = false;
    if (height < nfsHeight)
    {
      nfsHeight = height;
      nfsWidth = width;
      result = true;
    } 
    return result;
  }

  /**
   * Set the activity into fullscreen mode, or revert to standard display
   * 
   * @param fs true if fullscreen mode is required
   */
  public synchronized void setFullscreen(boolean fs)
  {
    synchronized (this)
    {
      fullscreen = fs;
      if (fullscreen)
      {
        pageHeight = fsHeight;
        pageWidth = fsWidth;
      } 
      else
      {
        pageHeight = nfsHeight;
        pageWidth = nfsWidth;
      }
    }
  }
  
  public boolean isFullscreen()
  {
    return fullscreen;
  }

  /**
   * Obtains the font descent of the current paint in pixels
   * 
   * Defaults to 6 otherwise
   */
  public int getFontDescent()
  {
    int descent = 6;
    if(bufferPaint != null)
    {
      Paint.FontMetricsInt fontMetrics = bufferPaint.getFontMetricsInt();
      descent = fontMetrics.descent;
    }
    return descent;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  @Override
  protected void finalize() 
  {
    Uninit();
  }
  
  /**
   * Each call resets the text size and clears the bitmap to transparent, then queues a full redraw
   * on the dispatch thread. Sizes are read from the display only while pageWidth or pageHeight is
   * still 0, so later activities reuse the first dimensions and bitmap.
   */
  public synchronized void onNewActivity(SiActivity siActivity)
  {
    synchronized (this)
    {
      SiLog.enter("UilDisplay::onNewActivity");
      
      TextAppearanceSpan ts = new TextAppearanceSpan(siActivity, 
                                                     android.R.style.TextAppearance_Small);
      bufferPaint.setTextSize(ts.getTextSize());
      defaultFontSize = (int) bufferPaint.getTextSize();
      
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = siActivity.getWindow().getWindowManager().
          getDefaultDisplay();
      display.getMetrics(metrics);
      
      SiLog.e("UilDisplay::onNewActivity >>> Density dpi=" + metrics.densityDpi);
      if (pageWidth == 0 || pageHeight == 0)
      {
        int width = siActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        pageWidth = fsWidth = nfsWidth = width;
        int height = siActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        pageHeight = fsHeight = nfsHeight = height;

        // Fixed from the first page height. Later page changes from setFullscreen leave it as is.
        maxBitmapHeight = maxPages * pageHeight;

        setSize(pageWidth, pageHeight);
      }
      bufferBitmap.eraseColor(Color.TRANSPARENT);
      UilControl.getInstance().postRedraw();
    }
  }

  /**
   *
   * The content height is the full height required to page through this layout.
   * The bitmap height is <= the contentheight and is limited to maxBitmapHeight.
   * You should therefore use bitmapHeight in usual canvas operations and be
   * aware of managing a viewport that scrolls to different parts of the
   * contiguous content
   *
   * @param width
   * @param height
   * @return true if new bitmaps had to be allocated
   *
   */
  public synchronized boolean setSize(final int width, int height)
  {
    SiLog.v("UilDisplay::setSize >>> width = " + width + " height = " + height);

    // contentHeight keeps the unclamped request; only the allocation is clamped. With page 800 and
    // max 1600, a request of 3000 allocates 1600 rows and 500 allocates 800, while contentHeight
    // becomes 3000 or 500.
    contentHeight = height;
    if (height < pageHeight)
    {
      SiLog.d("UilDisplay::setSize >>> Reset to minimum height");
      height = pageHeight;
    }
    if (height > maxBitmapHeight)
    {
      SiLog.d("UilDisplay::setSize >>> Reset to maximum height");
      height = maxBitmapHeight;
    }

    // After clamping, unchanged sizes keep the bitmap and its offset. With max 1600, content
    // heights 2000 and then 3000 both clamp to 1600, so the second call returns false.
    if ((bitmapHeight == height) && (bitmapWidth == width) 
        && bufferBitmap != null && bufferCanvas != null)
    {
      SiLog.i("UilDisplay::setSize >>> Same dimensions - request ignored");
      return false;
    }
    
    try
    {
      // The old reference is dropped before allocating. If allocation throws OutOfMemoryError,
      // bufferBitmap stays null and draw returns early until a later setSize succeeds.
      bufferBitmap = null;
      bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      if (bufferBitmap == null)
      {
        SiLog.e("bufferBitmap create failed");
        return false;
      }
      bufferCanvas = null;
      bufferCanvas = new Canvas(bufferBitmap);
      if (bufferCanvas == null)
      {
        SiLog.e("bufferCanvas create failed");
        return false;
      }
      // The new bitmap is blank and starts at the top of the content, so the next render must
      // refill it.
      bitmapOffset = 0; // flag resize
      
      bitmapHeight = height;
      bitmapWidth = width;
      SiLog.v("UilDisplay::setSize >>> Display changed!!!");
    } catch(OutOfMemoryError e)
    {
      SiLog.e("OutOfMemoryError: " +  e.getMessage());
      SiDebug.dumpStats("UilDisplay::OutOfMemoryError");
      return false;
    }
    return true;
  }

  /**
   * Scrolls the scrollView so that the given strip is on screen
   */
  public void showStripArea(int top, int height)
  {
    int keyCode = currentKeyCode.get();
    try
    {
      SiActivity.getInstance().runOnUiThread(new ShowStripArea(top, height, keyCode));
    }catch (SiActivityException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Requests the layout requestRectangleOnScreen
   */
  private class ShowStripArea implements Runnable
  {
    Rect stripRect;
    int keyCode = 0;

    ShowStripArea(int top, int height, int keyCode)
    {
      this.keyCode = keyCode;
      // The strip spans the full page width and is given in content coordinates.
      this.stripRect = new Rect(0, top, pageWidth, (top + height));
    }

    @Override
    public void run()
    {
      // A strip taller than a page is cut to half a page at one edge. With page 800, strip top 200
      // and height 1000: DPAD_UP sets top to 1200-400=800, keeping the bottom, and any other key
      // sets bottom to 200+400=600.
      if(stripRect.height() > pageHeight)
      { // edge alignment
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
          stripRect.top = (stripRect.bottom - (pageHeight / 2));
        }
        else
        {
          stripRect.bottom = (stripRect.top + (pageHeight / 2));
        }
      }

      SiLog.e("ShowStripArea::run >>> stripRect=" + stripRect + "");

      try
      {
        SiActivity.getLayout().getScrollView().requestRectangleOnScreen(stripRect);
      }catch(SiActivityException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * An interrupt ends the wait early, and the exception is only printed.
   */
  private void park()
  {
    try
    {
      mutex.acquire();
    }catch(InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Adds one permit. The render job calls this once for each postRender.
   */
  public void unpark()
  {
    mutex.release();
  }
  /**
   * Draws the buffered bitmap into the given canvas.
   * 
   * @param canvas is the canvas for drawing the contents.
   * 
   * If the clip bounds leave the part of the content held in the bitmap,
   * the bitmap offset is moved and a re-render is requested on the dispatch
   * thread; this method waits until that render has finished.
   */
  public void draw(Canvas canvas)
  {
    boolean req = false;
    Rect bounds = canvas.getClipBounds();

    synchronized (this)
    {
      // Nothing is drawn until setSize has created a bitmap.
      if (bufferBitmap == null) return;
      if (previousBounds == null)
      {
        previousBounds = new Rect(bounds);
      }

      // When all content fits in the bitmap, the offset stays put and no re-render is needed.
      if (contentHeight > bitmapHeight)
      {
        Rect bitmapRect = new Rect(0, bitmapOffset, bitmapWidth, bitmapHeight + bitmapOffset);
        if (!bitmapRect.contains(bounds))
        {
          // The scroll direction picks the new offset. Scrolling down aligns the bitmap top with
          // the clip top, and scrolling up aligns its bottom with the clip bottom. With content
          // 3000 and bitmap 1600, clip 1200..2000 after top 1000 gives offset 1200. Clip 300..1100
          // after top 1200 gives 1100-1600=-500. With yDelta 0 the offset stays, but a render is
          // still requested.
          int yDelta = bounds.top - previousBounds.top;
          if (yDelta > 0)
          {
            bitmapOffset = bounds.top;
          } else if (yDelta < 0)
          {
            bitmapOffset = bounds.bottom - bitmapHeight;
          }
          // Keeps the window inside the content. With content 3000 and bitmap 1600, the offset
          // cannot exceed 1400 or fall below 0.
          if (bitmapOffset > (contentHeight - bitmapHeight))
          {
            bitmapOffset = contentHeight - bitmapHeight;
          }
          else if (bitmapOffset < 0)
          {
            bitmapOffset = 0;
          }
          SiLog.e("bitmapOffset >>> " + bitmapOffset);
          req = true;
        }
      }
    }

    // if needed change the bitmap content before drawing it
    if (req)
    {
      SiLog.i("UilDisplay::draw >>> bitmapOffset=" + bitmapOffset);
      // The caller of draw blocks in park until the dispatch-thread render has refilled the bitmap
      // at the new offset.
      UilControl.getInstance().postRender();

      // wait for the re-render on the dispatch thread to finish;
      // it unparks us when done
      park();
    }

    // draw the bitmap
    synchronized (this)
    {
      // Moves the clip from content into bitmap coordinates. With offset 1200, bounds 1200..2000
      // read bitmap rows 0..800.
      Rect srcRect = new Rect(bounds);
      srcRect.offset(0, 0 - bitmapOffset);
      SiLog.d("UilDisplay::draw >>> bounds=" + bounds);
      canvas.drawBitmap(bufferBitmap, srcRect, bounds, null);
    }

    // Saved so the next draw can tell the scroll direction.
    previousBounds = new Rect(bounds);

  }

  /**
   * Draws the part of the bitmap inside part, as far as it lies in the bitmap, with the bitmap's
   * origin at x, y. y is in content coordinates and is shifted by bitmapOffset like every other
   * drawing call.
   */
  public void drawBitmap(Bitmap bitmap, Rect part, int x, int y)
  {
    if (bufferCanvas != null && bufferPaint != null
        && part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
    {
      Rect dest = new Rect(part);
      dest.offset(x, y - bitmapOffset);
      bufferCanvas.drawBitmap(bitmap, part, dest, bufferPaint);
    }
  }

  public void JNI_FillTriangle(int ix0, int iy0, int ix1, int iy1, int ix2, int iy2, int icolor)
  {
    bufferPaint.setStyle(Paint.Style.FILL);
    // The high byte is forced to 0xff, so any alpha in icolor is ignored and the fill is opaque.
    bufferPaint.setColor(0xff000000 | (icolor));

    // The path returns to the first vertex to close the triangle before it is filled.
    Path tri = new Path();
    if (tri != null)
    {
      tri.moveTo(ix0, iy0 - bitmapOffset);
      tri.lineTo(ix1, iy1 - bitmapOffset);
      tri.lineTo(ix2, iy2 - bitmapOffset);
      tri.lineTo(ix0, iy0 - bitmapOffset);
      bufferCanvas.drawPath(tri, bufferPaint);
      // Restores STROKE, the style set in the constructor, which outline calls such as
      // JNI_DrawRect rely on.
      bufferPaint.setStyle(Paint.Style.STROKE);
    }
  }

  public void JNI_DrawLine(int ix0, int iy0, int ix1, int iy1, int icolor)
  {
    bufferPaint.setColor(0xff000000 | (icolor));
    bufferCanvas.drawLine(ix0, iy0 - bitmapOffset, ix1, iy1 - bitmapOffset, bufferPaint);
  }

  public void JNI_DrawRect(int ix0, int iy0, int ix1, int iy1, int icolor)
  {
    bufferPaint.setColor(0xff000000 | (icolor));

    bufferCanvas.drawRect(ix0, iy0 - bitmapOffset, ix1, iy1 - bitmapOffset,bufferPaint);
  }

  public void JNI_FillRect(int ix0, int iy0, int ix1, int iy1, int icolor)
  {
    bufferPaint.setStyle(Paint.Style.FILL);
    bufferPaint.setColor(0xff000000 | (icolor));
    if (bufferCanvas!=null)
    {
      bufferCanvas.drawRect(ix0, iy0 - bitmapOffset, ix1, iy1 - bitmapOffset, bufferPaint);
    } else
    {
      SiLog.w("UILDisplay:FillRect bufferCanvas null");
    }
    bufferPaint.setStyle(Paint.Style.STROKE);
  }

  public void JNI_SetFgColor(int color)
  {
    // Forced opaque like the shape colors. JNI_DrawText applies it at draw time.
    fgcolor = 0xff000000 | (color);

  }

  public void JNI_SetBgColor(int color)
  {

  }

  public void JNI_SetBgTransparency(boolean transparency)
  {
    // not required
  }

  public void JNI_SetCurrentFont(String cssFacename, 
                                 int cssWeight, 
                                 int cssStyle, 
                                 int cssSize)
  {
    boolean bBold = false;
    boolean bItalic = false;
    boolean bUnderline = false;

    // Bit 0x1 of cssStyle selects italic and bit 0x2 turns on underline. A weight above 400 means
    // bold, so weight 700 with style 1 gives BOLD_ITALIC.
    if ((cssStyle & 0x2) != 0) bUnderline = true;
    if ((cssStyle & 0x1) != 0) bItalic = true;
    if (cssWeight > 400) bBold = true;

    int gdiStyle;

    int gdiStrengthAndStyle = 0;

    if (bBold && bItalic)
    {
      gdiStrengthAndStyle = Typeface.BOLD_ITALIC;
    } else if (bBold)
    {
      gdiStrengthAndStyle = Typeface.BOLD;
    } else if (bItalic)
    {
      gdiStrengthAndStyle = Typeface.ITALIC;
    } else
    {
      gdiStrengthAndStyle = Typeface.NORMAL;
    }

    Typeface f;
    // An empty face name uses the default typeface for the requested style.
    if (cssFacename.length() > 0)
    {
      f = Typeface.create(cssFacename, gdiStrengthAndStyle);
    } else
    {
      f = Typeface.create(Typeface.defaultFromStyle(gdiStrengthAndStyle), gdiStrengthAndStyle);
    }

    bufferPaint.setTypeface(f);
    if (f != null)
    {
      gdiStyle = f.getStyle();
    } else
    {
      gdiStyle = 0;
    }

    // styles the typeface does not provide are synthesized
    int synthesizeStyle = (gdiStrengthAndStyle & ~gdiStyle);

    // Styles the typeface lacks are faked. If a BOLD_ITALIC request yields a typeface reporting
    // only BOLD, synthesizeStyle is ITALIC and the text is skewed by -0.25. A null typeface fakes
    // every requested style.
    bufferPaint.setFakeBoldText((synthesizeStyle & Typeface.BOLD) != 0);
    bufferPaint.setTextSkewX(((synthesizeStyle & Typeface.ITALIC) != 0) ? -0.25f
        : 0.0f);

    // Size 0 means the default size set from the text appearance in onNewActivity.
    if (cssSize == 0)
    {
      bufferPaint.setTextSize(this.defaultFontSize);
    } else
    {
      bufferPaint.setTextSize(cssSize);
    }

    bufferPaint.setUnderlineText(bUnderline);
  }

  /**
   * @return array of integers as follows int[0] = -ascent; int[1] = descent;
   * Both of these values are distances in pixels
   */
  public int[] JNI_FontHeightAndDescent()
  {
    // FontMetricsInt gives ascent as a negative value above the baseline, so it is negated. For
    // example, ascent -14 and descent 4 return [14, 4].
    Paint.FontMetricsInt fm = bufferPaint.getFontMetricsInt();
    int[] retVal = new int[2];
    retVal[0] = -(fm.ascent);
    retVal[1] = fm.descent;

    return retVal;
  }

  public int[] JNI_TextWidthHeight(String textString, int src_char_count)
  {
    Paint.FontMetricsInt fm = bufferPaint.getFontMetricsInt();
    Rect bounds = new Rect();
    int[] retVal = new int[2];
    
    // The height is the full ascent-to-descent line, 18 in the example above, whatever the string.
    retVal[1] = (fm.descent-fm.ascent);
    
    // getTextBounds measures drawn glyphs, which are empty for a lone space, so the space width is
    // estimated. If the samples measure 700 and 615, the result is 85/17=5 (integer division) plus
    // 2, which is 7.
    if (textString.equals(" "))
    {          
      // get width of textWithSpaces, then subtract width of textWithoutSpace.
      // Divide by spaceCount, and that should give a good estimate of width of space.
      
      bufferPaint.getTextBounds(textWithSpaces, 0, 
                                textWithSpaces.length(), bounds);
      retVal[0] = bounds.width();

      bufferPaint.getTextBounds(textWithoutSpace, 0, 
                                textWithoutSpace.length(), bounds);
      retVal[0] -= bounds.width();
      retVal[0] /= spaceCount;
      retVal[0] += 2;
    }
    else
    {
      // Only the first src_char_count characters are measured.
      bufferPaint.getTextBounds(textString, 0, 
                                src_char_count, bounds);
      retVal[0] = bounds.width();
    }
    
    // Oversized values are only logged and are still returned.
    if ((retVal[0]>= Short.MAX_VALUE)||(retVal[1]>= Short.MAX_VALUE))
    {
      SiLog.e("JNI_TextWidthHeight: values returned: "+retVal[0]+"and "+retVal[1]);
    }
    
    return retVal;
  }

  public void JNI_DrawText(String str, int strLen, int x, int y)
  {
    if (bufferCanvas!=null && bufferPaint!=null)
    {
      bufferPaint.setColor(fgcolor);
      Paint.FontMetricsInt fm = bufferPaint.getFontMetricsInt();
      // y is treated as the bottom of the text line, so the baseline is raised by the descent and
      // shifted into the bitmap. With y 100, descent 4 and offset 0, the baseline is 96.
      bufferCanvas.drawText(str, 0, strLen, x, y - fm.descent - bitmapOffset, bufferPaint);
    } else
    {
      SiLog.w("UILDisplay:DrawText bufferCanvas null");
    }
  }

  public void JNI_SetClippingRect(int l, int t, int r, int b)
  {
    if (b < t)
    {
      SiLog.w("UILDisplay::JNI_SetClippingRect >>> bottom is higher than top ");
      SiLog.v("UILDisplay::JNI_SetClippingRect: l=" + l + " r=" + r + " t=" + t + " b=" + b);
    }

    // Content coordinates become bitmap coordinates here. REPLACE discards the previous clip
    // instead of intersecting with it. An inverted rectangle is only logged.
    Rect clipRect = new Rect(l, t - bitmapOffset, r, b - bitmapOffset);
    if (bufferCanvas != null)
    {
      bufferCanvas.clipRect(clipRect, Region.Op.REPLACE);
    } else
    {
      SiLog.e("UILDisplay:SetClippingRect bufferCanvas null");
    }

  }

  public int[] JNI_GetClippingRect()
  {
    int retVal[] = new int[4];
    Rect r = bufferCanvas.getClipBounds();
    retVal[0] = r.left;
    // Adds the offset back, so the result round-trips with JNI_SetClippingRect. With offset 1200,
    // a bitmap clip top of 0 is reported as 1200.
    retVal[1] = r.top + bitmapOffset;
    retVal[2] = r.right;
    retVal[3] = r.bottom + bitmapOffset;
    return retVal;
  }

  public void JNI_UnsetClippingRect()
  {
    if (bufferCanvas != null)
    {
      // Resets the clip to the whole bitmap, discarding any earlier clip.
      Rect clipRect = new Rect(0, 0, bufferCanvas.getWidth(), bufferCanvas.getHeight());
      bufferCanvas.clipRect(clipRect, Region.Op.REPLACE);
    } else
    {
      SiLog.w("UILDisplay:UnsetClippingRect bufferCanvas null");
    }
  }
}
