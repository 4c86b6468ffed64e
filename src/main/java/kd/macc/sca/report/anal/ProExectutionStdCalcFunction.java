/*
 * Scales each row's per-unit standard quantity and standard amount by its output quantity and
 * writes the results back into the same columns. All rows of the group are buffered, updated one
 * by one and emitted in input order, so no row depends on another.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 生产成本执行分析，计算标准数量、标准金额
 */
public class ProExectutionStdCalcFunction extends GroupReduceFunction {

	private int amtPrecision = 2;
	public ProExectutionStdCalcFunction(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}
	
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(10);
		for (RowX row : iterable) {
			rows.add(row);
		}
		for (RowX row : rows) {
			BigDecimal outputqty = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("outputqty")));
			BigDecimal stdqty = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardqty"))); 
			BigDecimal stdprice = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardamt"))); 
			// 数量精度
			Integer precision = row.getInteger(this.sourceRowMeta.getFieldIndex("precision"));
			if (precision == null) {
				precision = 6;
			}
			// 标准金额 = 产出数量 * 单位标准金额；标准数量 = 产出数量 * 单位标准数量
			stdprice = outputqty.multiply(stdprice).setScale(amtPrecision, RoundingMode.HALF_DOWN);
			stdqty = outputqty.multiply(stdqty).setScale(precision, RoundingMode.HALF_DOWN);
			row.set(this.sourceRowMeta.getFieldIndex("standardqty"),stdqty);
			row.set(this.sourceRowMeta.getFieldIndex("standardamt"), stdprice);
		} 
		
		for (RowX row : rows) {
			collector.collect(row);
		}
	}
	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

}
