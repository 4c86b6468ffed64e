package kd.bplat.scmc.report.core.tpl;

import java.io.Serializable;

import kd.bos.algox.DataSetX;

/**
 * Stand-in for the host platform's config-driven report framework: a step of the row pipeline on
 * the DataSetX stage (after the union of the source blocks, after grouping, after the sum rows).
 */
public interface IDataXTransform extends Serializable {

    DataSetX doTransform(DataSetX src);
}
