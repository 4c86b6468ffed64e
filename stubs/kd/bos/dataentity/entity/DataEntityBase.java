package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform: base of every data entity; gives the primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
