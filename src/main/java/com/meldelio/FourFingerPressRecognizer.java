/*
 * Detects four fingers held down for at least four seconds and then asks Meldelio to evaluate a
 * script that inserts a remote device script. process moves a shared int state from IDLE to
 * PRESSING when the fourth pointer lands and schedules a timer task. Either that task firing or a
 * later touch event arriving after the timeout moves the state to RECOGNIZED and runs the
 * completion handler. Lifting a finger early resets to IDLE. Both paths lock the single instance,
 * so the handler runs once per recognition until reset is called.
 */
package com.meldelio;

import android.view.MotionEvent;

import com.meldelio.model.MeldelioGestureRecognizer;
import com.meldelio.model.MeldelioGestureRecognizerCompletionHandler;

import java.util.Timer;
import java.util.TimerTask;

public final class FourFingerPressRecognizer implements MeldelioGestureRecognizer {

   /**
    * Used both as the timer delay and as the threshold in isPressLongEnough.
    */
   private int timeoutMillis = 4000; // 4 seconds
   private long pressStartTime = 0;
   private int state = PressState.IDLE;
   private PressTimerTask timerTask;
   /**
    * One Timer is created with the instance and kept for its lifetime; reset only cancels the
    * pending task.
    */
   private Timer timer = new Timer();
   private MeldelioGestureRecognizerCompletionHandler completionHandler = new MeldelioGestureRecognizerCompletionHandler() {

      @Override
      public final void doAction() {
         Meldelio.evaluateJS("Bootstrapper.insertScript('https://nexus.meldelio.com/mobile2/device.js')");
      }
      
   };
   

   // Private constructor
   private FourFingerPressRecognizer() {};
   
   /**
    * The holder class creates the instance on first call, using the JVM's class initialization for
    * thread safety.
    */
   public static FourFingerPressRecognizer getInstance() {
      return InstanceHolder.instance;
   }

   @Override
   public final synchronized void process(MotionEvent event) {
      // Once recognized, every event is ignored until reset is called.
      if(state == PressState.RECOGNIZED) {
         return;
      }
      // The pointer count includes the pointer going down, so this matches the moment the fourth
      // finger touches.
      if (state == PressState.IDLE && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 4) {
         // Record when the press started
         pressStartTime  = System.currentTimeMillis();   
         
         // Update our state
         state = PressState.PRESSING;  
         // Cancels any earlier task so a stale timer cannot recognize a press that has already
         // ended.
         if(timerTask != null) {
            timerTask.cancel();
         }
         timerTask = new PressTimerTask();
         // Schedule the timer to look for the long press
         timer.schedule(timerTask, timeoutMillis);
      } else if (state == PressState.PRESSING && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 4) {
         // If user raised up 4 fingers too soon
         if(!isPressLongEnough()){
            // Returns to IDLE and cancels the timer; a lift after the timeout keeps PRESSING so
            // recognition can still happen.
            reset();
         }
         return;
      } else if(state == PressState.PRESSING  && isPressLongEnough()) {
         cancelTimer();
         state = PressState.RECOGNIZED;
         completionHandler.doAction();
      }
   }

   private boolean isPressLongEnough() {
      long currentTime = System.currentTimeMillis();
      // Example: start 1000, now 5000 gives 4000, which meets the 4000 threshold.
      long duration = currentTime - pressStartTime;
      if (duration >= timeoutMillis) {
         return true;
      }
      
      return false;
   }

   @Override
   public final void reset() {
      this.state = PressState.IDLE;
      this.pressStartTime = 0;
      cancelTimer();
   }
   
   private void cancelTimer() {
      if(this.timerTask != null) {
         this.timerTask.cancel();
      }
   }

   static final class InstanceHolder {
      public static final FourFingerPressRecognizer instance = new FourFingerPressRecognizer();
   }

   static final class PressState {
      protected PressState() {}
      public static final int IDLE = 1;
      public static final int PRESSING = 2;
      public static final int RECOGNIZED = 3;
   }
   
   final class PressTimerTask extends TimerTask {
      @Override
      public final void run() {
         // Runs on the Timer's own thread, so the lock keeps it from racing process.
         synchronized (FourFingerPressRecognizer.this) {
            if(FourFingerPressRecognizer.this.state != PressState.RECOGNIZED) {
               FourFingerPressRecognizer.this.state = PressState.RECOGNIZED;
               FourFingerPressRecognizer.this.completionHandler.doAction();
            }
         }
      }
   }
}
