/*
 * Holds an optional name, caption and hint, each null until set.
 */
package inform.agent.schemes;

public class TextProps {

	public String Name = null;
	public String Caption = null;
	public String Hint = null;
	public TextProps() {
	}
}
