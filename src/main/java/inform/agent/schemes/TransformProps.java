/*
 * Holds rotation centre, scale, skew and angle; defaults are unit scale, no skew, zero angle.
 */
package inform.agent.schemes;

public class TransformProps {
	
	public double CenterX = 0, CenterY = 0;
	public double ScaleX = 1, ScaleY = 1;
	public double SkewX = 0, SkewY = 0;
	public double Angle = 0;
	
	public TransformProps() {		
	}
	
}
