package kd.bplat.scmc.report.core.tpl;

import java.io.Serializable;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform's config-driven report framework: a step of the row pipeline on
 * the final DataSet (the "transformResult" stage).
 */
public interface IDataTransform extends Serializable {

    DataSet doTransform(DataSet src);
}
