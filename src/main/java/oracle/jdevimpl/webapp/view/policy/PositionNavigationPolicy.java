package oracle.jdevimpl.webapp.view.policy;

import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;

/**
 * 
 * PositionNavigationPolicy
 * abstract class, defining the interface for all other position navigation
 * policies
 * 
 */
public abstract class PositionNavigationPolicy {
	
	/**
	 * DIRECTLY and PROGRAMMATIC are not arrow-key moves. With PROGRAMMATIC, the new position
	 * passed in is the wanted target.
	 */
	public static enum Action {UP, DOWN, LEFT, RIGHT, IN, OUT, DIRECTLY, PROGRAMMATIC}
	
	public final static Action MOVE_UP = Action.UP;
	public final static Action MOVE_DOWN = Action.DOWN;
	public final static Action MOVE_LEFT = Action.LEFT;
	public final static Action MOVE_RIGHT = Action.RIGHT;
	public final static Action MOVE_IN = Action.IN;
	public final static Action MOVE_OUT = Action.OUT;
	public final static Action DIRECTLY = Action.DIRECTLY;
	public final static Action PROGRAMMATIC = Action.PROGRAMMATIC;
	
	/**
	 * This is the default priority. Use lowerPriority or higherPriority to rank a policy relative
	 * to it rather than picking an unrelated constant.
	 */
	public static final float STANDARD_POLICY_PRIORITY = 0.9f;
	
	public PositionNavigationPolicy() {
		super();
	}
	
	/**
	 * Derived classes should override this method if they change the standard priority.
	 * 
	 * @return the priority of the policy.
	 */
	public float getPriority() {
		return PositionNavigationPolicy.STANDARD_POLICY_PRIORITY;
	}
	
	/**
	 * Each call scales by 0.99, so 0.9 becomes 0.891. Repeated calls keep the value positive and
	 * ordered.
	 */
	public static float lowerPriority(float p) {
		p *= 0.99f;
		return p;
	}
	
	/**
	 * This is the inverse of lowerPriority, so higherPriority(lowerPriority(p)) gives p back,
	 * allowing for float rounding.
	 */
	public static float higherPriority(float p) {
		p /= 0.99f;
		return p;
	}

	/**
	 * This method is defining the navigation policy. Return null, if the
	 * policy is used and the current position should stay the same; return 
	 * the current position, if the policy is not used for the requested action.
	 * 
	 * @param pCurrentPosition the position we are navigating from
	 * @param pNewPosition the new position, we would like to navigate to
	 * @param pAction the navigation action: MOVE_UP, MOVE_LEFT, ... if PROGRAMMATIC is used,
	 * the new position passed is the desired position
	 */
	public abstract PositionInfo getPrefferablePosition(final PositionInfo pCurrentPosition,
	final PositionInfo pNewPosition, final Action pAction) throws IllegalPositionException;		
	
}
