/*
 * Runs the native layout side and links it to the Android views: the constructor starts the native
 * module, and the JNI_ methods send keys, focus and visibility queries either to the activity's
 * layout (handle 1) or to UILEditBox (any other handle). Drawing runs native Measure and Render,
 * which paint into UilDisplay's buffer, and then asks the activity to lay out or invalidate. A
 * redraw can run at once in JNI_Draw or be queued on SIHome.dispatcher by postRedraw,
 * JNI_DrawDeferred or postRender. The job queued by postRender releases UilDisplay, whose draw
 * method waits for it. Focus changes and key stimuli go to the UI thread through ControlRunner.
 */
package com.ixnotec.nmc.sihome;

import android.view.KeyEvent;

public class UilControl
{
  private native boolean Init();
  private native void Uninit();

  private native void SetTrace(boolean enabled);

  /**
   * Every call in this class passes frame 1 and origin 0,0. Measure takes top before left, while
   * Render takes left before top.
   */
  private native void Measure(
      long hFrame,
      int clientTop, int clientLeft,
      int clientWidth, int clientHeight);
  
  private native void Render(
      long hFrame,
      int clientLeft, int clientTop,
      int clientWidth, int clientHeight);
  
  private static UilControl _instance = null;
  /**
   * Set only while JNI_Draw runs Measure and Render. A nested JNI_Draw in that window logs an
   * error and draws nothing.
   */
  private static boolean insideDraw = false;

  /**
   * Native Init runs when getInstance is first called, and tracing is switched on right after it.
   */
  private UilControl()
  {
    Init();
    SetTrace(true);
  }

  /**
   * Creates the single instance on first call, and that first call runs native Init. clone throws,
   * so no second copy can be made this way.
   */
  public static UilControl getInstance()
  {
    if (_instance == null)
    {
      _instance = new UilControl();
    }
    return _instance;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  /**
   * Releases the native state through Uninit when the instance is garbage collected.
   */
  @Override
  protected void finalize()
  {
    Uninit();
  }

  /*****************************************************/

  private enum ControlAction
  {
    SetFocus,
    OfferStimulus
  }
  
  /**
   * Carries one control action to the UI thread. The caller sets focused or event before posting,
   * and run reads it only on that thread.
   */
  private class ControlRunner implements Runnable
  {
    private long hControl;
    private ControlAction action;

    public boolean focused;
    public KeyEvent event;

    public ControlRunner(long hControl, ControlAction action)
    {
      this.hControl = hControl;
      this.action = action;
    }

    @Override
    public void run()
    {
      SiLog.enter("ControlRunner:runOnUiThread");
      switch(action)
      {
        case SetFocus:
        {
          SetFocus();
          break;
        }
        case OfferStimulus:
        {
          OfferStimulus();
          break;
        }
      }
      SiLog.exit("ControlRunner:runOnUiThread");
    }
    
    /**
     * Handle 1 is the activity's main layout. Any other handle goes to UILEditBox with the
     * requested state. If the activity cannot be reached, the change is logged and dropped.
     */
    private void SetFocus()
    {
      SiLog.trace("SetFocus runOnUiThread:run - Enter");
      if(hControl == 1)
      {
        try
        {
          if(focused)
          {
            SiLog.d("SetFocus - Requesting focus");
            SiActivity.getLayout().requestFocus();
          } else
          {
            SiLog.d("SetFocus - Clearing focus");
            SiActivity.getLayout().clearFocus();
          }
        }catch(SiActivityException e)
        {
          e.printStackTrace();
          SiLog.w("SiActiviyException: "+e.toString());
        }
      } else
      {
        // call the UILEditBox instance to handle this
        UILEditBox.getInstance().JNI_SetFocus(hControl, focused);
      }
      SiLog.trace("SetFocus runOnUiThread:run - Exit");
    }

    private void OfferStimulus()
    {
      if(hControl == 1)
      {
        try
        {
          SiActivity.getView().dispatchKeyEvent(event);
        }catch(SiActivityException e)
        {
          e.printStackTrace();
          SiLog.w("SiActivityException: "+e.toString());
        }
      } else
      {
        // call the UILEditBox instance to handle this
        UILEditBox.getInstance().dispatchKeyEvent(hControl, event);
      }
    }
  }

  /**
   * Builds only a key-down event, with no key-up, and posts it to the UI thread with runOnUiThread.
   * There it goes to the activity view for handle 1 and to UILEditBox for other handles. If the
   * activity is unavailable, the key is logged and lost.
   */
  public void JNI_OfferStimulus(long hControl, int keyCode)
  {
    SiLog.enter("OfferStimulus");
    ControlRunner runner = new ControlRunner(hControl, ControlAction.OfferStimulus);
    runner.event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    try
    {
      SiActivity.getInstance().runOnUiThread(runner);
    }catch(SiActivityException e)
    {
      e.printStackTrace();
      SiLog.w("SiActivityException: "+e.toString());
    }
    SiLog.exit("OfferStimulus");
  }
  
  /**
   * The change is posted with runOnUiThread, so this method returns before focus has moved. A
   * JNI_IsFocused call made right after may still see the old state.
   */
  public void JNI_SetFocus(long hControl, boolean focused)
  {
    ControlRunner runner = new ControlRunner(hControl, ControlAction.SetFocus);
    if(runner != null)
    {
      runner.focused = focused;
      try
      {
        SiActivity.getInstance().runOnUiThread(runner);
      }catch(SiActivityException e)
      {
        e.printStackTrace();
        SiLog.w("SiActivityException: "+e.toString());
      }
    }
  }

  /**
   * Returns false for handle 1 when the activity cannot be reached.
   */
  public boolean JNI_IsFocused(long hControl)
  {
    boolean flag = false;

    if(hControl == 1)
    {
      // Main activity
      try
      {
        flag = SiActivity.getLayout().hasFocus();
      }catch(SiActivityException e)
      {
        e.printStackTrace();
        SiLog.w("SiActivityException: "+e.toString());
      }
    }
    else
    {
      // call the UILEditBox instance to handle this
      flag = UILEditBox.getInstance().isFocused(hControl);
    }

    return flag;
  }

  /**
   * Only the activity layout is checked, so hControl has no effect on the result. Returns false if
   * the activity is unavailable.
   */
  public boolean JNI_IsVisible(long hControl)
  {
    SiLog.enter("IsVisible");
    boolean flag = false;
    try
    {
      flag = SiActivity.getLayout().isShown();
    }catch(SiActivityException e)
    {
      e.printStackTrace();
      SiLog.w("SiActivityException: "+e.toString());
    }
    SiLog.exit("IsVisible with " + flag);
    return flag;
  }

  /**
   * Keeps the current width and hands the height to UilDisplay.setSize. That method records it as
   * the content height and may reallocate the bitmap, clamped between one page and
   * maxBitmapHeight.
   */
  public void JNI_SetContentHeight(int height)
  {
    SiLog.i("UilControl::SetContentHeight >>> height="+height);
    UilDisplay.getInstance().setSize(UilDisplay.getInstance().getWidth(), height);
  }

  /**
   * Measures at the display size, then renders at the larger of bitmap height and content height.
   * For example, a 1600 bitmap with 3000 of content renders 3000 tall. The hFrame argument is not
   * used.
   */
  public void JNI_Draw(long hFrame)
  {
    if(insideDraw)
    {
      SiLog.e("UilControl::Draw >>> Oooooops called again !!");
    } else
    {
      SiAnimator.getInstance().purgeAll();

      insideDraw = true;
      Measure(1, 0, 0, UilDisplay.getInstance().getWidth(), UilDisplay.getInstance().getHeight());
      final int height = Math.max(UilDisplay.getInstance().getBitmapHeight(),
          UilDisplay.getInstance().getContentHeight());
      Render(1, 0, 0, UilDisplay.getInstance().getWidth(), height);
      try
      {
        SiActivity.getInstance().requestLayout();
      }catch(SiActivityException e)
      {
        SiLog.w("SiActivityException: "+e.toString());
      }
      insideDraw = false;
    }
  }

  /**
   * Repeats JNI_Draw's purge, measure, render and layout steps on the dispatcher, without the
   * insideDraw guard.
   */
  class jobDraw implements Runnable
  {
    public void run()
    {
      SiAnimator.getInstance().purgeAll();
      Measure(1, 0, 0, UilDisplay.getInstance().getWidth(), UilDisplay.getInstance().getHeight());
      int height = Math.max(UilDisplay.getInstance().getBitmapHeight(),
          UilDisplay.getInstance().getContentHeight());
      Render(1, 0, 0, UilDisplay.getInstance().getWidth(), height);
      try
      {
        SiActivity.getInstance().requestLayout();
      }catch(SiActivityException e)
      {
        SiLog.w("SiActivityException: "+e.toString());
      }
    }
  }

  // Executed on the DISPATCH thread
  public void postRedraw()
  {
    SIHome.dispatcher.execute(new jobDraw());
  }

  /**
   * Renders without measuring, so it reuses the last measured layout. It then invalidates the
   * activity instead of requesting a new layout.
   */
  class jobDrawDeferred implements Runnable
  {
    public void run()
    {
      int height = Math.max(UilDisplay.getInstance().getBitmapHeight(), UilDisplay
          .getInstance().getContentHeight());
      Render(1, 0, 0, UilDisplay.getInstance().getWidth(), height);
      try
      {
        SiActivity.getInstance().postInvalidate();
      }catch(SiActivityException e)
      {
        SiLog.w("SiActivityException: "+e.toString());
      }
    }
  }
  
  // Executed on the DISPATCH thread
  public void JNI_DrawDeferred(long hFrame)
  {
    SIHome.dispatcher.execute(new jobDrawDeferred());
  }

  /**
   * Renders at the current bitmapOffset, then releases UilDisplay's semaphore. UilDisplay.draw
   * blocks until this unpark, so it must run after Render on every postRender.
   */
  class jobRender implements Runnable
  {
    public void run()
    {
      int height = Math.max(UilDisplay.getInstance().getBitmapHeight(),
                            UilDisplay.getInstance().getContentHeight());
      Render(1, 0, 0, UilDisplay.getInstance().getWidth(), height);
      UilDisplay.getInstance().unpark();
    }
  }

  // Executed on the DISPATCH thread; unparks the display when done
  public void postRender()
  {
    SIHome.dispatcher.execute(new jobRender());
  }
}
