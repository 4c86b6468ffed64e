/*
 * Maps each row on its own. A row with no resource takes its material name and number as resource
 * name and number, with null becoming an empty string. A resource row has its material set to 0L,
 * and when its source type is R and its calculation basis 001, its actual quantity is converted by
 * a factor of 60 and its unit and precision are fixed.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生产成本执行分析，处理资源与材料信息
 */
public class ProExectutionResCalcFunction extends MapFunction {
	
	private static final String HOUR_UNIT = "10";
	private static final String SECOND_UNIT = "8";
	
	@Override
	public RowX map(RowX rowX) {
		Long resource = rowX.getLong(this.sourceRowMeta.getFieldIndex("resource"));
		//材料作为资源处理
		if(CadEmptyUtils.isEmpty(resource)) {
			String matResource = rowX.getString(this.sourceRowMeta.getFieldIndex("matname"));
			String matResourceNum = rowX.getString(this.sourceRowMeta.getFieldIndex("matnum"));
			rowX.set(this.sourceRowMeta.getFieldIndex("matresource"), matResource == null?"":matResource);
			rowX.set(this.sourceRowMeta.getFieldIndex("matresourcenum"), matResourceNum == null?"":matResourceNum);
		}else {
			String sourceType = rowX.getString(this.sourceRowMeta.getFieldIndex("sourcetype"));
			//来源类型为资源时，按计算基础换算数量
			if("R".equals(sourceType)) {
				String calcBasis = rowX.getString(this.sourceRowMeta.getFieldIndex("calcbasis"));
				if("001".equals(calcBasis)) {
					String baseUnit = rowX.getString(this.sourceRowMeta.getFieldIndex("baseunit"));
					BigDecimal qty = rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("actualqty"));
					//乘以60换算
					if(HOUR_UNIT.equals(baseUnit)) {
						// Example: actual quantity 2 with base unit "10" becomes 120.
						qty = qty.multiply(new BigDecimal(60));
					}
					//除以60换算
					if(SECOND_UNIT.equals(baseUnit)) {
						// Scale 10 keeps a non-terminating quotient from throwing; 90 with base
						// unit "8" becomes 1.5000000000.
						qty = qty.divide(new BigDecimal(60),10,RoundingMode.HALF_UP);
					}
					rowX.set(this.sourceRowMeta.getFieldIndex("actualqty"), qty);
					// Unit 10 and precision 2 are written for every 001 row, including base units
					// other than "10" and "8", whose quantity is left as read.
					rowX.set(this.sourceRowMeta.getFieldIndex("baseunit"), 10L);
					rowX.set(this.sourceRowMeta.getFieldIndex("precision"), 2);
				}
			}
			rowX.set(this.sourceRowMeta.getFieldIndex("mat"), 0L);
		}
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

}
