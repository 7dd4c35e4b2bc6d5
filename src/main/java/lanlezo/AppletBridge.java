/*
 * Passes values between two applets on one page by packing arguments into a small array and
 * dispatching it to a target applet found by name. The array is the source of an ActionEvent, and
 * each method has its own event id from 5050 to 5071. Getters read element 0 back once
 * dispatchEvent returns, so they return whatever the target's event handling left there. Setters
 * send an array or a command string and return nothing. The constructor resolves the target, and
 * after it the target is never null.
 */
package lanlezo;

import java.applet.Applet;
import java.awt.event.ActionEvent;

public class AppletBridge {
	Applet source = null;
	/**
	 * Resolved once in the constructor. If the lookup fails it falls back to source, and every
	 * dispatch then goes to the calling applet itself.
	 */
	Applet target = null;
	int eventId;

	/**
	 * Looks the target up through the source's applet context. A target that isn't registered yet
	 * gets up to ten more tries, 100 ms apart, roughly one second in all, before the fallback.
	 */
	public AppletBridge(Applet source, String targetName) {
		this.source = source;
		this.target = this.source.getAppletContext().getApplet(targetName);
		if (this.target == null) {
			System.out.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u3092\u63a2\u3057\u3066\u3044\u307e\u3059\u3002").toString());
			// retry the lookup a few times before falling back to the source applet
			for (int i = 0; i < 10 && this.target == null; i++) {
				try {
					// An interrupted sleep is ignored and the loop simply tries again.
					Thread.sleep(100);
				} catch (Exception exception) {
				}
				this.target = this.source.getAppletContext().getApplet(targetName);
			}

		}
		if (this.target == null) {
			System.err.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002").toString());
			// Using the source keeps every later dispatchEvent call from hitting a null target.
			this.target = this.source;
		} else {
			System.out.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u3057\u305f\u3002").toString());
		}
	}

	/**
	 * Sends the variable name as the command string with -1 preloaded. A result still -1 after
	 * dispatch is reported on stderr and returned as is, so callers see -1 for an unknown name.
	 */
	public int getVarInt(String name) {
		int result[] = new int[] { -1 };
		this.target.dispatchEvent(new ActionEvent(result, 5050, name));
		if (result[0] == -1)
			System.err.println(new StringBuffer().append("CommToV: \u5909\u6570 \"").append(name)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002").toString());
		return result[0];
	}

	/**
	 * The id travels in element 0 and is overwritten in place by the reply. If nothing writes it,
	 * the id itself comes back.
	 */
	public int getIntValue(int id) {
		int result[] = new int[] { id };
		this.target.dispatchEvent(new ActionEvent(result, 5051, null));
		return result[0];
	}

	/**
	 * Same scheme with a double array, so the int id is widened to double before sending.
	 */
	public double getDoubleValue(int id) {
		double result[] = new double[] { id };
		this.target.dispatchEvent(new ActionEvent(result, 5052, null));
		return result[0];
	}

	/**
	 * Index lookups send [id, index], e.g. id 4 and index 2 give {4.0, 2.0}, and only element 0 is
	 * read back.
	 */
	public double getDoublePair(int id, int index) {
		double result[] = new double[] { id, index };
		this.target.dispatchEvent(new ActionEvent(result, 5053, null));
		return result[0];
	}

	/**
	 * Whole-array setters hand over the caller's own array as the event source and carry the id in
	 * the command string, e.g. id 12 becomes "12".
	 */
	public void setDoubleArray(int id, double data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5054, String.valueOf(id)));
	}

	public int getIntAt(int id) {
		int result[] = new int[] { id };
		this.target.dispatchEvent(new ActionEvent(result, 5055, null));
		return result[0];
	}

	public int getIntPair(int id, int index) {
		int result[] = new int[] { id, index };
		this.target.dispatchEvent(new ActionEvent(result, 5056, null));
		return result[0];
	}

	public void setIntArray(int id, int data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5057, String.valueOf(id)));
	}

	/**
	 * The id is sent as its decimal string because the array holds strings.
	 */
	public String getStringValue(int id) {
		String result[] = new String[] { String.valueOf(id) };
		this.target.dispatchEvent(new ActionEvent(result, 5058, null));
		return result[0];
	}

	public String getStringPair(int id, int index) {
		String result[] = new String[] { String.valueOf(id), String.valueOf(index) };
		this.target.dispatchEvent(new ActionEvent(result, 5059, null));
		return result[0];
	}

	public void setStringArray(int id, String data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5060, String.valueOf(id)));
	}

	/**
	 * Scalar setters pack id and value into one array, so the int id is stored as a double here.
	 */
	public void setDouble(int id, double value) {
		double data[] = new double[] { id, value };
		this.target.dispatchEvent(new ActionEvent(data, 5061, null));
	}

	public void setIntPairDouble(int id, int index, double value) {
		double data[] = new double[] { id, index, value };
		this.target.dispatchEvent(new ActionEvent(data, 5062, null));
	}

	public void setDoubleArrayWithTag(int id, double data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5063, String.valueOf(id)));
	}

	public void setIntPair(int id, int value) {
		int data[] = new int[] { id, value };
		this.target.dispatchEvent(new ActionEvent(data, 5064, null));
	}

	public void setIntTriple(int id, int index, int value) {
		int data[] = new int[] { id, index, value };
		this.target.dispatchEvent(new ActionEvent(data, 5065, null));
	}

	public void setIntArrayWithTag(int id, int data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5066, String.valueOf(id)));
	}

	/**
	 * The string value rides in the command field while the id goes in a one-element int array.
	 */
	public void setString(int id, String value) {
		int data[] = new int[] { id };
		this.target.dispatchEvent(new ActionEvent(data, 5067, value));
	}

	public void setStringPairWithTag(int id, int index, String value) {
		int data[] = new int[] { id, index };
		this.target.dispatchEvent(new ActionEvent(data, 5068, value));
	}

	public void setStringArrayWithTag(int id, String data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5069, String.valueOf(id)));
	}

	/**
	 * Encodes both numbers in the command as "id,eventNo", e.g. 3 and 7 give "3,7", with the
	 * source applet as the event source.
	 */
	public void setPoint(int id, int eventNo) {
		String s = new StringBuffer().append(String.valueOf(id)).append(",").append(String.valueOf(eventNo)).toString();
		this.target.dispatchEvent(new ActionEvent(this.source, 5070, s));
	}

	/**
	 * Forwards a free-form message under id 5071, with the source applet as the event source.
	 */
	public void sendMessage(String msg) {
		this.target.dispatchEvent(new ActionEvent(this.source, 5071, msg));
	}
}
