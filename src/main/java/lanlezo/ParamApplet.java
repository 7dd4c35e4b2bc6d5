/*
 * An applet base class that reads its settings through getParamOr. These come from applet
 * parameters, or from JVM system properties when useSystemProps is set. init prints any exception
 * from setup instead of passing it on.
 */
package lanlezo;

import java.applet.Applet;
import java.awt.BorderLayout;

public class ParamApplet extends Applet{
	/**
	 * Falls back to def when the parameter is absent, or, in system-property mode, when the
	 * property is unset.
	 */
	public String getParamOr(final String key, final String def){
		return useSystemProps ?
					System.getProperty(key, def)
					: getParameter(key) != null ?
							getParameter(key)
							: def;
	}
	boolean useSystemProps = false;
	public void init(){
		try { setup(); } catch (Exception e){ e.printStackTrace(); }
	}
	BorderLayout layout = new BorderLayout();
	private void setup() throws Exception{

}

	public String getAppletInfo(){
		return "アプレット情報";
	}
	public String[][] getParameterInfo(){
		// Returning null describes no parameters.
		return null;
	}
	
	
	
}
