/*
 * Carries an int argument and a payload object, plus a code that only the three-argument
 * constructor sets; otherwise code stays 0.
 */
package unnamed;

public final class Message {
	public Object data = null;
	public int code = 0, arg;
	
	public Message(int arg, Object data) {
		this.arg = arg;
		this.data = data;
	}
	
	public Message(int what, int arg, Object obj) {  
        this(arg, obj);
        code = what;
    }
}
