package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform: a property of a data entity (here: a form field), known by its key.
 */
public interface IDataEntityProperty {

    /** The field key. */
    String getName();
}
