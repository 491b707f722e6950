/*
 * Process-wide flag: getInstance lazily creates one shared object, and reads and writes of the
 * flag are guarded by a private lock so threads see current values.
 */
package app.util;

public class SharedFlag {
	
	private static SharedFlag instance = null;
	
	private boolean enabled;
	private final Object lock = new Object();
	
	public static synchronized SharedFlag getInstance() {
		if (instance==null) {
			instance = new SharedFlag();
		}
		return instance;
	}
	
    public boolean isEnabled() {
		synchronized (lock) {
			return this.enabled;
		}
	}
    
	public void setEnabled(boolean enabled) {
		synchronized (lock) {
    		this.enabled = enabled;
		}
	}	

}
