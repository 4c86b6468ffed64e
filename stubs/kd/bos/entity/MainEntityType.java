package kd.bos.entity;

/**
 * Stand-in for the host platform: the entity type of a form's data model; its name is the form id.
 */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
