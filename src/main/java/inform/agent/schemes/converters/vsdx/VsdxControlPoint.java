/*
 * Holds one control point as strings and merges overriding values into it by name.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxControlPoint {
	String Name;
	String Prompt;
	String X;
	String Y;
	String XCon;
	String YCon;
	String Del;

	/**
	 * Copies Prompt, X, Y, XCon and YCon from other only when they are non-null and non-empty.
	 * Name and Del are never taken from other.
	 */
	public void applyProperties(VsdxControlPoint other) {
		if (other == null)
			return;
		// Precondition: both points share one non-null name. This is checked only when assertions
		// are enabled.
		assert Name != null && Name.equals(other.Name);

		if (!(other.Prompt == null || other.Prompt.equals("")))
			Prompt = other.Prompt;

		if (!(other.X == null || other.X.equals("")))
			X = other.X;

		if (!(other.Y == null || other.Y.equals("")))
			Y = other.Y;

		if (!(other.XCon == null || other.XCon.equals("")))
			XCon = other.XCon;

		if (!(other.YCon == null || other.YCon.equals("")))
			YCon = other.YCon;
	}

	/**
	 * True when XCon or YCon holds one of the strings "5" to "9". Any other value, including null,
	 * counts as not hidden.
	 */
	public boolean isHidden() {
		return isConHidden(XCon) || isConHidden(YCon);
	}

	private boolean isConHidden(String v) {
		return "5".equals(v) || "6".equals(v) || "7".equals(v) || "8".equals(v) || "9".equals(v);
	}

	public String getX() {
		return X;
	}

	public String getY() {
		return Y;
	}

	public String getDel() {
		return Del;
	}

	public String getName() {
		return Name;
	}

	public String getPrompt() {
		return Prompt;
	}

	public String getXCon() {
		return XCon;
	}

	public String getYCon() {
		return YCon;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public void setPrompt(String Prompt) {
		this.Prompt = Prompt;
	}

	public void setX(String X) {
		this.X = X;
	}

	public void setY(String Y) {
		this.Y = Y;
	}

	public void setXCon(String XCon) {
		this.XCon = XCon;
	}

	public void setYCon(String YCon) {
		this.YCon = YCon;
	}

	public void setDel(String Del) {
		this.Del = Del;
	}

}
