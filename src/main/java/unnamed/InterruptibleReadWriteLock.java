package unnamed;

import android.util.Log;

import com.welrinex.android.Logger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A version of {@link ReentrantReadWriteLock} that supports interruption of the
 * lock owner.
 */
public class InterruptibleReadWriteLock extends ReentrantReadWriteLock {

	/**
	 * getOwner reports only a write-lock holder. If only readers hold the lock, nothing is
	 * interrupted.
	 */
	public void interruptOwner() {
		Thread owner = getOwner();
		if (owner != null) {
			owner.interrupt();
			return;
		}
		Logger.log("TerminableReentrantReadWriteLock",
				"Lock owner was null", Log.ERROR);
	}
}
