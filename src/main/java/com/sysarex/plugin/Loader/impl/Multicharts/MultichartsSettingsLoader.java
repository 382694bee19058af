/*
 * Reads a two-column sheet of name/value pairs into SQSettings, skipping the first row as a
 * header. Missing cells read as empty strings, and any row with a blank name or value is ignored.
 */
package com.sysarex.plugin.Loader.impl.Multicharts;

import com.sysarex.lib.settings.SQSettings;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultichartsSettingsLoader {

    public final static Logger Log = LoggerFactory.getLogger("MultichartsSettingsLoader");

    public SQSettings load(Sheet sheet) throws Exception {

        try {
            SQSettings settings = new SQSettings();

            int i = 0;


            Iterator rows = sheet.iterator();
            while (rows.hasNext()) {

                Row dataRow = (Row) rows.next();

                // header
                i++;
                if (i == 1) {
                    continue;
                }

                String name = parseCellText(dataRow.getCell(0));
                String value = parseCellText(dataRow.getCell(1));

                // Whitespace-only names or values count as blank.
                if (name.trim().equals("") || value.trim().equals(""))
                    continue;

                settings.set(name, value);

            }

            return settings;
        } catch (Exception ex) {
            Log.error("Exc.", ex);
            // Rethrown with the original message behind a fixed prefix.
            throw new Exception("Cannot parse Settings. " + ex.getMessage());
        }
    }


    private String parseCellText(Cell cell) {

        // A row can lack a cell entirely, and that case is treated as empty text.
        if (cell == null)
            return "";

        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_NUMERIC:
                // Numbers print as doubles, so 10000 becomes "10000.0", which Double.valueOf can
                // parse later.
                return cell.getNumericCellValue() + "";
        }

        // Formula, boolean and blank cells yield empty text, so their rows are skipped by the
        // caller.
        return "";
    }

}
