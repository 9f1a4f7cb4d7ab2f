package nl.bravara.robotsports.rts.util;

/**
 * <p>
 * RackFilter can be used to reduce the number of elements inside a
 * {@linkplain Rack}.
 * </p>
 */
public interface RackFilter<T> {
	
	/**
	 * <p>
	 * A filter accepts a tuple if it is acceptable as
	 * a deliverable to the Rack.
	 * </p>
	 * 
	 * @param t the tuple
	 * @return true if the tuple is accepted
	 */
	boolean accept(T t);
	
}
