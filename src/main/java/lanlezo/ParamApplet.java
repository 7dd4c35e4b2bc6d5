package lanlezo;

import java.applet.Applet;
import java.awt.BorderLayout;

public class ParamApplet extends Applet{
	public String getParamOr(final String str, final String defaultV){
		return useSystemProps ?
					System.getProperty(str, defaultV)
					: getParameter(str) != null ?
							getParameter(str)
							: defaultV;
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
		return null;
	}
	
	
	
}
