/*
 * Rewrites each row of an algox dataset in place: it cuts the last two dash-separated segments off
 * the process number, stamps a data type that depends on the detail flag, and folds current or
 * standard figures into carry-over and end columns for rows whose datasrc is "lc" or "jc". The
 * only setting read from the parameter object is isShowDetail. The row keeps its columns, so the
 * result meta is the source meta.
 */
package kd.macc.sca.report.process.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.report.process.model.ProcessCostCalParam;

public class ProcessCostCalcUnionDealFunction extends MapFunction {
	private static final long serialVersionUID = 1L;
	private static final String LC = "lc";
	private static final String JC = "jc";
	
	/**
	 * Only isShowDetail is read from this parameter.
	 */
	private ProcessCostCalParam reportParam;

    public ProcessCostCalcUnionDealFunction(ProcessCostCalParam reportParam) {
        this.reportParam = reportParam;
    }
	
	@Override
	public RowX map(RowX rowX) {
		String datasrc = rowX.getString(getSourceRowMeta().getFieldIndex("datasrc"));
		String processsnum = rowX.getString(getSourceRowMeta().getFieldIndex("processsnum"));
		//去掉工序编码最后两段
		if (!CadEmptyUtils.isEmpty(processsnum)) {
			// The inner search starts just before the last dash, so it finds the second-to-last
			// dash. For "A-B-C-D", the last dash is at 5 and the one before it is at 3, giving
			// "A-B". A code with one dash or none gets -1 and becomes "".
			int index = processsnum.lastIndexOf("-", processsnum.lastIndexOf("-") - 1);
			processsnum = index != -1 ? processsnum.substring(0, index) : "";
		}
		// Every row gets a datatype, whatever its datasrc: "3" in detail mode and "1" otherwise.
		if(reportParam.isShowDetail()) {
			rowX.set(getSourceRowMeta().getFieldIndex("datatype"), "3");
		}else {
			rowX.set(getSourceRowMeta().getFieldIndex("datatype"), "1");
		}
		// An empty or null code skips the trim and is written back unchanged.
		rowX.set(getSourceRowMeta().getFieldIndex("processsnum"), processsnum);
		if(LC.equals(datasrc)) {
			BigDecimal pccurrqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccurrqty")));
			BigDecimal pccarryqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccarryqty")));
			
			BigDecimal pccurramt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccurramt")));
			BigDecimal pccarryamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccarryamt")));
			
			if(reportParam.isShowDetail()) {
				// Quantities are merged only in detail mode, while amounts are always merged. With
				// pccurrqty 5 and pccarryqty 3, detail mode writes 8 and summary mode leaves 3.
				rowX.set(getSourceRowMeta().getFieldIndex("pccarryqty"), pccurrqty.add(pccarryqty));
			}
			//金额合并
			rowX.set(getSourceRowMeta().getFieldIndex("pccarryamt"), pccurramt.add(pccarryamt));
			
			BigDecimal pcendstdqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pcendstdqty")));
			BigDecimal pcendqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pcendqty")));
			
			BigDecimal pcendstdamt =  BigDecimalUtils
					.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pcendstdamt")));
			BigDecimal pcendamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pcendamt")));
			
			//期末数量合并
			if(reportParam.isShowDetail()) {
				// The end standard quantity is added into pcendqty only in detail mode, which
				// matches the carry-quantity rule above.
				rowX.set(getSourceRowMeta().getFieldIndex("pcendqty"), pcendstdqty.add(pcendqty));
			}
			//金额合并
			rowX.set(getSourceRowMeta().getFieldIndex("pcendamt"), pcendstdamt.add(pcendamt));
			
			//物料编码为空时置为空串
			int materialNumIndex = getSourceRowMeta().getFieldIndex("materialnum", false);
			// The lookup passes false, and the code acts only when the index is 0 or more, so a
			// meta without materialnum is left alone. A null material number becomes an empty
			// string.
			if (materialNumIndex >= 0) {
			    String materialNum = rowX.getString(materialNumIndex);
			    if (materialNum == null) {
			        rowX.set(materialNumIndex, "");
			    }
			}
		}
		// "jc" rows get only the amount merge: no quantity, end-value or material handling. Rows
		// with any other datasrc get only the code trim and the datatype.
		if(JC.equals(datasrc)) {
			BigDecimal pccurramt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccurramt")));
			BigDecimal pccarryamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccarryamt")));
			//金额合并
			rowX.set(getSourceRowMeta().getFieldIndex("pccarryamt"), pccurramt.add(pccarryamt));
		}
		return rowX;
	}
	@Override
	public RowMeta getResultRowMeta() {
		
		// map writes only into existing columns and returns the same row, so the source meta
		// describes the output.
		return sourceRowMeta;
	}
}
