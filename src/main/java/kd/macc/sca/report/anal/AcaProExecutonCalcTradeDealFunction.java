/*
 * Reduces one group of cost rows into detail rows followed by summary rows for a main cost object.
 * Each row is read once. For each cost object, the first row is kept as a base row with its
 * clear-listed fields reset, and that row's quantities and unit standard cost are recorded. The
 * actual, plan and standard amounts of every row are summed per cost object. Each row is then
 * tagged 1 or 2 and moved under the main cost object. Product fields from the main base row are
 * copied onto every detail row, and after them come the main total (empty type), one row per cost
 * object (type 3) and a difference row (type 4).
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

public class AcaProExecutonCalcTradeDealFunction extends GroupReduceFunction {
	// 成本金额精度
	private int amtPrecision = 2;
	/**
	 * Fields reset to a type default on each base-row copy; names absent from the row meta are
	 * ignored.
	 */
	private Set<String> clearFields = null;
	/**
	 * Fields copied from the main cost object's base row onto every detail row; names absent from
	 * the row meta are skipped.
	 */
	private Set<String> productFields = null;
	/**
	 * Sub-element IDs counted as material; reduce calls contains on this set for every row, so it
	 * has to be set.
	 */
	private Set<Long> matSubElementIds = null;

	public AcaProExecutonCalcTradeDealFunction(int amtPrecision, Set<String> clearFields, Set<String> productFields,
			Set<Long> matSubElementIds) {
		this.amtPrecision = amtPrecision;
		this.clearFields = clearFields;
		this.productFields = productFields;
		this.matSubElementIds = matSubElementIds;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Output rows reuse the input layout, so every column written in reduce, such as
		// tradetype, baseunit and planqty, must already be a column of the input.
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(10);
		// 成本对象 == 产出品数量、计划数量、产出金额、单位标准成本
		Map<Long, BigDecimal[]> costobjectQtyMap = new HashMap<>();
		// 成本对象 == 合计实际金额、合计计划金额、合计标准金额
		Map<Long, BigDecimal[]> costobjectAmtMap = new HashMap<>();
		// 主成本对象(不区分材料、人工、费用)
		Long mainObjectId = 0L;
		// 成本对象 == 产品成本基础行信息
		Map<Long, RowX> cbbaseRowMap = new HashMap<>(10);
		for (RowX row : iterable) {
			// The main cost object is read only while the current value is 0, so once a row gives
			// a nonzero mainproobj, later rows' values are not read.
			if (mainObjectId == 0) {
				mainObjectId = row.getLong(this.sourceRowMeta.getFieldIndex("mainproobj"));
			}
			Long costobject = row.getLong(this.sourceRowMeta.getFieldIndex("costobject"));

			// 按成本对象组织
			cbbaseRowMap.computeIfAbsent(costobject, t -> clearDetailRowInfo(row.copy()));
			// 按成本对象组织
			costobjectQtyMap.computeIfAbsent(costobject,
					t -> new BigDecimal[]{
							BigDecimalUtils.getBigDecimalOrZero(
									row.getBigDecimal(this.sourceRowMeta.getFieldIndex("outputqty"))),
							BigDecimalUtils.getBigDecimalOrZero(
									row.getBigDecimal(this.sourceRowMeta.getFieldIndex("productplanqty"))),
							BigDecimalUtils.getBigDecimalOrZero(
									row.getBigDecimal(this.sourceRowMeta.getFieldIndex("outputamount"))),
							BigDecimalUtils.getBigDecimalOrZero(
									row.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardcost")))});

			// 区分材料与其他子要素
			Long mfgsubelement = row.getLong(this.sourceRowMeta.getFieldIndex("mfgsubelement"));
			if (matSubElementIds.contains(mfgsubelement)) {
				row.set(this.sourceRowMeta.getFieldIndex("tradetype"), "1");
			} else {
				row.set(this.sourceRowMeta.getFieldIndex("tradetype"), "2");
			}
			// 按成本对象组织
			BigDecimal actualamt = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("actualamt")));
			BigDecimal planamt = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("planamt")));
			BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardamt")));
			// Running totals per cost object: index 0 actual, 1 plan, 2 standard.
			BigDecimal[] valArr = costobjectAmtMap.computeIfAbsent(costobject, t -> new BigDecimal[]{BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO});
			valArr[0] = valArr[0].add(actualamt);
			valArr[1] = valArr[1].add(planamt);
			valArr[2] = valArr[2].add(standardamt);

			// The cost object is overwritten only after it has keyed the maps above, so the
			// per-object totals keep the original ID while the emitted detail row reports under
			// the main cost object.
			row.set(this.sourceRowMeta.getFieldIndex("costobject"), mainObjectId);
			rows.add(row);
		}

		// 没有主成本对象行时直接返回
		RowX mainRow = cbbaseRowMap.get(mainObjectId);
		// If no row carried the main cost object itself, the whole group emits nothing, detail
		// rows included.
		if (mainRow == null) {
			return;
		}
		if (costobjectAmtMap.size() > 0) {
			for (RowX row : rows) {
				// 主成本对象的基础信息，替换下其他类型的基础信息
				this.setMainRowInfo(row, mainRow);
			}
		}

		// 设置主成本对象的计划数量、实际数量
		// 产出品数量, 计划数量
		BigDecimal planQty = BigDecimal.ZERO, factQty = BigDecimal.ZERO;
		// Totals over cost objects, e.g. output 10 and 5 with plan 12 and 5 give actual quantity
		// 15 and plan quantity 17.
		for (BigDecimal[] entry : costobjectQtyMap.values()) {
			planQty = planQty.add(entry[1]);
			factQty = factQty.add(entry[0]);
		}
		BigDecimal[] cbAmtArr = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		for (BigDecimal[] vals : costobjectAmtMap.values()) {
			cbAmtArr[0] = cbAmtArr[0].add(vals[0]);
			cbAmtArr[1] = cbAmtArr[1].add(vals[1]);
			cbAmtArr[2] = cbAmtArr[2].add(vals[2]);
		}

		// 设置主成本对象的实际、计划、标准数量及金额
		mainRow.set(this.sourceRowMeta.getFieldIndex("planqty"), planQty);
		mainRow.set(this.sourceRowMeta.getFieldIndex("actualqty"), factQty);
		mainRow.set(this.sourceRowMeta.getFieldIndex("standardqty"), factQty);
		mainRow.set(this.sourceRowMeta.getFieldIndex("actualamt"), cbAmtArr[0]);
		mainRow.set(this.sourceRowMeta.getFieldIndex("planamt"), cbAmtArr[1]);
		mainRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), cbAmtArr[2]);
		mainRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "");
		mainRow.set(this.sourceRowMeta.getFieldIndex("baseunit"),
				mainRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));

		List<RowX> sumRows = new ArrayList<>(10);
		// 1. 主成本对象合计主成本对象行
		sumRows.add(mainRow);

		// 2. 各成本对象的合计行
		BigDecimal[] factQtys = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		BigDecimal[] factAmts = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		for (Map.Entry<Long, RowX> entry : cbbaseRowMap.entrySet()) {
			RowX entryRow = entry.getValue();
			// The main base row is already in sumRows holding the totals, so its per-object row is
			// written to a copy; writing to the original would overwrite those totals.
			if (entry.getKey().equals(mainObjectId)) {
				// 主成本对象行已作为合计行输出，这里使用副本
				entryRow = entry.getValue().copy();
			}
			BigDecimal[] qtyArr = costobjectQtyMap.get(entry.getKey());
			BigDecimal stdUnitAmt = qtyArr[3];
			BigDecimal planAmt = BigDecimal.ZERO, actAmt = BigDecimal.ZERO, stdAmt = BigDecimal.ZERO;
			BigDecimal cbplanQty = BigDecimal.ZERO, cbactQty = BigDecimal.ZERO;
			if (qtyArr != null) {
				// Example: unit standard cost 40, plan quantity 12 and output 10 with amtPrecision
				// 2 give plan amount 480.00 and standard amount 400.00; the actual amount is the
				// first row's output amount, not the summed row amounts.
				planAmt = stdUnitAmt.multiply(qtyArr[1]).setScale(amtPrecision, RoundingMode.HALF_UP);
				actAmt = qtyArr[2];
				stdAmt = stdUnitAmt.multiply(qtyArr[0]).setScale(amtPrecision, RoundingMode.HALF_UP);
				cbplanQty = qtyArr[1];
				cbactQty = qtyArr[0];
			}

			entryRow.set(this.sourceRowMeta.getFieldIndex("planqty"), cbplanQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("actualqty"), cbactQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("standardqty"), cbactQty);
			entryRow.set(this.sourceRowMeta.getFieldIndex("actualamt"), actAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("planamt"), planAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), stdAmt);
			entryRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "3");
			entryRow.set(this.sourceRowMeta.getFieldIndex("baseunit"),
					entryRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));
			factAmts[0] = factAmts[0].add(actAmt);
			factAmts[1] = factAmts[1].add(planAmt);
			factAmts[2] = factAmts[2].add(stdAmt);
			factQtys[0] = factQtys[0].add(cbactQty);
			factQtys[1] = factQtys[1].add(cbplanQty);
			factQtys[2] = factQtys[2].add(cbactQty);

			sumRows.add(entryRow);
		}

		// 3. 差异行：主成本对象合计减去各成本对象合计
		RowX diffRow = new RowX(this.sourceRowMeta.getFieldCount());
		diffRow.set(this.sourceRowMeta.getFieldIndex("mainproobj"),
				mainRow.get(this.sourceRowMeta.getFieldIndex("mainproobj")));
		diffRow.set(this.sourceRowMeta.getFieldIndex("srcbillnumber"),
				mainRow.get(this.sourceRowMeta.getFieldIndex("srcbillnumber")));
		diffRow.set(this.sourceRowMeta.getFieldIndex("planqty"), planQty.subtract(factQtys[1]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("actualqty"), factQty.subtract(factQtys[0]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("standardqty"), factQty.subtract(factQtys[2]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("actualamt"), cbAmtArr[0].subtract(factAmts[0]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("planamt"), cbAmtArr[1].subtract(factAmts[1]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("standardamt"), cbAmtArr[2].subtract(factAmts[2]));
		diffRow.set(this.sourceRowMeta.getFieldIndex("tradetype"), "4");
		diffRow.set(this.sourceRowMeta.getFieldIndex("baseunit"),
				mainRow.getLong(this.sourceRowMeta.getFieldIndex("unit")));
		sumRows.add(diffRow);

		// 先输出明细行，再输出合计行
		for (RowX row : rows) {
			collector.collect(row);
		}

		for (RowX row : sumRows) {
			collector.collect(row);
		}
	}

	/**
	 * Copies, by column index, each product field present in the meta from the main base row into
	 * the given row.
	 */
	private void setMainRowInfo(RowX row, RowX mainRow) {
		for (String crfield : productFields) {
			int i = this.sourceRowMeta.getFieldIndex(crfield, false);
			if (i < 0) {
				continue;
			}
			row.set(i, mainRow.get(i));
		}
	}

	/**
	 * Resets each listed field on the given row to zero, false, a single space or the current time
	 * by its data type. Fields of any other type keep their value. The same row instance is
	 * returned.
	 */
	private RowX clearDetailRowInfo(RowX newRow) {
		for (String crfield : this.clearFields) {
			Field field = this.sourceRowMeta.getField(crfield, false);
			if (field == null) {
				continue;
			}
			DataType dt = field.getDataType();
			int i = this.sourceRowMeta.getFieldIndex(crfield);
			Object val = null;
			if (dt.equals(DataType.BigDecimalType)) {
				newRow.set(i, BigDecimal.ZERO);
			} else if (dt.equals(DataType.BooleanType)) {
				newRow.set(i, false);
			} else if (dt.equals(DataType.DoubleType)) {
				newRow.set(i, 0d);
			} else if (dt.equals(DataType.IntegerType)) {
				newRow.set(i, 0);
			} else if (dt.equals(DataType.LongType)) {
				newRow.set(i, 0L);
			} else if (dt.equals(DataType.StringType)) {
				newRow.set(i, " ");
			} else if (dt.equals(DataType.TimestampType)) {
				newRow.set(i, new Date());
			}
		}
		return newRow;
	}
}
