/*
 * Wraps a CountDownTimer that marks one press-and-hold period. start resets ticks to 0 and sets
 * running; if the period ends without stop, onFinish sets ticks to initTicks and clears running.
 * stop clears running and cancels the timer, leaving ticks unchanged.
 */
package app.dialog;

import android.os.CountDownTimer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PressHoldTimer
{
    public final CountDownTimer timer;
    public final AtomicBoolean   running;
    public       int             ticks;

    
    /* Pokud je zadaný čas menší než 100 ms, použije se 100 ms. */

    public PressHoldTimer(int maxTimeMs, final int initTicks) 
    { 
        int time; 
                
        // Example: 50 ms becomes 100 ms, with a tick every 50 ms; onTick is empty, so only
        // onFinish has an effect.
        time = (maxTimeMs < 100) ? 100 : maxTimeMs;
        
             this.timer = new CountDownTimer(time, time/2) // 2 kroky
             {
                     @Override
                     public  void onTick (long millisUntilFinished) { }
                     @Override
                     public  void onFinish() 
                     { 
                         // po doběhnutí se nastaví počáteční počet kroků a timer přestane běžet
                         PressHoldTimer.this.ticks = initTicks;
                         PressHoldTimer.this.running.set(false);
                     }
             };
             this.ticks   = 0;
             // Assigned after the timer, but onFinish can run only after start, by which time this
             // field is set.
             this.running = new AtomicBoolean();
    }

    
    public final boolean isRunning() { return this.running.get(); }
    
    public final void start() { this.ticks = 0; 
                        this.timer.start(); 
                        this.running.set(true); }
    
    public final void stop () { this.running.set(false); 
                         this.timer.cancel(); }
    
    
}
