/*
 * Declares an empty class with no fields or methods.
 */
package symeto.planner.ppxml;

public class XmlKeys {
}
