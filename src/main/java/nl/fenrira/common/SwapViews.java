/*
 * A Runnable that reveals a RelativeLayout with a 400 ms decelerating 3D flip from 90 to 0 degrees
 * about the layout's center.
 */
package nl.fenrira.common;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public final class SwapViews implements Runnable
{
  public SwapViews(RelativeLayout v)
  {
  	layout = v; 
  }
  
  public void run()
  {
    // Find the center of the layout
    final float centerX = layout.getWidth() / 2.0f;
    final float centerY = layout.getHeight() / 2.0f;
  
    // Make sure we are showing the new view
    layout.setVisibility(View.VISIBLE);
    layout.requestFocus();
  
    Flip3DAnimation anim = new Flip3DAnimation(90, 0, centerX, centerY);
    anim.setDuration(400);
    anim.setFillAfter(true);
    anim.setInterpolator(new DecelerateInterpolator());
    layout.startAnimation(anim);
  }
  
  RelativeLayout layout;
}
