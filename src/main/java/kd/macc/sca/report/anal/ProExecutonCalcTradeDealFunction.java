/*
 * Builds the business detail for a work-order execution analysis, one group of source rows at a
 * time. Each input row is tagged with trade type "1" or "2", relabelled with the group's main cost
 * object and filled with that object's product fields. Its amounts are added to a running total
 * for its cost object. The group then emits those detail rows, then a main row with group totals,
 * then one type "3" row per cost object, and last one type "4" difference row. Quantities and
 * output amounts are taken per cost object from the first row seen for it.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 工单执行分析 统计业务明细
 * 
 */
public class ProExecutonCalcTradeDealFunction extends GroupReduceFunction {
	/**
	 * Scale used with HALF_UP when rounding the plan and actual amounts rebuilt for each
	 * cost-object row; the constructor replaces the default of 2.
	 */
	private int amtPrecision = 2;
	/**
	 * Fields reset to type defaults in each per-cost-object base row; names missing from the row
	 * meta are skipped.
	 */
	private Set<String> clearFields=null;
	/**
	 * Fields copied from the main cost object's base row onto every detail row; names missing from
	 * the row meta are skipped.
	 */
	private Set<String> productFields=null;
	/**
	 * Sub-element ids that mark a detail row as trade type "1"; a row whose mfgsubelement is not
	 * in this set becomes type "2".
	 */
	private Set<Long> matSubElementIds=null;
	
	public ProExecutonCalcTradeDealFunction(int amtPrecision,Set<String> clearFields,Set<String> productFields,Set<Long> matSubElementIds) {
		this.amtPrecision = amtPrecision;
		this.clearFields=clearFields;
		this.productFields=productFields;
		this.matSubElementIds=matSubElementIds;
	}

	/**
	 * Output uses the input schema, so every emitted row, including the freshly built difference
	 * row, is addressed with source field indexes.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	/**
	 * 业务完工量，实际产量、核算成本
 	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Per group: detail rows held for emission, per-cost-object quantity and amount arrays,
		// and one cleared base row per cost object.
		List<RowX> rows=new ArrayList<RowX>(10);
		Map<Long,BigDecimal[]> costobjectQtyMap=new HashMap<Long,BigDecimal[]>();
		Map<Long,BigDecimal[]> costobjectAmtMap=new HashMap<Long,BigDecimal[]>();
		Long mainObjectId=0L;
		Map<Long,RowX> cbbaseRowMap=new HashMap<Long,RowX>(10);
		for(RowX row:iterable) {
			// The main cost object id comes from the first row whose mainproobj is non-zero and is
			// later written into every detail row's costobject.
			if(mainObjectId==0) {
				mainObjectId=row.getLong(
						this.sourceRowMeta.getFieldIndex("mainproobj"));
			}
			Long costobject=row.getLong(
					this.sourceRowMeta.getFieldIndex("costobject"));
			// Copied before costobject is overwritten below, so each base row keeps its own cost
			// object id while its clearFields are reset.
			cbbaseRowMap.computeIfAbsent(costobject,t->{
				return clearDetailRowInfo(row.copy());
			});
			// Output qty, plan qty and output amount come from the first row of each cost object;
			// later rows of the same object leave them unchanged.
			costobjectQtyMap.computeIfAbsent(costobject, t->{
				return new BigDecimal[] {
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(
								this.sourceRowMeta.getFieldIndex("outputqty"))),
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(
								this.sourceRowMeta.getFieldIndex("productplanqty"))),
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(
								this.sourceRowMeta.getFieldIndex("outputamount"))),
						};
			});
			//按是否物料子要素区分业务类型
			Long mfgsubelement=row.getLong(this.sourceRowMeta
					.getFieldIndex("mfgsubelement"));
			if(this.matSubElementIds.contains(mfgsubelement)) {
				row.set(this.sourceRowMeta.getFieldIndex("tradetype"), "1");
			}else {
				row.set(this.sourceRowMeta.getFieldIndex("tradetype"), "2");
			}
			BigDecimal actualamt=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(
					this.sourceRowMeta.getFieldIndex("actualamt")));
			BigDecimal planamt=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(
					this.sourceRowMeta.getFieldIndex("planamt")));
			BigDecimal standardamt=BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(
					this.sourceRowMeta.getFieldIndex("standardamt")));
			// Actual, plan and standard amounts, unlike the quantities, are summed over every row
			// of the cost object.
			BigDecimal[] valArr=costobjectAmtMap.computeIfAbsent(costobject, t->{
				return new BigDecimal[] {
					BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO
				};
			});
			valArr[0]=valArr[0].add(actualamt);
			valArr[1]=valArr[1].add(planamt);
			valArr[2]=valArr[2].add(standardamt);
			//原始数据行
			row.set(this.sourceRowMeta.getFieldIndex("costobject"),
					mainObjectId);
			rows.add(row);
		}
		// With no base row for the main cost object the group emits nothing at all, not even its
		// detail rows.
		RowX mainRow=cbbaseRowMap.get(mainObjectId);
		if(mainRow==null) {
			return;
		}	
		//根据主产品回写其它类数据
		if(costobjectAmtMap.size()>0) {
			for(RowX row:rows) {
				setMainRowInfo(row,mainRow);
			}
		}
		// Group quantities add the first-row values across cost objects; standardqty on the main
		// row repeats actualqty.
		BigDecimal planQty=BigDecimal.ZERO;
		BigDecimal factQty=BigDecimal.ZERO;
		for(BigDecimal[] entry:costobjectQtyMap.values()) {
			planQty=planQty.add(entry[1]);
			factQty=factQty.add(entry[0]);
		}
		BigDecimal[] cbAmtArr=new BigDecimal[] {BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO};
		for(BigDecimal[] vals:costobjectAmtMap.values()) {
			cbAmtArr[0]=cbAmtArr[0].add(vals[0]);
			cbAmtArr[1]=cbAmtArr[1].add(vals[1]);
			cbAmtArr[2]=cbAmtArr[2].add(vals[2]);
		}
		//设置主产品固定列数据
		mainRow.set(
				this.sourceRowMeta.getFieldIndex("planqty"),
				planQty);
		mainRow.set(this.sourceRowMeta.getFieldIndex("actualqty"),
				factQty);
		mainRow.set(this.sourceRowMeta.getFieldIndex("standardqty"),
				factQty);
		mainRow.set(
				this.sourceRowMeta.getFieldIndex("actualamt"),cbAmtArr[0]);
		mainRow.set(
				this.sourceRowMeta.getFieldIndex("planamt"), cbAmtArr[1]);
		mainRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), 
				cbAmtArr[2]);
		// The main row's trade type is set blank and its baseunit is set from its unit.
		mainRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "");
		mainRow.set(this.sourceRowMeta.getFieldIndex("baseunit"), 
				mainRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));
		List<RowX> sumRows=new ArrayList<RowX>(10);
		sumRows.add(mainRow);
		//合计行，实际价格计算非主产品的行数据
		BigDecimal[] factQtys=new BigDecimal[] {BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO};
		BigDecimal[] factAmts=new BigDecimal[] {BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO};
		for(Map.Entry<Long, RowX> entry:cbbaseRowMap.entrySet()) {
			RowX entryRow=entry.getValue();
			// The main cost object's entry is copied so the totals just written to mainRow
			// survive; without the copy this loop would overwrite them with the object's own
			// figures.
			if(entry.getKey().equals(mainObjectId)) {
				entryRow=entry.getValue().copy();
			}
			BigDecimal[] qtyArr=costobjectQtyMap.get(entry.getKey());
			BigDecimal factUnitAmt=BigDecimal.ZERO;
			// Unit cost is output amount over output qty to 4 places, or zero when qty is zero;
			// e.g. 100 over 3 gives 33.3333, so an actual qty of 3 yields 99.9999 → 100.00 and a
			// plan qty of 4 yields 133.3332 → 133.33 at precision 2.
			if(qtyArr!=null && qtyArr[0]!=null && qtyArr[2]!=null &&
					qtyArr[0].compareTo(BigDecimal.ZERO)!=0) {
				factUnitAmt=qtyArr[2].divide(qtyArr[0], 4, 
						RoundingMode.HALF_UP);
			}
			BigDecimal planAmt=BigDecimal.ZERO;
			BigDecimal actAmt=BigDecimal.ZERO;
			BigDecimal cbplanQty=BigDecimal.ZERO;
			BigDecimal cbactQty=BigDecimal.ZERO;
			
			if(qtyArr!=null) {
				planAmt=factUnitAmt.multiply(qtyArr[1]).setScale(this.amtPrecision,RoundingMode.HALF_UP);
				actAmt=factUnitAmt.multiply(qtyArr[0]).setScale(this.amtPrecision,RoundingMode.HALF_UP);
				cbplanQty=qtyArr[1];
				cbactQty=qtyArr[0];
			}
			entryRow.set(
					this.sourceRowMeta.getFieldIndex("planqty"), cbplanQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("actualqty"), cbactQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("standardqty"), cbactQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("actualamt"), actAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("planamt"), planAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), actAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "3");
			entryRow.set(this.sourceRowMeta.getFieldIndex("baseunit"), 
					entryRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));
			factAmts[0]=factAmts[0].add(actAmt);
			factAmts[1]=factAmts[1].add(planAmt);
			factAmts[2]=factAmts[2].add(actAmt);
			
			factQtys[0]=factQtys[0].add(cbactQty);
			factQtys[1]=factQtys[1].add(cbplanQty);
			factQtys[2]=factQtys[2].add(cbactQty);
			
			sumRows.add(entryRow);
		}
		//差异行
		RowX diffRow=new RowX(this.sourceRowMeta.getFieldCount());
		diffRow.set(this.sourceRowMeta.getFieldIndex("mainproobj"), 
				mainRow.get(this.sourceRowMeta.getFieldIndex("mainproobj")));
		diffRow.set(this.sourceRowMeta.getFieldIndex("srcbillnumber"), 
				mainRow.get(this.sourceRowMeta.getFieldIndex("srcbillnumber")));
		
		diffRow.set(
				this.sourceRowMeta.getFieldIndex("planqty"), 
				planQty.subtract(factQtys[1]));
		diffRow.set(
				this.sourceRowMeta.getFieldIndex("actualqty"), 
				factQty.subtract(factQtys[0]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("standardqty"), 
				factQty.subtract(factQtys[2]));
		
		diffRow.set(this.sourceRowMeta.getFieldIndex("actualamt"), 
				cbAmtArr[0].subtract(factAmts[0]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("planamt"), 
				cbAmtArr[1].subtract(factAmts[1]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), 
				cbAmtArr[2].subtract(factAmts[2]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "4");
		diffRow.set(this.sourceRowMeta.getFieldIndex("baseunit"), 
				mainRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));
		sumRows.add(diffRow);
		// Detail rows are emitted first, then the main row, the per-cost-object rows and the
		// difference row last.
		for(RowX row:rows) {
			collector.collect(row);
		}
		for(RowX row:sumRows) {
			collector.collect(row);
		}
	}
	private void setMainRowInfo(RowX row,RowX mainRow){
		// Only indexes present in the row meta are copied; a negative index means the field does
		// not exist.
		for(String crfield:this.productFields){
			int i=this.sourceRowMeta.getFieldIndex(crfield,false);
			if(i<0) {
				continue;
			}
			row.set(i, mainRow.get(i));
		}
	}
	/**
	 * 清理链接前的数据
	 */
	private RowX clearDetailRowInfo(RowX newRow){
		// Each listed field present in the meta is reset by type: numbers to zero, booleans to
		// false, strings to a single space, timestamps to the current time. Fields of any other
		// type keep their copied value.
		for(String crfield:this.clearFields){
			Field field=this.sourceRowMeta.getField(crfield,false);
			if(field==null) {
				continue;
			}
			DataType dt=field.getDataType();
			int i=this.sourceRowMeta.getFieldIndex(crfield);
			Object val=null;
			if(dt.equals(DataType.BigDecimalType)){
				newRow.set(i, BigDecimal.ZERO);
			}
			else if(dt.equals(DataType.BooleanType)){
				newRow.set(i, false);
			}
			else if(dt.equals(DataType.DoubleType)){
				newRow.set(i, 0D);
			}
			else if(dt.equals(DataType.IntegerType)){
				newRow.set(i, 0);
			}
			else if(dt.equals(DataType.LongType)){
				newRow.set(i, 0L);
			}
			else if(dt.equals(DataType.StringType)){
				newRow.set(i, " ");
			}
			else if(dt.equals(DataType.TimestampType)){
				newRow.set(i, new Date());
			}
		}
		return newRow;
	}
	
}
