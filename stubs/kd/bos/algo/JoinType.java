package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: the kind of a join ({@link DataSet#join}).
 */
public enum JoinType {
    LEFT, RIGHT, INNER
}
