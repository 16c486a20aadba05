/*
 * Declares a getter and setter pair for an integer sign-part value on implementing objects.
 */
package dev.dorravo.visual;

/** Sign-part marker. */
public interface SignPartAccess {
    int dorravo$getSignPart();
    void dorravo$setSignPart(int v);
}
