/*
 * A tag's id and name as read from a wall_tags entry.
 */
package app.items;

public class Tag {

    private String id, name;

    public Tag(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
