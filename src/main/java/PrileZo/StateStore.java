package PrileZo;

import java.util.Hashtable;

/**
 * The state of a statement's bulk job, by name: its download workers and its batch tracker.
 */
public class StateStore extends Hashtable<String, Object> {
}
