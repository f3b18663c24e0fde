/*
 * Turns a touch gesture into a day change: it stores the position where the finger went down and
 * compares it with the position where it came up. A horizontal move of more than 100 pixels shifts
 * the shared "Dag" date one day forward or back. Vertical moves are only logged. Horizontal is
 * checked first, so a diagonal move past both limits counts as horizontal.
 */
package nl.fenrira.meta;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import nl.fenrira.common.Global;
import nl.fenrira.common.Log;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    /**
     * One Calendar is reused for every day shift.
     */
    private Calendar cal = Calendar.getInstance();

    public ActivitySwipeDetector(Activity activity){
    }

    /**
     * A right-to-left swipe moves "Dag" one day forward; Calendar handles the month rollover, so
     * the last day of a month moves to the first of the next.
     */
    public void onRightToLeftSwipe(){
        Log.Info("RightToLeftSwipe!");
        cal.setTime((Date)Global.GetSharedValue("Dag"));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Global.SetSharedValue("Dag", cal.getTime());
    }

    public void onLeftToRightSwipe(){
        Log.Info("LeftToRightSwipe!");
        cal.setTime((Date)Global.GetSharedValue("Dag"));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Global.SetSharedValue("Dag", cal.getTime());
    }

    public void onTopToBottomSwipe(){
        Log.Info("onTopToBottomSwipe!");
    }

    public void onBottomToTopSwipe(){
        Log.Info("onBottomToTopSwipe!");
    }

    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch(event.getAction()){
                // Returning true on the down event lets this listener receive the matching up
                // event.
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // The delta is down minus up, so a positive value means the finger moved left:
                    // down at 300 and up at 150 gives 150, which is over 100 and moves to the next
                    // day.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // horizontal swipe detection
                    if (Math.abs(deltaX) > MIN_DISTANCE){
                        // left or right
                        if (deltaX < 0) { this.onLeftToRightSwipe();  return true; }
                        if (deltaX > 0) {
                            this.onRightToLeftSwipe();
                            return true; }
                    }
                    else {
                        // A short horizontal move is only logged, and the vertical check still
                        // runs.
                        Log.Info("Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }

                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE){
                        // top or down
                        if (deltaY < 0) { this.onTopToBottomSwipe(); return true; }
                        if (deltaY > 0) { this.onBottomToTopSwipe(); return true; }
                    }
                    else {
                        Log.Info("Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                    }
                    // The up event is consumed even when no swipe was recognised.
                    return true;
                }
            }
        }
        catch (Exception ex) {
            // Any failure, such as a "Dag" value that is not a Date, is logged and the touch is
            // reported as not handled; other actions such as moves also return false.
            if (ex != null) Log.Error("Error: "+ex.getMessage());
        }
        return false;
    }
}
