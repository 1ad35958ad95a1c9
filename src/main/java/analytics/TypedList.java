/*
 * ArrayList subclass of the raw type, in which Analytics stores the purchase keys it has already
 * reported.
 */
package analytics;

import java.util.ArrayList;

public class TypedList<T> extends ArrayList {
}
