package lanlezo;

import java.applet.Applet;
import java.awt.event.ActionEvent;

public class AppletBridge {
	Applet source = null;
	Applet target = null;
	int eventId;

	public AppletBridge(Applet source, String targetName) {
		this.source = source;
		this.target = this.source.getAppletContext().getApplet(targetName);
		if (this.target == null) {
			System.out.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u3092\u63a2\u3057\u3066\u3044\u307e\u3059\u3002").toString());
			// retry the lookup a few times before falling back to the source applet
			for (int i = 0; i < 10 && this.target == null; i++) {
				try {
					Thread.sleep(100);
				} catch (Exception exception) {
				}
				this.target = this.source.getAppletContext().getApplet(targetName);
			}

		}
		if (this.target == null) {
			System.err.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002").toString());
			this.target = this.source;
		} else {
			System.out.println(new StringBuffer().append("CommToV: Applet \"").append(targetName)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u3057\u305f\u3002").toString());
		}
	}

	public int getVarInt(String name) {
		int result[] = new int[] { -1 };
		this.target.dispatchEvent(new ActionEvent(result, 5050, name));
		if (result[0] == -1)
			System.err.println(new StringBuffer().append("CommToV: \u5909\u6570 \"").append(name)
					.append("\" \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002").toString());
		return result[0];
	}

	public int getIntValue(int i) {
		int result[] = new int[] { i };
		ActionEvent event = new ActionEvent(result, 5051, null);
		this.target.dispatchEvent(event);
		return result[0];
	}

	public double getDoubleValue(int i) {
		double result[] = new double[] { i };
		this.target.dispatchEvent(new ActionEvent(result, 5052, null));
		return result[0];
	}

	public double getDoublePair(int i, int j) {
		double result[] = new double[] { i, j };
		this.target.dispatchEvent(new ActionEvent(result, 5053, null));
		return result[0];
	}

	public void setDoubleArray(int tag, double data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5054, String.valueOf(tag)));
	}

	public int getIntAt(int tag) {
		int result[] = new int[] { tag };
		this.target.dispatchEvent(new ActionEvent(result, 5055, null));
		return result[0];
	}

	public int getIntPair(int tag, int extra) {
		int result[] = new int[] { tag, extra };
		this.target.dispatchEvent(new ActionEvent(result, 5056, null));
		return result[0];
	}

	public void setIntArray(int tag, int data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5057, String.valueOf(tag)));
	}

	public String getStringValue(int tag) {
		String result[] = new String[] { String.valueOf(tag) };
		this.target.dispatchEvent(new ActionEvent(result, 5058, null));
		return result[0];
	}

	public String getStringPair(int a, int b) {
		String result[] = new String[] { String.valueOf(a), String.valueOf(b) };
		this.target.dispatchEvent(new ActionEvent(result, 5059, null));
		return result[0];
	}

	public void setStringArray(int tag, String data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5060, String.valueOf(tag)));
	}

	public void setDouble(int i, double d) {
		double data[] = new double[] { i, d };
		this.target.dispatchEvent(new ActionEvent(data, 5061, null));
	}

	public void setIntPairDouble(int i, int j, double d) {
		double data[] = new double[] { i, j, d };
		this.target.dispatchEvent(new ActionEvent(data, 5062, null));
	}

	public void setDoubleArrayWithTag(int tag, double data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5063, String.valueOf(tag)));
	}

	public void setIntPair(int a, int b) {
		int data[] = new int[] { a, b };
		ActionEvent event = new ActionEvent(data, 5064, null);
		this.target.dispatchEvent(event);
	}

	public void setIntTriple(int a, int b, int c) {
		int data[] = new int[] { a, b, c };
		this.target.dispatchEvent(new ActionEvent(data, 5065, null));
	}

	public void setIntArrayWithTag(int tag, int data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5066, String.valueOf(tag)));
	}

	public void setString(int a, String s) {
		int data[] = new int[] { a };
		this.target.dispatchEvent(new ActionEvent(data, 5067, s));
	}

	public void setStringPairWithTag(int tag, int len, String s) {
		int data[] = new int[] { tag, len };
		this.target.dispatchEvent(new ActionEvent(data, 5068, s));
	}

	public void setStringArrayWithTag(int tag, String data[]) {
		this.target.dispatchEvent(new ActionEvent(data, 5069, String.valueOf(tag)));
	}

	public void setPoint(int x, int y) {
		String s = new StringBuffer().append(String.valueOf(x)).append(",").append(String.valueOf(y)).toString();
		this.target.dispatchEvent(new ActionEvent(this.source, 5070, s));
	}

	public void sendMessage(String msg) {
		this.target.dispatchEvent(new ActionEvent(this.source, 5071, msg));
	}
}
