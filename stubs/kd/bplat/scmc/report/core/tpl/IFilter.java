package kd.bplat.scmc.report.core.tpl;

/**
 * Stand-in for the host platform's config-driven report framework: a test on one item (e.g. a
 * big-table column of the report config).
 */
public interface IFilter<T> {

    boolean filter(T t);
}
