/*
 * Wraps a Runnable as a TimerTask so that a Timer can run it.
 */
import java.util.TimerTask;

class RunnableTask extends TimerTask { public final void run() { runnable.run(); }

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    protected Runnable runnable;
}
