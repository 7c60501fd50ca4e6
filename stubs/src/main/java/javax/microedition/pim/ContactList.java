/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.ContactList, which
 * MicroEmulator 2.0.4 does not supply.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
