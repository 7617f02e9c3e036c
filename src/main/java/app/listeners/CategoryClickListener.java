/*
 * Reports a click at a list position together with a type string.
 */
package app.listeners;

public interface CategoryClickListener {

    void onClick(int position, String type);
}
