/*
 * Declares an empty class that has no members.
 */
package selberel.kme;

public class Microtransaction {
}
