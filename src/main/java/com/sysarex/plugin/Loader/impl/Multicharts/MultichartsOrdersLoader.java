/*
 * Turns a trade list sheet into orders, each built from two consecutive rows: an entry row
 * followed by an exit row. loadOrders skips two header rows and then alternates between creating
 * an order from an entry row and completing and appending it from the following exit row. parseRow
 * reads fixed column positions from each row and wraps any failure in an exception that includes
 * the row's text. Progress advances once per row, headers included.
 */
package com.sysarex.plugin.Loader.impl.Multicharts;

import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;

import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultichartsOrdersLoader {

    public final static Logger Log = LoggerFactory.getLogger("MultichartsOrdersLoader");

    public SQOrderList loadOrders(Sheet sheet, String symName, LoaderProgress progress) throws Exception {

        // Counts the rows seen so far, 1-based after the increment.
        int i = 0;
        SQOrder order = null;

        // to recognize if it is open row or close row
        boolean isOpen = true;

        SQOrderList orders = new SQOrderList();

        // The total is counted with the same row iteration used below, so the per-row increments
        // reach exactly this total.
        if (progress != null)
            progress.setTotalLength(getNumberOfRows(sheet));

        Iterator rows = sheet.iterator();
        while (rows.hasNext()) {

            Row dataRow = (Row) rows.next();

            if (progress != null)
                progress.increaseReadLength(1);

            // first two rows are headers
            i++;
            // Rows 1 and 2 are skipped; from row 3 on, rows pair up (3 with 4, 5 with 6, and so
            // on).
            if (i < 3)
                continue;

            if (isOpen) {

                order = new SQOrder();
                order.Symbol = symName;
                parseRow(dataRow, order, isOpen);

            } else {

                parseRow(dataRow, order, isOpen);
                // An order is appended only after its exit row, so a final entry row without a
                // partner is dropped.
                orders.add(order);
            }

            // Flips on every data row so that entry and exit rows alternate strictly; one missing
            // row shifts every later pair.
            isOpen = !isOpen;
        }


        return orders;
    }

    private long getNumberOfRows(Sheet sheetAt) {

        Iterator rowIterator = sheetAt.rowIterator();

        long counter = 0;

        while (rowIterator.hasNext()) {

            rowIterator.next();
            counter++;
        }

        return counter;
    }


    private void parseRow(Row dataRow, SQOrder order, boolean open) throws Exception {

        try {

            if (open) {

                // Column 0 is numeric; the fraction is truncated, so 12.0 becomes 12.
                order.Ticket = Double.valueOf(dataRow.getCell(0).getNumericCellValue()).intValue();
                order.Type = parseOpenType(dataRow.getCell(2).getStringCellValue());
                order.OriginalType = order.Type;

                // This is how Excel stores dates
                Date date = DateUtil.getJavaDate(
                        dataRow.getCell(4).getNumericCellValue() + dataRow.getCell(5).getNumericCellValue()
                );

                order.OpenTime = date.getTime();
                order.OpenPrice = dataRow.getCell(6).getNumericCellValue();

                // Size and profit are read only from the entry row.
                order.Size = dataRow.getCell(7).getNumericCellValue();
                order.PL = dataRow.getCell(8).getNumericCellValue();

                // close type: 3 for a profitable trade, 2 otherwise
                if (order.PL > 0) {
                    // A PL of exactly 0 counts as not profitable and gets 2.
                    order.CloseType = 3;
                } else
                    order.CloseType = 2;

            } else {

                // The exit row uses the same date, time and price columns (4, 5 and 6) as the
                // entry row.
                Date closeDate = DateUtil.getJavaDate(
                        dataRow.getCell(4).getNumericCellValue() + dataRow.getCell(5).getNumericCellValue()
                );

                order.CloseTime = closeDate.getTime();
                order.ClosePrice = dataRow.getCell(6).getNumericCellValue();
            }

        } catch (Exception ex) {
            Log.error("Exc.", ex);
            // A missing cell, or a cell of the wrong type, ends up here and is rethrown with the
            // row's cell text for diagnosis.
            throw new Exception("Failed to parse row: " + printRow(dataRow) + " - " + ex.getMessage(), ex);
        }
    }


    // 1 = long, 2 = short, 0 = unknown
    private byte parseOpenType(String openType) {

        // Case-insensitive, and "long" is checked first, so text containing both words yields 1.
        if (openType.toLowerCase().contains("long")) {
            return 1;
        }

        if (openType.toLowerCase().contains("short")) {
            return 2;
        }

        return 0;
    }


    private String printRow(Row dataRow) {

        String result = "";

        Iterator cells = dataRow.cellIterator();
        while (cells.hasNext()) {

            Cell cell = (Cell) cells.next();

            // A comma follows every cell, including the last, e.g. "12.0,Buy,".
            result += getCellText(cell) + ",";
        }

        return result;
    }

    private String getCellText(Cell cell) {

        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_NUMERIC:

                // Date-formatted numeric cells print as a Date string instead of the raw serial
                // number.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                }

                return cell.getNumericCellValue() + "";
        }

        // Formula, boolean, blank and other cell types produce an empty string.
        return "";
    }
}
