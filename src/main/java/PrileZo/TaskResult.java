package PrileZo;

import java.util.Hashtable;

/**
 * What a worker task gives for one piece of work: named values (a download's batchid and filename).
 */
public class TaskResult extends Hashtable<String, String> {
}
